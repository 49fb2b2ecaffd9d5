/*
 * On any broadcast it receives, creates a WeChat API object and registers the app id that
 * WXPayEntryActivity.getAppId returns. The intent is not checked.
 */
package com.ralsanix.app.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
		msgApi.registerApp(WXPayEntryActivity.getAppId());
	}
}
