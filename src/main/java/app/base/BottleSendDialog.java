/*
 * Dialog for writing a new bottle; subclasses decide what onSend and onCancel do. The constructor
 * inflates the layout, binds the input and both buttons, and sizes the window to its content.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralsanix.app.R;

public abstract class BottleSendDialog extends Dialog {
    public Context context;

    public abstract void onSend(String content);

    public abstract void onCancel();


    public EditText inputEdit;

    public Button okButton;
    public Button cancelButton;

    private void bindViews() {
        inputEdit = findViewById(R.id.et_uname);

        okButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = inputEdit.getText().toString().trim();
                // The text is trimmed first, so input of only spaces counts as empty; the dialog
                // then stays open and shows a toast instead of sending.
                if (!content.equals("")) {
                    onSend(content);
                    dismiss();
                } else {
                    Toast.makeText(context, "瓶子是空的，说点什么吧", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel reports through onCancel before closing; unlike the receive dialog,
                // sending here always needs text.
                onCancel();
                dismiss();
            }
        });
    }

    public BottleSendDialog(Context context) {
        super(context, R.style.mian_dialog);
        this.context = context;
        setCancelable(true);
        setContentView(R.layout.dialog_bottle_send);
        // Views are looked up only after setContentView, since findViewById searches the inflated
        // layout.
        bindViews();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
    }



}
