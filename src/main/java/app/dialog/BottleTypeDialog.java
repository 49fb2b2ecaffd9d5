/*
 * A cancelable dialog that sizes itself to its content and shows four bottle-type options. Each
 * option's click goes to onClick, which turns the view id into a type code, hands that code to the
 * subclass's onTypeSelected, and then dismisses the dialog. A caller subclasses it, supplies
 * onTypeSelected, and shows it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsanix.app.R;

/**
 * 投瓶子（发布新瓶子）
 */
public abstract class BottleTypeDialog  extends Dialog implements View.OnClickListener {
	private Context context;
 
	private PopupWindow popupWindow;
	
	private LayoutInflater inflater;
	public int selectedType=0;
	
	/**
	 * The window wraps its content. The four options in dialog_bottle must be TextViews with the
	 * ids used below.
	 */
	public BottleTypeDialog(Context cxt) {
		// The look comes from the style R.style.mian_dialog.
		super(cxt, R.style.mian_dialog);
		this.context = cxt;
		setCancelable(true);
		// The layout must be set before the findViewById calls below, or they would return null
		// and the casts would fail.
		setContentView(R.layout.dialog_bottle);
		// The window's attributes are edited as a copy and then written back with setAttributes,
		// because changes only take effect once they are set.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		( (TextView)this.findViewById(R.id.send_putong)).setOnClickListener(this);
		( (TextView)this.findViewById(R.id.send_xinqin)).setOnClickListener(this);
		( (TextView)this.findViewById(R.id.send_tiwen)).setOnClickListener(this);
		( (TextView)this.findViewById(R.id.send_jiaowang)).setOnClickListener(this);
		
	}
 
	@Override
	public void onClick(View v) {
		// Type codes: send_putong 0, send_xinqin 1, send_jiaowang 2, send_tiwen 3. Any other view
		// reports no type.
		switch (v.getId()) {
		case R.id.send_jiaowang:
			 this.onTypeSelected(2);
			break;
		case R.id.send_putong:
			 this.onTypeSelected(0);
			break;
		case R.id.send_tiwen:
			 this.onTypeSelected(3);
			break;
		case R.id.send_xinqin:
			this.onTypeSelected(1);
			break;
		default:
			break;
		}
		// Dismisses after every click, including an unmatched view.
		this.dismiss();
	}

	/**
	 * Runs on the click before the dismiss, always with a code from 0 to 3.
	 */
	public abstract void onTypeSelected(int bottleType);


}
