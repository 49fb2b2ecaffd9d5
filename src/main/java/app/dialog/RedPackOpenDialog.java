/*
 * Shows a RedPacket built from the "redpackobj" entry of a chat message's options JSON. The dialog
 * displays the sender's avatar, name and title, plus an amount area whose look depends on the
 * packet's state. Only an unopened packet makes the amount area clickable. A tap sends an
 * "OpenPack" request carrying the packet id. The reply disables the area, reports the opened
 * packet to the subclass through onRedPackOpened, and shows the amount, expiry or a failure
 * message.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.ChatMessage;
import app.model.RedPacket;
import app.model.UserProfile;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.ImageLoader;

import com.ralsanix.app.R;

public abstract class RedPackOpenDialog extends Dialog {
	public Context context;
	public ImageView headView;
	public TextView  nameView, messageView, amountView;
	public RedPacket redPack;

	public RedPackOpenDialog(Context context,ChatMessage message) {
		super(context, R.style.mian_dialog);
		this.context = context;
		// The packet must be parsed before initViews, which reads its username, name, title and
		// state.
		redPack=new RedPacket(message.getOptionsJson().getString("redpackobj"));
		setCancelable(true);
		setContentView(R.layout.dialog_redpack_open);
		initViews();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
	}
	
	public abstract void onOpenClicked();

	public abstract void onRedPackOpened(RedPacket result);

	private void initViews(){
		headView = (ImageView) this.findViewById(R.id.head_ta);
		// Loads the sender's avatar from a URL built from the packet's username.
		ImageLoader.getInstance(context).display(headView, UserProfile.buildUsernameUrl(redPack.getUsername()), 0);
		//head_ta
		
		( (TextView)this.findViewById(R.id.tv_name)).setText(redPack.getName()+"的红包");
		( (TextView)this.findViewById(R.id.tv_message)).setText(redPack.getTitle());
		//tv_amount
		amountView=(TextView)this.findViewById(R.id.tv_amount);
	    // Only state 0 gets the open image and a click listener. States 1 and 2 show their final
	    // text on a transparent background, and any other value shows an unknown-type message with
	    // no click action.
	    int state=	redPack.getState();
    	//0       未领取     1       已经领取     2      已经过期
		if(state==1){
		   amountView.setText(redPack.getAmount()+"金币");
		   amountView.setBackgroundResource(R.color.transparent);
		}else
		   if (state==2) {
				amountView.setText("红包已过期");
				amountView.setBackgroundResource(R.color.transparent);
		}else if(state==0){
			amountView.setBackgroundResource(R.drawable.icon_open);
			//0       未领取
			amountView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					

					ResponseHandler response=new ResponseHandler(context, new ResponseHandler.Callback2() {
						@Override
						public void onResponse(int resultCode, Object resultObject, String tag) {
							// Replies with another tag are ignored. For an OpenPack reply the area
							// is made unclickable and cleared whatever the result, so a failed
							// open cannot be retried from this dialog.
							if (tag.equals("OpenPack")) {
								amountView.setClickable(false);
								amountView.setBackgroundResource(R.color.transparent);
								// Only result code 1 is treated as success. The reply is parsed
								// into a new RedPacket and handed to the subclass before the text
								// changes, and a returned state other than 1 or 2 leaves the text
								// as it was.
								if(resultCode==1){
								
									RedPacket pack=new RedPacket(resultObject.toString());
									RedPackOpenDialog.this.onRedPackOpened(pack);
									if (pack.getState()==1) {
										// The amount shown comes from the reply.
										amountView.setText(pack.getAmount()+"金币");
								
									}else if (pack.getState()==2) {
										amountView.setText("红包已过期");
									}
								}else{
									amountView.setText("红包领取失败");
								}
								
							}
						}
					}, "OpenPack");
					// The packet id goes in a request header named id; dispatch sends the request
					// and the callback above handles the reply.
					response.putHeader("id",redPack.getId());
					ApiManager.getInstance().dispatch(response);
					
				}
			});
		}else{
			amountView.setText("未知类型");
		}
		
	}

}
