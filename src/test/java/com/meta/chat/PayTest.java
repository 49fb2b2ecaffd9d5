/*
 * Robolectric tests for the app's payment flows: recharge bundles, packages, the pay type screen
 * with WeChat and Alipay, coupon picking, the phone card and credit card forms, and the WeChat
 * login callback. Each test logs in a fresh user through the test host, launches screens with
 * host.launch, moves to any screen they start with host.follow, and polls with host.waitFor until
 * asynchronous work lands. Assertions then read views, toasts, the request last recorded by
 * host.api, and the server-side user map. setUp, logIn and the helpers fill the shared host, app
 * and user fields in that order. tearDown clears RegistActivity's static weixinLogin and stops the
 * host so no state carries into the next test.
 */
package com.meta.chat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralsanix.app.R;
import com.ralsanix.app.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import app.login.WeixinLogin;
import app.util.CommonUtils;
import stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recharge, packages, pay type, coupons, card forms and the WeChat/Alipay stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Created fresh in every setUp; its api records each request and owns the user maps the
     * assertions read.
     */
    private AppHost host;
    private Application app;
    /**
     * Set only by logIn, so orders() and the balance checks fail on a null map unless the test
     * logs in first.
     */
    private Map<String, Object> user;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // weixinLogin is static and tests overwrite it with a capturing subclass, so it is cleared
        // here or the next test would inherit that subclass.
        RegistActivity.weixinLogin = null;
        host.stop();
    }

    /** A user the stand-in made, logged in the way the app stores a registration's reply. */
    private void logIn() {
        // The server keeps this map live, so orders, balance and isvip read later show what the
        // server recorded, not what the screen showed.
        user = host.api.newUser("老李", 384);
        host.logIn(user);
    }

    /** The pay type screen for a goods set, opened as PayActivity.openPayment opens it. */
    private PayTypeActivity payType(int gid, int price) throws Exception {
        // Price and gid go in as int extras; a price of 30 is later expected as "¥30" in
        // tv_moneyTips.
        Intent intent = new Intent(app, PayTypeActivity.class).putExtra("pay", price).putExtra("gid", gid);
        return host.launch(PayTypeActivity.class, intent);
    }

    /** Taps the coupon row of the pay type screen and starts the list it asks for, for a result. */
    private CouponListActivity openCoupons(PayTypeActivity payType) throws Exception {
        payType.findViewById(R.id.layout_coupon_info).performClick();
        // Peeks without removing the intent, so host.follow on the next line can still start the
        // coupon list from it.
        Intent asked = shadowOf(payType).peekNextStartedActivityForResult().intent;
        CouponListActivity coupons = (CouponListActivity) host.follow(payType);
        // Without a calling activity the list's setResult would have nowhere to go, and the result
        // code read in pick would be meaningless.
        shadowOf(coupons).setCallingActivity(payType.getComponentName());
        // The coupons load asynchronously, so the list is empty until the server's answer arrives.
        host.waitFor(() -> !coupons.coupons.isEmpty());
        // The goods id travels as a string extra, so goodsId 2 must arrive as "2".
        assertEquals(String.valueOf(payType.goodsId), asked.getStringExtra("gid"));
        return coupons;
    }

    /** Taps a coupon; when the list finishes, its result goes back to the pay type screen. */
    private void pick(PayTypeActivity payType, CouponListActivity coupons, int position) {
        ListView list = coupons.couponList;
        // A real row view is passed because the click handler may read the row it gets.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowActivity shadow = shadowOf(coupons);
        // The list finishes only when it accepts the coupon, and Robolectric does not pass its
        // result back by itself, so it is forwarded by hand; a refused coupon leaves the list open
        // and nothing reaches the pay screen.
        if (coupons.isFinishing())
            shadowOf(payType).receiveResult(new Intent(app, CouponListActivity.class), shadow.getResultCode(),
                    shadow.getResultIntent());
    }


    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> orders() {
        // The server appends one map per submitted order, so index 0 is the first order this test
        // placed.
        return (List<Map<String, Object>>) user.get("orders");
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String toast() {
        // Returns null until a toast has shown, which is why the tests call equals on the expected
        // literal rather than on this value.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the app's message dialog that starts with the text. */
    private void waitForMessage(String start) throws InterruptedException {
        // Polls because the dialog appears only after the server replies; before that there may be
        // no dialog, or a dialog without a text view.
        host.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null ? null : dialog.findViewById(R.id.text);
            // Matches a prefix so any detail after the status word does not matter.
            return text != null && text.getText().toString().startsWith(start);
        });
    }

    // ---- the jobs ----

    @Test
    public void rechargeListsCoinBundlesWithTheBalanceAndOpensThePayTypeWithThePrice() throws Exception {
        logIn();
        PayActivity pay = host.launch(PayActivity.class);
        // Waits for both the goods list and a balance of "100", the amount a new user starts with
        // according to the balance assertions below.
        host.waitFor(() -> pay.goods != null && "100".equals(text(pay, R.id.goldRemains)));
        // Type "1" asks for recharge bundles; the package screen sends "3" for the same request.
        assertEquals("1", host.api.lastCall("getGoodSetx").get("type"));
        assertEquals(3, pay.goodsList.getAdapter().getCount());
        // Position 1 is the second bundle, which must open the pay screen with ¥30 and goods id 2.
        pay.goodsList.performItemClick(null, 1, 1);
        PayTypeActivity payType = (PayTypeActivity) host.follow(pay);
        assertEquals("¥30", text(payType, R.id.tv_moneyTips));
        assertEquals(2, payType.goodsId);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void packagesListTheirItemsAndAnItemOpensItsInfo() throws Exception {
        logIn();
        PayPackageActivity packages = host.launch(PayPackageActivity.class);
        host.waitFor(() -> packages.goods != null);
        // Type "3" is how the package screen asks for packages instead of coin bundles.
        assertEquals("3", host.api.lastCall("getGoodSetx").get("type"));
        assertEquals(2, packages.goodsList.getAdapter().getCount());
        // Lets the outer list lay out its rows, because getChildAt returns only rows that have
        // been laid out.
        AppHost.idle();
        GridView items = packages.goodsList.getChildAt(0).findViewById(R.id.goodsPackageList);
        assertEquals(2, items.getAdapter().getCount());
        assertTrue(AppHost.reads(items.getChildAt(1).findViewById(R.id.tv_package_qty)));
        // Tapping the first item of the first package shows a dialog with that item's name and
        // description.
        items.performItemClick(null, 0, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("1个月VIP会员", ((TextView) info.findViewById(R.id.goods_name)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.goods_des)).getText().toString().startsWith("VIP服务特权"));
    }

    @Test
    public void weChatPayIsOrderedAndReportsWeChatNotInstalled() throws Exception {
        logIn();
        // WeChat is the default choice, so submitting without touching a radio button orders
        // through WeChat.
        PayTypeActivity payType = payType(2, 30);
        payType.findViewById(R.id.btn_submit_orders).performClick();
        host.waitFor(() -> "你还没有安装微信,请使用其他方式支付".equals(toast()));
        // The order is recorded as type "7" with bank "weixin" even though the pay step then fails
        // for lack of WeChat.
        assertEquals("7", orders().get(0).get("type"));
        assertEquals("weixin", orders().get(0).get("bank"));
    }

    @Test
    public void alipayIsOrderedAndThePayTaskAnswersUnpaid() throws Exception {
        logIn();
        PayTypeActivity payType = payType(2, 30);
        ((RadioButton) payType.findViewById(R.id.rb_ali)).setChecked(true);
        // With rb_ali checked the order carries type "9" and bank "alipay"; the pay task's unpaid
        // answer shows as 支付失败.
        payType.findViewById(R.id.btn_submit_orders).performClick();
        host.waitFor(() -> "支付失败".equals(toast()));
        assertEquals("9", orders().get(0).get("type"));
        assertEquals("alipay", orders().get(0).get("bank"));
    }

    @Test
    public void aCouponPickedOnThePayTypeScreenShowsTheDiscountedPrice() throws Exception {
        logIn();
        PayTypeActivity payType = payType(2, 30);
        CouponListActivity coupons = openCoupons(payType);
        assertEquals(2, coupons.couponList.getAdapter().getCount());
        // The first coupon is 新人优惠券 worth 5, so the price drops from 30 to 30 - 5 = 25, and the
        // list returns result code 1.
        pick(payType, coupons, 0);
        assertEquals(1, shadowOf(coupons).getResultCode());
        assertEquals("新人优惠券", text(payType, R.id.tv_name));
        assertEquals("-5", text(payType, R.id.tv_couponTips));
        assertEquals("¥25", text(payType, R.id.tv_moneyTips));
    }

    @Test
    public void theMeTabListsAllTheUsersCoupons() throws Exception {
        logIn();
        // The "tag" extra "Me" opens the main screen on that tab, where the coupon entry lives.
        MainActivity main = host.launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tag", "Me"));
        main.findViewById(R.id.tv_coupon).performClick();
        CouponListActivity coupons = (CouponListActivity) host.follow(main);
        host.waitFor(() -> coupons.coupons.size() == 3);
        // Opened from the Me tab the list asks with gid "0" and gets all three coupons, against
        // two when the pay screen asks for goods set 2.
        assertEquals("0", host.api.lastCall("getCoupons").get("gid"));
        assertEquals(3, coupons.couponList.getAdapter().getCount());
        assertEquals("新人优惠券", ((TextView) coupons.couponList.getAdapter().getView(0, null, coupons.couponList)
                .findViewById(R.id.tv_coupon_title)).getText().toString());
    }

    @Test
    public void thePhoneCardFormChecksItsFieldsAndSubmitsTheCard() throws Exception {
        logIn();
        PayBankActivity bank = host.launch(PayBankActivity.class, new Intent(app, PayBankActivity.class)
                .putExtra("curMode", "paytype_phone").putExtra("pay", 30).putExtra("gid", 2));
        // Submitting before a card type is chosen stops at the first check with a toast and sends
        // nothing.
        bank.findViewById(R.id.submit).performClick();
        assertEquals("请选择（充值卡类型）", toast());
        ((RadioButton) bank.findViewById(R.id.rbYD)).setChecked(true);
        ((EditText) bank.findViewById(R.id.cardNo)).setText("1234567890123456");
        ((EditText) bank.findViewById(R.id.pwd)).setText("87654321");
        // rbYD is sent as card "SZX" with type "1"; amount and gid come from the "pay" and "gid"
        // extras, 30 and 2.
        bank.findViewById(R.id.submit).performClick();
        waitForMessage("提交成功");
        Map<String, String> sent = host.api.lastCall("pay");
        assertEquals("1", sent.get("type"));
        assertEquals("SZX", sent.get("card"));
        assertEquals("1234567890123456", sent.get("cardno"));
        assertEquals("87654321", sent.get("cardpw"));
        assertEquals("30", sent.get("amt"));
        assertEquals("2", sent.get("gid"));
    }

    @Test
    public void aRefusedCardRechargeShowsTheFailureMessage() throws Exception {
        logIn();
        // The same card with gid 1 is refused by the server, so the form shows 提交失败 and stays open
        // for another try.
        PayBankActivity bank = host.launch(PayBankActivity.class, new Intent(app, PayBankActivity.class)
                .putExtra("curMode", "paytype_phone").putExtra("pay", 30).putExtra("gid", 1));
        ((RadioButton) bank.findViewById(R.id.rbYD)).setChecked(true);
        ((EditText) bank.findViewById(R.id.cardNo)).setText("1234567890123456");
        ((EditText) bank.findViewById(R.id.pwd)).setText("87654321");
        bank.findViewById(R.id.submit).performClick();
        waitForMessage("提交失败");
        assertFalse(bank.isFinishing());
    }

    @Test
    public void theCreditCardFormChecksItsFieldsAndSubmitsTheCard() throws Exception {
        logIn();
        PayBankActivity bank = host.launch(PayBankActivity.class, new Intent(app, PayBankActivity.class)
                .putExtra("curMode", "paytype_credit").putExtra("pay", 6).putExtra("gid", 1));
        ((EditText) bank.findViewById(R.id.cardNo)).setText("6222000011112222");
        // A card number alone is not enough: the empty name is reported first.
        bank.findViewById(R.id.submit).performClick();
        assertEquals("用户名不能为空", toast());
        ((EditText) bank.findViewById(R.id.uname)).setText("李四");
        ((EditText) bank.findViewById(R.id.uid)).setText("110101199001011234");
        ((EditText) bank.findViewById(R.id.phone)).setText("13800000009");
        // The credit form is sent as type "2", card "21" and bank "999", with the name as idname
        // and the price 6 as amt.
        bank.findViewById(R.id.submit).performClick();
        waitForMessage("提交成功");
        Map<String, String> sent = host.api.lastCall("pay");
        assertEquals("2", sent.get("type"));
        assertEquals("21", sent.get("card"));
        assertEquals("999", sent.get("bank"));
        assertEquals("李四", sent.get("idname"));
        assertEquals("6", sent.get("amt"));
    }

    @Test
    public void theWeChatLoginButtonReportsWeChatNotInstalled() throws Exception {
        RegistActivity regist = host.launch(RegistActivity.class);
        ((CheckBox) regist.findViewById(R.id.cbAgree)).setChecked(true);
        // The agreement box is ticked first so the tap reaches the WeChat check rather than the
        // agreement check.
        regist.findViewById(R.id.button_weixin).performClick();
        assertEquals("您还未安装微信", toast());
        // Without WeChat installed the tap only toasts and never starts another screen.
        assertNull(shadowOf(regist).peekNextStartedActivity());
    }

    @Test
    public void aWeChatAuthResponseReachesWeixinLoginWithItsCode() throws Exception {
        // A one-slot array, because the anonymous subclass can only capture effectively final
        // locals.
        String[] asked = new String[1];
        // Launching the register screen first sets RegistActivity.instance, which the replacement
        // login needs.
        host.launch(RegistActivity.class);
        // Stops where the app would call WeChat's own host for the token.
        RegistActivity.weixinLogin = new WeixinLogin(RegistActivity.instance) {
            @Override
            public void requestAccessToken(String code) {
                asked[0] = code;
            }
        };
        // State "wx_login" with errCode 0 is the accepted case, so the code reaches
        // requestAccessToken and the entry screen finishes.
        WXEntryActivity entry = host.launch(WXEntryActivity.class, authResponse("wx_login", 0, "CODE42"));
        assertEquals("CODE42", asked[0]);
        assertTrue(entry.isFinishing());
        // WeChat's replies are read whole: a character across two 4096-byte reads stays one.
        String nickname = "微信用户".repeat(400);
        assertEquals(nickname, CommonUtils.readString(new ByteArrayInputStream(nickname.getBytes(StandardCharsets.UTF_8))));
    }

    private Intent authResponse(String state, int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = state;
        resp.errCode = errCode;
        resp.code = code;
        // The response is stored under BaseResp's class name, the key the entry screen is expected
        // to read it back from.
        return new Intent(app, WXEntryActivity.class).putExtra(BaseResp.class.getName(), resp);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void anOrderWithACouponIsDueLessAndStaysUnpaidWithNothingCredited() throws Exception {
        logIn();
        PayTypeActivity payType = payType(2, 30);
        // Applies the 5 coupon before either payment, so both orders below must carry it.
        pick(payType, openCoupons(payType), 0);
        ((RadioButton) payType.findViewById(R.id.rb_ali)).setChecked(true);
        payType.findViewById(R.id.btn_submit_orders).performClick();
        host.waitFor(() -> "支付失败".equals(toast()));
        ((RadioButton) payType.findViewById(R.id.rb_wx)).setChecked(true);
        payType.findViewById(R.id.btn_submit_orders).performClick();
        host.waitFor(() -> "你还没有安装微信,请使用其他方式支付".equals(toast()));

        assertEquals(2, orders().size());
        for (Map<String, Object> order : orders()) {
            assertEquals("1", order.get("cid"));
            // amt keeps the list price of 30 while due holds the discounted 25.
            assertEquals(30, order.get("amt"));
            assertEquals(25, order.get("due"));
            assertEquals("unpaid", order.get("state"));
        }
        // Neither failed payment credits coins or VIP, so the new user's 100 balance and isvip
        // "false" stand.
        assertEquals(100, user.get("balance"));
        assertEquals("false", user.get("isvip"));
    }

    @Test
    public void anExpiredCouponIsRefusedAndTheMeTabListReturnsNothing() throws Exception {
        logIn();
        // Goods set 3 at 98 is used because its coupon list contains an inactive coupon.
        PayTypeActivity payType = payType(3, 98);
        CouponListActivity coupons = openCoupons(payType);
        int expired = -1;
        for (int i = 0; i < coupons.coupons.size(); i++) {
            // Keeps the last inactive coupon; if none were inactive expired would stay -1 and the
            // tap below would fail.
            if (!coupons.coupons.get(i).isActived())
                expired = i;
        }
        pick(payType, coupons, expired);
        assertEquals("该优惠券不可用", toast());
        // A refused coupon leaves the list open and the price unchanged at ¥98.
        assertFalse(coupons.isFinishing());
        assertEquals("¥98", text(payType, R.id.tv_moneyTips));

        CouponListActivity fromMe = host.launch(CouponListActivity.class,
                new Intent(app, CouponListActivity.class).putExtra("gid", "0"));
        host.waitFor(() -> fromMe.coupons.size() == 3);
        // Opened with gid "0" the list is only for viewing, so tapping a coupon does not finish
        // it.
        fromMe.couponList.performItemClick(null, 0, 0);
        assertFalse(fromMe.isFinishing());
    }

    @Test
    public void cardFormsRefuseWrongCardNumbersPasswordsAndIdsAndSendNothing() throws Exception {
        logIn();
        PayBankActivity phone = host.launch(PayBankActivity.class, new Intent(app, PayBankActivity.class)
                .putExtra("curMode", "paytype_phone").putExtra("pay", 30).putExtra("gid", 2));
        ((RadioButton) phone.findViewById(R.id.rbLT)).setChecked(true);
        ((EditText) phone.findViewById(R.id.cardNo)).setText("13800000000");
        phone.findViewById(R.id.submit).performClick();
        assertEquals("充值卡号错误", toast());
        ((EditText) phone.findViewById(R.id.cardNo)).setText("1234567890123456");
        ((EditText) phone.findViewById(R.id.pwd)).setText("1234567");
        phone.findViewById(R.id.submit).performClick();
        assertEquals("密码错误", toast());

        PayBankActivity credit = host.launch(PayBankActivity.class, new Intent(app, PayBankActivity.class)
                .putExtra("curMode", "paytype_credit").putExtra("pay", 30).putExtra("gid", 2));
        ((EditText) credit.findViewById(R.id.cardNo)).setText("6222000011112222");
        ((EditText) credit.findViewById(R.id.uname)).setText("李四");
        ((EditText) credit.findViewById(R.id.uid)).setText("11010119900101123");
        credit.findViewById(R.id.submit).performClick();
        assertEquals("身份证号码错误", toast());
        // Gives any asynchronous send time to happen before the check that no pay request was
        // made.
        AppHost.idleFor(500);
        assertEquals(0, host.api.count("pay"));
    }

    @Test
    public void aFailedOrRefusedWeChatAuthNeverReachesWeixinLogin() throws Exception {
        String[] asked = new String[1];
        host.launch(RegistActivity.class);
        RegistActivity.weixinLogin = new WeixinLogin(RegistActivity.instance) {
            @Override
            public void requestAccessToken(String code) {
                asked[0] = code;
            }
        };
        // errCode -4 is a failed or refused auth, reported as 登陆失败 without asking for a token.
        host.launch(WXEntryActivity.class, authResponse("wx_login", -4, "CODE1"));
        assertEquals("登陆失败", toast());
        // A successful response with a state other than "wx_login" is ignored as well, so asked
        // stays null through both.
        host.launch(WXEntryActivity.class, authResponse("other", 0, "CODE2"));
        assertNull(asked[0]);
    }
}
