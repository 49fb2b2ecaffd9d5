/*
 * Shows a dialog for editing a name, prefilled with the given name. A trimmed, non-blank entry
 * confirmed with OK reaches the subclass through onNameConfirmed, and both buttons close the
 * dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.ralsanix.app.R;

public abstract class NameEditDialog extends Dialog {

	public Context context;
	public EditText nameInput;
	public Button okButton;
	public Button cancelButton;

	public NameEditDialog(Context context, String name) {
		super(context, R.style.custom_dialog);
		this.context = context;
		setCancelable(true);
		setContentView(R.layout.dialog_profile_name);
		// initViews must run first, because it assigns nameInput, which the next line uses.
		initViews();
		nameInput.setText(name);
		final WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Both sizes are set to wrap content, so the window takes the size of its layout content.
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(lp);
	}
	
	public abstract void onNameConfirmed(String name);
	
	private void initViews() {
		nameInput = (EditText) findViewById(R.id.et_uname);
		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = nameInput.getText().toString().trim();
				// Input that is empty after trimming, such as "   ", skips the callback but still
				// closes the dialog.
				if (!name.equals("")) {
					onNameConfirmed(name);
				}
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
