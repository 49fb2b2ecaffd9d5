/*
 * Sends a payment request to the installed app using parameters prepared by a server. pay wraps
 * the JSON in PayParams, creates and registers the API with that JSON's appid, copies seven fields
 * into a PayReq and sends it. The return value reports the outcome: -1 if the app is missing, 1 if
 * sendReq accepted the request, and 0 otherwise.
 */
package app.login;

import android.content.Context;

import app.model.JsonItem;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeixinPay {

    private IWXAPI api;
    public Context context;
    public PayParams payParams;

    public WeixinPay(Context c) {
        this.context = c;
    }

    public int pay(JsonItem data) {
        this.payParams = new PayParams(data);
        // A new API object is made on each call, because the app id comes from the payment data.
        api = WXAPIFactory.createWXAPI(this.context, payParams.getAppId());

        if (!api.isWXAppInstalled()) {
            return -1;
        }

        api.registerApp(payParams.getAppId());
        PayReq req = new PayReq();

        req.appId = payParams.getAppId();
        req.partnerId = payParams.getPartnerId();
        req.prepayId = payParams.getPrepayId();
        req.nonceStr = payParams.getNonceStr();
        req.timeStamp = payParams.getTimestamp();
        req.packageValue = payParams.getPackageValue();
        req.sign = payParams.getSign();


        // A return of 1 only means the request was handed over, not that the payment succeeded.
        if (api.sendReq(req)) return 1;

        return 0;
    }

    public void onResult(int code) {

    }

    /**
     * Each getter reads one lowercase key of the payment JSON; for example, getTimestamp reads
     * "timestamp".
     */
    public class PayParams {
        public JsonItem json;

        public PayParams(JsonItem jsonData) {
            this.json = jsonData;
        }

        public String getAppId() {
            return this.json.getString("appid");
        }

        public String getNonceStr() {
            return this.json.getString("noncestr");
        }

        public String getPackageValue() {
            return this.json.getString("package");
        }

        public String getPartnerId() {
            return this.json.getString("partnerid");
        }

        public String getPrepayId() {
            return this.json.getString("prepayid");
        }

        public String getSign() {
            return this.json.getString("sign");
        }

        public String getTimestamp() {
            return this.json.getString("timestamp");
        }
    }
}
