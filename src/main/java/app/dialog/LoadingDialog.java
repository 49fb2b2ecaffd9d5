/*
 * Builds a dialog that holds only an indeterminate ProgressBar inside a wrap-content LinearLayout.
 * The constructor's dim flag chooses between a dimmed backdrop and a window that lets touches pass
 * through. create always builds the pass-through form and then adds the cancel settings.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralsanix.app.R;

public class LoadingDialog extends Dialog {

	private Context context;

	public LoadingDialog(Context context, boolean dim) {
		super(context, R.style.dialog);

		// Must be set before setContentView below, because createProgressView builds its views
		// from this field.
		this.context = context;
		if(dim) {
			getWindow().getAttributes().dimAmount = 0.5f;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} else {
			// Without dimming, the window neither takes touches nor holds outside touches, so taps
			// reach the windows behind it.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		}
		
		setContentView(createProgressView());
	}
	
	public static LoadingDialog create(Context context, boolean cancelable, Message cancelMessage) {
		LoadingDialog dialog = new LoadingDialog(context, false);
		dialog.setCancelable(cancelable);
		// The cancel message is attached only when the dialog can be cancelled.
		if (cancelable)
			dialog.setCancelMessage(cancelMessage);
		return dialog;
	}
	
	private View createProgressView() {
		LinearLayout progressLayout = new LinearLayout(context);
		progressLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		progressLayout.addView(progressBar);
		return progressLayout;
	}

}
