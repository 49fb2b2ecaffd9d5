// Stand-in for the WeChat SDK's WXAPIFactory, not the SDK. WeChat sign-in, sharing and payment are
// outside services, so this stand-in behaves as a device without WeChat: isWXAppInstalled() and
// registerApp() answer false, sendReq() sends nothing and answers false, and nothing ever calls back
// on its own. handleIntent() hands the handler a response only when the intent carries one that a
// test put there: a BaseResp (e.g. a SendAuth.Resp) as a Serializable extra under the key
// BaseResp.class.getName().
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new NotInstalled();
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new NotInstalled();
    }

    private static class NotInstalled implements IWXAPI {

        @Override
        public boolean registerApp(String appId) {
            return false;
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            // Only this test extra counts and onReq is never called; WeChat's SDK rebuilds the
            // request or response from the intent's bundle.
            Object resp = intent == null ? null : intent.getSerializableExtra(BaseResp.class.getName());
            if (resp instanceof BaseResp) {
                handler.onResp((BaseResp) resp);
                return true;
            }
            return false;
        }
    }
}
