/*
 * Lets the user pick a payment method and an optional coupon, then places a "recharge" order and
 * passes the server's reply to the matching payment SDK. Amount and goods id arrive as intent
 * extras in initViews. Unless the isHuawei() and channel test matches, initData wires the radio
 * group that sets payType. A coupon chosen in CouponListActivity comes back through
 * onActivityResult and is sent as "cid" when submitRecharge dispatches the request. onResponse
 * sorts the reply by content: text containing "http" starts an Alipay PayTask on a background
 * thread whose result returns through resultHandler, and text starting with "{" goes to WeixinPay.
 */
package com.meta.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.base.MasterActivity;
import app.dialog.MessageDialog;
import app.login.WeixinPay;
import app.model.AliPayResult;
import app.model.Coupon;
import app.model.JsonItem;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.util.Logger;

import com.alipay.sdk.app.PayTask;
import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import java.util.Map;

public class PayTypeActivity extends MasterActivity implements View.OnClickListener, ResponseHandler.Callback2 {

    /**
     * Both default to -1 and keep that value when the launching intent omits the "pay" or "gid"
     * extra; amount is then shown and sent as is.
     */
    public int amount = -1, goodsId = -1;
    /**
     * Defaults to weixin, so submitting without touching the radio group pays that way; only the
     * two radio ids change it.
     */
    private String payType = "weixin";
    public AccountStore storage;
    public TextView nameView, moneyTipsView,couponTipsView;
    public Coupon coupon;
    public LinearLayout payModeBar;
    public RadioGroup payModeGroup;
    public RadioButton weixinButton, alipayButton;

    @Override
    public void initListeners() {
        reportClick("count2");
        storage = new AccountStore(this);
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_pay_type);
        amount = getIntent().getIntExtra("pay",-1);
        goodsId = getIntent().getIntExtra("gid",-1);
    }

    @Override
    public boolean interceptBack() {
        finish();
        return true;
    }

    @Override
    public void initData() {
        setTitleText("支付方式");
        moneyTipsView = (TextView) findViewById(R.id.tv_moneyTips);
        couponTipsView = (TextView) findViewById(R.id.tv_couponTips);
        nameView = (TextView) findViewById(R.id.tv_name);
        findViewById(R.id.layout_coupon_info).setOnClickListener(this);
        findViewById(R.id.btn_submit_orders).setOnClickListener(this);
        // Shows the full price; onActivityResult replaces it with the discounted value once a
        // coupon is picked.
        moneyTipsView.setText("¥" + amount);
        // When this test holds, the pay-mode bar is hidden and the radio fields stay null;
        // submitRecharge and onResponse repeat the same test, so those branches never touch them.
        if (MsApplication.getInstance().isHuawei() && MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {
            findViewById(R.id.bar_pay_mode).setVisibility(View.GONE);
        } else {
            payModeGroup = (RadioGroup) findViewById(R.id.radioGroup);
            weixinButton = (RadioButton) findViewById(R.id.rb_wx);
            alipayButton = (RadioButton) findViewById(R.id.rb_ali);
            payModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (weixinButton.getId() == checkedId) {
                        payType = "weixin";
                    } else if (alipayButton.getId() == checkedId) {
                        payType = "alipay";
                    }
                }
            });
        }
    }

    /**
     * Splits the "yeebank" config on commas and returns true only for 17 or more pieces, e.g.
     * "a,b" gives 2 pieces and false.
     */
    public Boolean hasYeebankChannel() {
        String channel = new AccountStore(this).getConfig("yeebank");
        if (channel.split(",").length > 16) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1000 matches the startActivityForResult call in onClick, and only result
        // code 1 applies a coupon, so backing out keeps the previous coupon and price.
        if (requestCode == 1000 && resultCode == 1) {
            String res = data.getStringExtra("coupon");
            coupon = new Coupon(res);
            int money = coupon.getAmount();
            nameView.setText(coupon.getTitle());
            couponTipsView.setText("-" + money);
            // The discount is always subtracted from the original amount, not from the shown
            // price: amount 30 with a 5 coupon shows ¥25, and picking a 10 coupon afterwards shows
            // ¥20.
            moneyTipsView.setText("¥" + (amount - money));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_coupon_info) {
            Intent intent = new Intent(this, CouponListActivity.class);
            // The goods id is sent as a string here, while the intent that opened this activity
            // carried it as an int.
            intent.putExtra("gid", "" + goodsId);
            startActivityForResult(intent, 1000);
        } else if (v.getId() == R.id.btn_submit_orders) {
            submitRecharge();
        }
    }

    private void submitRecharge() {
        // The three branches differ only in the type and bank headers: 2/huawei, 7/weixin,
        // 9/alipay. Each sends amt as the undiscounted amount and adds cid only when a coupon was
        // picked.
        if (MsApplication.getInstance().isHuawei() &&
                MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {
            showLoading();
            ResponseHandler r = new ResponseHandler(this, this, "recharge");
            r.putHeader("type", "2");
            r.putHeader("amt", amount);
            r.putHeader("bank", "huawei");
            r.putHeader("gid", goodsId);
            if (coupon != null) {
                r.putHeader("cid", coupon.getId());
            }
            ApiManager.getInstance().dispatch(r);
        } else {
            if (payType.equals("weixin")) {
                showLoading();
                ResponseHandler r = new ResponseHandler(this, this, "recharge");
                r.putHeader("type", "7");
                r.putHeader("amt", amount);
                r.putHeader("bank", "weixin");
                r.putHeader("gid", goodsId);
                if (coupon != null) {
                    r.putHeader("cid", coupon.getId());
                }
                ApiManager.getInstance().dispatch(r);
            } else if (payType.equals("alipay")) {
                showLoading();
                ResponseHandler r = new ResponseHandler(this, this, "recharge");
                r.putHeader("type", "9");
                r.putHeader("amt", amount);
                r.putHeader("bank", "alipay");
                r.putHeader("gid", goodsId);
                if (coupon != null) {
                    r.putHeader("cid", coupon.getId());
                }
                ApiManager.getInstance().dispatch(r);
            }

        }
    }

    @Override
    public void onResume() {
        // Every resume, including coming back from another activity, hides the loading indicator.
        dismissLoading();
        super.onResume();
    }

    /**
     * Created as a field, on the thread that builds the activity, so payRunnable's result is
     * handled there, where the Toast can be shown.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AliPayResult result = new AliPayResult((Map<String, String>) msg.obj);

            JsonItem resItem = new JsonItem(result.getResult());
            String info = resItem.getString("alipay_trade_app_pay_response");
            JsonItem res = new JsonItem(info);
            String code = res.getString("msg");
            String text = "支付失败";
            // Success is judged only by the msg field of the nested alipay_trade_app_pay_response
            // object equalling "Success" exactly; any other value shows the failure text.
            if (code.equals("Success")) {
                text = "支付成功";
            }
            Toast.makeText(PayTypeActivity.this, text, Toast.LENGTH_LONG).show();
        }
    };
    private static final int PAY_RESULT_WHAT = 1;
    public String orderInfo = "";

    /**
     * Runs on the thread started in onResponse because payV2 blocks until the payment UI returns;
     * it reads orderInfo, which must be set before the thread starts.
     */
    public Runnable payRunnable = new Runnable() {
        @Override
        public void run() {
            PayTask alipay = new PayTask(PayTypeActivity.this);
            Map<String, String> result = alipay.payV2(orderInfo, true);
            Logger.debug("PayResultAli", "result=" + result.toString());
            Message msg = new Message();
            msg.what = PAY_RESULT_WHAT;
            msg.obj = result;
            resultHandler.sendMessage(msg);
        }
    };

    @Override
    public void onResponse(int status, Object data, String tag) {
        // Status 1 counts as success; any other status goes to showErrorCode, and every path ends
        // by dismissing the loading indicator.
        if (status == 1) {
            if (tag.equals("recharge")) {
                // For this channel a successful recharge reply needs no further client step here.
                if (MsApplication.getInstance().isHuawei() &&
                        MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {

                } else {
                    // The payment route is chosen by the reply's content, not by payType: text
                    // containing "http" is treated as an Alipay order string, text starting with
                    // "{" as WeChat JSON parameters, and anything else shows a failure dialog.
                    if (data.toString().contains("http")) {
                        //支付宝下单完成
                        orderInfo = data.toString();
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                        // Refresh is requested right after the pay thread starts, before the
                        // payment result arrives.
                        MsApplication.getInstance().getService().refresh("admin");
                    } else if (data.toString().startsWith("{")) {
                        //微信
                        JsonItem item = new JsonItem(data.toString());
                        WeixinPay pay = new WeixinPay(PayTypeActivity.this);
                        // pay returns -1 when WeChat is missing and 0 on failure; any other value
                        // triggers the refresh.
                        int result = pay.pay(item);
                        if (result == -1) {
                            showToast("你还没有安装微信,请使用其他方式支付");
                        } else if (result == 0) {
                            showToast("支付失败");
                        } else {
                            MsApplication.getInstance().getService().refresh("admin");
                        }
                    }  else {
                        MessageDialog dialog = new MessageDialog(this).setTitleText("提示");
                        dialog.setMessage("提交失败，请检查后重试。");
                        dialog.setPositiveButtonText("确定", null);
                        dialog.show();
                    }
                }
            } else if (tag.equals("HwPayed")) {

            }
        } else {
            showErrorCode(status);
        }
        dismissLoading();
    }

}
