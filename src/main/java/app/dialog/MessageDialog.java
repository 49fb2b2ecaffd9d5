/*
 * Builds a titled message dialog with up to two buttons whose labels, listeners, title and message
 * are set by chained setters before showing. The setters only store values. onCreate, which runs
 * when the dialog is first shown, inflates dialog_base, sizes and dims the window, then calls
 * setupViews to copy the stored values into the views. Values set after the first show do not
 * change the title, body or button visibility, though button listeners are read at tap time. A
 * null label hides its button, and tapping a visible button calls its listener, if any, with which
 * set to 0 and then dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsanix.app.R;

/** 消息对话框 */
public class MessageDialog extends Dialog {

	public Context context;
	private boolean cancelable = true;
	private String message;

	private OnClickListener positiveListener;
	private OnClickListener negativeListener;
	/**
	 * The title has a default here; both button labels start null, so a dialog whose button
	 * setters are never called shows no buttons.
	 */
	private String title = "提示", positiveText, negativeText;
	public LayoutInflater inflater;

	private void setupViews() {
		TextView titleView = (TextView) findViewById(R.id.dialog_title);
		Button leftButton = (Button) findViewById(R.id.dialog_btn_left);
		Button rightButton = (Button) findViewById(R.id.dialog_btn_right);

		// createBodyView can be overridden to supply another body; returning null leaves
		// layout_body empty.
		View bodyView = createBodyView();
		if (bodyView != null) {
			LinearLayout bodyContainer = (LinearLayout) findViewById(R.id.layout_body);
			bodyContainer.addView(bodyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		titleView.setText(title);
		if (positiveText != null) {
			leftButton.setText(positiveText);
			leftButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					// The listener is fetched when the button is tapped, so a listener replaced
					// after showing is the one called; no listener still dismisses.
					if (getPositiveListener(MessageDialog.this) != null) {
						getPositiveListener(MessageDialog.this).onClick(MessageDialog.this, 0);
					}
					MessageDialog.this.dismiss();
				}
			});
		}else{
			leftButton.setVisibility(View.GONE); 
		}

		if (negativeText != null) {
			rightButton.setText(negativeText);
			rightButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					if (getNegativeListener(MessageDialog.this) != null) {
						getNegativeListener(MessageDialog.this).onClick(MessageDialog.this, 0);
					}
					MessageDialog.this.dismiss();
				}
			});
		}else{
			rightButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Inflates dialog_text and puts the stored message in it; it relies on the inflater created in
	 * the constructor.
	 */
	public View createBodyView() {
		View view = inflater.inflate(R.layout.dialog_text, null);
		TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(message);
		return view;
	}

	public MessageDialog(Context cxt){
		this(cxt,true);
	}
	
	/**
	 * 消息对话框
	 *
	 * @param cxt
	 * @param cancelAble 是否可以去取消
	 */
	public MessageDialog(Context cxt, boolean cancelAble) {
		this(cxt, cancelAble, null);
	}

	/**
	 * 消息对话框
	 * 
	 * @param cxt
	 * @param cancelAble 是否可取消
	 * @param cancelListener
	 * 
	 */
	public MessageDialog(Context cxt, boolean cancelAble, OnCancelListener cancelListener) {
		// Every other constructor ends here; the inflater is built from the same context and is
		// needed later by onCreate and createBodyView.
		super(cxt, R.style.custom_dialog);
		this.context = cxt;
		cancelable = cancelAble;
		setCancelable(cancelAble);
		setOnCancelListener(cancelListener);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(inflater.inflate(context.getResources().getLayout(R.layout.dialog_base), null));
		WindowManager.LayoutParams lp = getWindow().getAttributes();

		// Width is nine tenths of the display width, multiplied before dividing so integer
		// division keeps precision: 1080 gives 972. A dim of 0.3 takes effect with FLAG_DIM_BEHIND
		// below.
		lp.width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() * 9 / 10; // 设置窗口宽度
		lp.dimAmount = 0.3f; // 设置遮罩层的透明度(0没有遮罩,1,遮的啥也看不到了)
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setupViews();
	}

	// detect click event
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (cancelable) {
			cancel();

		}
		return super.onTouchEvent(event);

	}

	/**
	 * Each time the window attributes change, the width is reset to nine tenths of the shorter
	 * display side, so a 1080 by 1920 display gives 972 in either orientation. The setAttributes
	 * call in onCreate also passes through here.
	 */
	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		int height;
		int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		height = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		width = width > height ? height : width;
		params.width = width * 9 / 10;

		super.onWindowAttributesChanged(params);
	}

	public MessageDialog setMessageRes(int messageRes) {
		return setMessage(context.getString(messageRes));
	}

	public MessageDialog setTitleRes(int titleRes) {
		return setTitleText(context.getString(titleRes));
	}

	public MessageDialog setTitleText(String title) {
		this.title = title;
		return this;
	}

	public MessageDialog setMessage(String message) {
		this.message = message;
		return this;
	}

	public MessageDialog setPlaceholder(int resId) {
		return this;
	}

	public MessageDialog setPositiveButton(int textId, OnClickListener listener) {
		return setPositiveButtonText(context.getString(textId), listener);
	}

	public MessageDialog setPositiveButtonText(String text, OnClickListener listener) {
		positiveText = text;
		positiveListener = listener;
		return this;
	}

	/**
	 * Static accessors the button handlers use to read the listener current at tap time; either
	 * may return null.
	 */
	public static OnClickListener getPositiveListener(MessageDialog messageDialog) {
		return messageDialog.positiveListener;
	}

	public static OnClickListener getNegativeListener(MessageDialog messageDialog) {
		return messageDialog.negativeListener;
	}

	public MessageDialog setNegativeButton(int textId, OnClickListener listener) {
		return setNegativeButtonText(context.getString(textId), listener);
	}

	public MessageDialog setNegativeButtonText(String text, OnClickListener listener) {
		negativeText = text;
		negativeListener = listener;
		return this;
	}
	
	public MessageDialog setPositiveButtonRes(int resId, OnClickListener listener)
	{
		return setPositiveButtonLabel(context.getString(resId), listener);
	}
	
	/**
	 * Writes the same two fields as setPositiveButtonText, so whichever of them is called last
	 * wins.
	 */
	public MessageDialog setPositiveButtonLabel(String label, OnClickListener listener)
	{
		positiveText=label;
		positiveListener=listener;
		return this;
				
	}
	
	
	public MessageDialog setNegativeButtonRes(int resId, OnClickListener listener)
	{
		return setNegativeButtonLabel(context.getString(resId), listener);
	}
	
	/**
	 * Writes the same fields as setNegativeButtonText; the last call of either decides the label
	 * and listener.
	 */
	public MessageDialog setNegativeButtonLabel(String label, OnClickListener listener)
	{
		negativeText=label;
		negativeListener=listener;
		return this;
				
	}
	
	/**
	 * Sets only Dialog's own title; the header this dialog shows comes from setTitleText or
	 * setTitleRes.
	 */
	@Override
	@Deprecated
	public void setTitle(int titleId) {
		super.setTitle(titleId);
	}
	
	
	
	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		this.cancelable=false;
	}

	
}
