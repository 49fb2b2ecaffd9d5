/*
 * Receives WeChat pay callbacks. onCreate and onNewIntent pass the intent to api.handleIntent,
 * which calls onReq or onResp. onResp logs the response and always toasts its type and errCode. A
 * pay response (type 5) with a non-zero errCode gets a second failure toast, and then the activity
 * closes. getAppId exposes APP_ID, which AppRegister registers.
 */
package com.ralsanix.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import app.util.Logger;

public class WXPayEntryActivity   extends Activity implements IWXAPIEventHandler{
	
	public static final String TAG = "WXPayEntryActivity";
	
    public IWXAPI api;
	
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
		// Keeps getIntent returning the newest callback intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Toast.makeText(this, " req = " + req.getType(), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResp(BaseResp resp) {
		String result = null;
		Logger.debug(TAG, "onPayFinish, resp.getType() = " + resp.getType());
		Logger.debug(TAG, "onPayFinish, errCode = " + resp.errCode);
		// Shown for every response, success included.
		Toast.makeText(this, resp.getType()+" resp " + resp.errCode, Toast.LENGTH_LONG).show();
		if (resp.getType() == 5) {//支付
			// Success adds no further message beyond the type and code toast.
			if (resp.errCode != 0) {// 支付失败
				result = "支付失败,请尝试其他方式支付，" + resp.errCode ;
			}
		}
		
		if (result != null) {
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		}
		
		// Runs for every response, whether paid, failed or of another type.
		finish();
	}
	
	public static String getAppId() {
		return APP_ID;
	}
    
}
