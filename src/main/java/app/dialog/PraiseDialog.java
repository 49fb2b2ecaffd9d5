/*
 * Full-screen dialog that lists praise phrases as clickable text items in a FlowView. The phrase
 * array is chosen from the stored user's gender, and each item is tagged with its index. A click
 * on an item reports that index to the subclass through onPraiseSelected, then closes the dialog.
 * The FlowView reports its measured height through a callback, which resizes the surrounding
 * layout to fit.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.FlowView;
import com.ralsanix.app.R;

import app.storage.AccountStore;
import app.util.CommonUtils;
import app.util.Logger;
import app.util.NumberParser;

public abstract class PraiseDialog extends Dialog implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	public FlowView praiseFlow;
	private TextView closeButton;
	private Context context;

	public PraiseDialog(Context context) {
		super(context, R.style.praise_dialog);
		this.context = context;
		setCancelable(true);
		setContentView(R.layout.dialog_praise);
		initViews();
		
		final WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int window_height = wm.getDefaultDisplay().getHeight();
		int window_width = wm.getDefaultDisplay().getWidth();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Width and height come from the default display, so the dialog covers the whole screen.
		lp.width = window_width;
		lp.height = window_height;

		this.getWindow().setAttributes(lp);
	}
	
	private void initViews() {
		closeButton = (TextView) findViewById(R.id.btn_cancel);
		praiseFlow = (FlowView) findViewById(R.id.gv_praise);
		praiseFlow.setSpacing(15, 15);
		praiseFlow.setAlignStyle(FlowView.AlignStyle.center);
		praiseFlow.setCallback(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				// The height arrives as msg.obj text; unparsable text becomes 0, leaving only the
				// 20 dp margin. A reported 300 px gives the parent 300 plus dpToPx(20).
				int flowViewHeight = NumberParser.parseInt(msg.obj.toString(), 0);
				RelativeLayout praiseFlowParent = (RelativeLayout) findViewById(R.id.wordsflow);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
						flowViewHeight+CommonUtils.dpToPx(20));
				praiseFlowParent.setLayoutParams(params);
				
				return false;
			}
		});
		closeButton.setOnClickListener(this);

		try {
			AccountStore store = new AccountStore(context);
			String[] datas = null;
			// A gender of 384 selects arr_women; every other value selects arr_man.
			if (store.getUser().getGender() == 384) {
				datas = MsApplication.getInstance().getResources()
						.getStringArray(R.array.arr_women);
			} else {
				datas = MsApplication.getInstance().getResources()
						.getStringArray(R.array.arr_man);
			}
			
			TextView item;
			praiseFlow.removeAllViews();
			String label;
			int index = 0;
			for (int i = 0, len = datas.length; i < len; i++ ) {
				label = datas[i];
				item = new TextView(context);
				item.setBackgroundResource(R.drawable.dialog_gift);
				item.setPadding(15, 5, 15, 5);
				item.setText(label);
				item.setTextColor(Color.parseColor("#ffffff"));
				item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				item.setOnClickListener(this);
				// Tags run 0, 1, 2 in array order, so each tag equals the phrase's position in the
				// chosen array.
				item.setTag(index++);
	 
				praiseFlow.addView(item);
			}
		} catch (Exception e) {
			// Any failure above, such as reading the user or the array, is only logged; items
			// already added stay in the flow.
			Logger.error("ProfileView", e.toString());
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Only tagged views count as a selection; an untagged view, such as closeButton when its
		// layout sets no tag, just closes the dialog.
		if (v.getTag() != null) {
			onPraiseSelected(NumberParser.parseInt(v.getTag().toString(), 0));
		}
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onPraiseSelected(position);
		dismiss();
	}
	
	public abstract void onPraiseSelected(int index);

}
