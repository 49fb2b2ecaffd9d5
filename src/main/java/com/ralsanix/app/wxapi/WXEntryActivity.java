/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent pass the incoming intent to
 * api.handleIntent, which calls back onReq or onResp. Login responses with state "wx_login" hand
 * the auth code to RegistActivity.instance. Share responses send a broadcast and show a toast.
 * Requests are read but not acted on.
 */
package com.ralsanix.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.meta.chat.RegistActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity  extends Activity implements IWXAPIEventHandler {

	//IWXAPI 是第三方app和微信通信的openapi接口
    public IWXAPI api;

	// 微信开放平台应用id
	public static final String APP_ID = "YOUR_WX_APP_ID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	api = WXAPIFactory.createWXAPI(this, APP_ID, false);
    	api.handleIntent(getIntent(), this);
    }

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest callback intent.
		setIntent(intent);
    	api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		req.getType();
	}

	@Override
	public void onResp(BaseResp resp) {
		// finish only schedules closing, so the rest of this method still runs and its toasts
		// still show.
		finish();
		if(resp.getType() == 1){
			SendAuth.Resp auth = (SendAuth.Resp) resp;
			// A null state shows the failure toast. A state other than wx_login is ignored without
			// any message.
			if (auth != null && auth.state != null) {
				String state = auth.state;
				if (state.equals("wx_login")) {// 登录
					if (resp.errCode == 0) {
						// Relies on RegistActivity.instance being set before the login reply
						// arrives.
						RegistActivity.instance.wxLogin(auth.code);
					} else {
						Toast.makeText(this, "登陆失败", Toast.LENGTH_LONG).show();
					}
					
				}
			} else {
				Toast.makeText(this, "登陆失败", Toast.LENGTH_LONG).show();
			}
		}else if(resp.getType() == 2){
			if (resp.errCode == 0) {
				// Sent only when sharing succeeded, with errCode 0.
				Intent intent = new Intent("com.meta.chat.action.wx_share") ;
				sendBroadcast(intent) ;
				Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
			}else {
				Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
}
