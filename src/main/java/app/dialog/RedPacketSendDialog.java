/*
 * Dialog that collects an amount and message for a recipient and sends them to the server as a
 * "SetPack" request. Subclasses implement onPackSent, which receives a RedPacket built from the
 * response after result code 1, and onCancelled, which runs when the cancel button is tapped. The
 * constructor loads the layout, wires the buttons and then sizes the window to wrap its content.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.model.RedPacket;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.util.NumberParser;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

public abstract class RedPacketSendDialog extends Dialog {

    public Context context;

    /**
     * Recipient, sent as the taname header.
     */
    public String username;

    public EditText amountField;
    public EditText messageField;

    public Button okButton;
    public Button cancelButton;

    public RedPacketSendDialog(Context context, String username) {
        super(context, R.style.mian_dialog);
        this.context = context;
        this.username = username;

        setCancelable(true);
        setContentView(R.layout.dialog_redpack_send);

        // Must follow setContentView, because it looks up views in that layout.
        initViews();

        // Applied after the content is set so the window wraps the inflated layout in both
        // directions.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

    }

    private void initViews(){

        amountField = (EditText)findViewById(R.id.et_amount);
        messageField = (EditText)findViewById(R.id.et_message);
        okButton = (Button)findViewById(R.id.btn_ok);
        cancelButton = (Button)findViewById(R.id.btn_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                String amount = amountField.getText().toString().trim();
                String title = messageField.getText().toString().trim();

                // Empty or unparseable input becomes 0 and then fails the amount check; for
                // example "abc" gives 0.
                int amt = NumberParser.parseInt(amount, 0);
                // An empty message falls back to the message field's hint text.
                if (title.equals("")) {
                    title = messageField.getHint().toString().trim();
                }
                // Only amounts strictly above 10 are sent: 10 is rejected and 11 goes out.
                if (amt > 10) {
                    ResponseHandler request = new ResponseHandler(context, new ResponseHandler.Callback2() {
                        @Override
                        public void onResponse(int resultCode, Object obj, String flag) {
                            // The flag matches the tag given to the handler below, so only this
                            // request's reply is handled.
                            if (flag.equals("SetPack")) {
                                // Code 1 delivers the packet and closes the dialog; code 3 shows a
                                // toast and opens the payment activity; any other code shows a
                                // retry toast. In both failure cases the dialog stays open.
                                if (resultCode == 1) {
                                    RedPacket redPacket = new RedPacket(obj.toString());
                                    onPackSent(redPacket);
                                    RedPacketSendDialog.this.dismiss();
                                } else if (resultCode == 3) {
                                    Toast.makeText(context, "余额不足", Toast.LENGTH_SHORT).show();
                                    context.startActivity(new Intent(context, MsApplication.getInstance().getPayActivityClass()));
                                } else {
                                    Toast.makeText(context, "发送失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, "SetPack");
                    // The recipient, the amount as a decimal string and the title are all sent as
                    // request headers.
                    request.putHeader("taname", username);
                    request.putHeader("amt", amt + "");
                    request.putHeader("tit", title);
                    ApiManager.getInstance().dispatch(request);

                } else {
                    Toast.makeText(context, "金额必须大于10的整数", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Runs only from the button; a back-press cancel, allowed by setCancelable(true),
                // closes the dialog without calling it.
                onCancelled();
                RedPacketSendDialog.this.dismiss();
            }
        });
    }
    public abstract void onPackSent(RedPacket redPacket);
    public abstract void onCancelled();

}
