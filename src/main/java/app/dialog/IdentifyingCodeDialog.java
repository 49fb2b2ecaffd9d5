/*
 * Shows an image captcha in a dialog and checks what the user types against it. The image and the
 * expected code both come from the shared CaptchaHelper instance, and tapping the image loads a
 * new pair. OK compares the trimmed, lower-cased input with the code, then on a match calls
 * onVerifyResult(true) and closes. Cancel calls onCancelled and closes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralsanix.app.R;

import app.util.CaptchaHelper;

/**
 * 图像验证码
 */
public abstract class IdentifyingCodeDialog extends Dialog {
	public EditText codeEdit;
	public Button okButton, cancelButton;
	public Context context;
	private ImageView codeImage;

	public IdentifyingCodeDialog(Context cxt) {
		super(cxt, R.style.mian_dialog);
		this.context = cxt;
		setCancelable(true);
		setContentView(R.layout.dialog_identifying_code);
		initViews();
		// Sizes the window to its content once the layout has been set.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height=WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
	}

	private void initViews() {
		codeEdit = (EditText) this.findViewById(R.id.identifyingcode_edittext);
		codeImage = (ImageView) this.findViewById(R.id.identifyingcode_image);
		codeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					refreshCode(IdentifyingCodeDialog.this);
			}
		});
		// loadCode needs codeImage, so it runs only after the image view has been found.
		loadCode();
		okButton = (Button) this.findViewById(R.id.btn_ok);
		cancelButton = (Button) this.findViewById(R.id.btn_cancel);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the expected code is stored in lower case
				String inputCode = codeEdit.getText().toString().trim().toLowerCase();
				// Case and surrounding spaces are ignored, so typing " Ab3k " gives "ab3k". A
				// mismatch shows a toast and leaves the dialog open with the same code, so
				// onVerifyResult is never called with false here.
				if (inputCode.equals(expectedCode)) {
					onVerifyResult(true);
					dismiss();
				} else {
					Toast.makeText(context, "验证码错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Back-key cancellation, enabled by setCancelable(true), does not pass through this
		// listener, and this class registers no cancel listener, so onCancelled fires only from
		// this button.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 当用户取消验证码的回调
					onCancelled();
					dismiss();
				

			}
		});
	}

	public String expectedCode;

	/**
	 * The image is drawn before the code is read, and both come from the one CaptchaHelper
	 * instance; the code is stored lower-cased for the comparison on OK.
	 */
	private void loadCode() {

		codeImage.setImageBitmap(CaptchaHelper.getInstance().createBitmap());
		expectedCode = CaptchaHelper.getInstance().getCode().toLowerCase();
	}

	public static void refreshCode(IdentifyingCodeDialog dialog) {
		dialog.loadCode();
	}

	/**
	 * 当验证结果出来后触发
	 * 
	 * @param result
	 *            当用户验证结果正确时 , result=true
	 */
	public abstract void onVerifyResult(boolean result);
	/**
	 * 当用户取消验证时触发
	 */
	public abstract void onCancelled();
	}
