/*
 * Drives the app's start flow under Robolectric through an AppHost stub, which launches
 * activities, follows the intent an activity started, advances the looper and keeps a fake server
 * in host.api that records each call. Every test builds its own host in setUp and stops it in
 * tearDown. Tests that should reach a screen without interruption call grantPermissions first.
 * startAndAgree accepts the privacy dialog and returns whichever activity the splash forwards to.
 * Assertions read dialog, toast and intent shadows, the fake server's users and calls, and the
 * preferences behind AccountStore.
 */
package com.meta.chat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsanix.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.config.AppConfig;
import app.model.JsonItem;
import app.storage.AccountStore;
import stub.AppHost;
import stub.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: consent, device login, registration, phone login and a returning user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Holds the fake server (host.api) and the activity driver; it is rebuilt for each test.
     */
    private AppHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The Robolectric application, used here to grant permissions, resolve strings and open
        // AccountStore.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the host is always stopped.
        host.stop();
    }

    private void grantPermissions() {
        // Granting phone-state and storage up front keeps the start flow from asking for them;
        // only permissionsAreExplainedOnceAndDenyingStillLogsIn skips this call to see the
        // explanation dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts from the launcher, agrees to the privacy terms and waits for where the splash sends us. */
    private Activity startAndAgree() throws Exception {
        Activity splash = host.launch(SplashActivity.class);
        // The left button accepts the terms; the decline test clicks the right button instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        // Advancing the clock 3000 ms lets the splash delay run out; the wait then polls until the
        // splash has started an activity, which follow launches and returns.
        AppHost.idleFor(3000);
        host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return host.follow(splash);
    }

    private Map<String, Object> phoneUser(String mob, String password) {
        // The map returned by newUser is the server's own record, so adding mob and pw here lets
        // that user log in by phone.
        Map<String, Object> user = host.api.newUser("老王", 384);
        user.put("mob", mob);
        user.put("pw", password);
        return user;
    }

    @Test
    public void privacyDialogShowsTheAgreementAndDecliningFinishes() {
        Activity splash = host.launch(SplashActivity.class);
        android.webkit.WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webClient);
        // The consent dialog's WebView must have loaded the agreement address from AppConfig.
        assertEquals(AppConfig.AGREE_URL, shadowOf(web).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertTrue(splash.isFinishing());
        // Declining must leave agreeprivacy at its default 0, so no consent is stored.
        assertEquals(0, new AccountStore(app).prefs.getInt("agreeprivacy", 0));
    }

    @Test
    public void newDeviceIsSentToRegistrationAndConsentIsKept() throws Exception {
        grantPermissions();
        Activity regist = startAndAgree();
        assertTrue(regist instanceof RegistActivity);
        // Counts the dialogs shown so far; an unchanged count after the relaunch proves the stored
        // consent suppresses the privacy dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Activity again = host.launch(SplashActivity.class);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        AppHost.idleFor(3000);
        // Even without the dialog, the splash still forwards somewhere after its delay.
        host.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
    }

    @Test
    public void registeringByPhoneOpensTheBeachWithTheNewUsersGold() throws Exception {
        grantPermissions();
        Activity regist = startAndAgree();
        StartApp.register(host, regist, "13800000002", "secret2");
        host.waitFor(() -> shadowOf(regist).peekNextStartedActivity() != null);
        Activity beach = host.follow(regist);
        assertTrue(beach instanceof BeachActivity);
        // The gold text is filled in only after the getfee call, so the test waits for it before
        // reading "100".
        host.waitForCall("getfee");
        assertEquals("100", ((TextView) beach.findViewById(R.id.tv_gold)).getText().toString());
        // The host is fresh for each test, so the only user on the fake server is the one just
        // registered; its name must match the locally saved user.
        Map<String, Object> user = host.api.users.values().iterator().next();
        assertEquals(user.get("name"), new AccountStore(app).getUser().getName());
        assertEquals("13800000002", user.get("mob"));
    }

    @Test
    public void registrationChecksShowTheirMessages() throws Exception {
        grantPermissions();
        Activity regist = startAndAgree();
        // tab_right and the gender pick, confirmed in its dialog, reveal the phone registration
        // form.
        regist.findViewById(R.id.tab_right).performClick();
        regist.findViewById(R.id.button_male).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        assertTrue(regist.findViewById(R.id.et_phone_num).isShown());
        ((EditText) regist.findViewById(R.id.et_phone_num)).setText("12345");
        // A five-digit number is refused when a verification code is requested.
        regist.findViewById(R.id.btn_verification_code).performClick();
        assertEquals("输入手机号", ShadowToast.getTextOfLatestToast());
        regist.findViewById(R.id.btn_regist).performClick();
        // The agreement checkbox is checked before the phone format: with it unticked, the format
        // error does not show yet.
        assertEquals("请勾选用户隐私协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) regist.findViewById(R.id.cbAgree)).setChecked(true);
        regist.findViewById(R.id.btn_regist).performClick();
        assertEquals("输入正确的手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) regist.findViewById(R.id.et_phone_num)).setText("13800000003");
        ((EditText) regist.findViewById(R.id.et_verification_code)).setText("12");
        regist.findViewById(R.id.btn_regist).performClick();
        // A two-character code is refused, and no user reaches the server.
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(host.api.users.isEmpty());
    }

    @Test
    public void aNewWeChatUserRegistersWithTheTokenWeChatGave() throws Exception {
        RegistActivity regist = host.launch(RegistActivity.class);
        // Calls the login callback directly with a token and a profile, so no WeChat client is
        // involved.
        regist.onLoginSuccess("WXTOKEN42", new JsonItem("{'openid':'OPEN42','nickname':'小微'}"));
        // registSpan appears once the getAcc lookup with this token finds no account.
        host.waitFor(() -> regist.findViewById(R.id.registSpan).isShown());
        assertEquals("WXTOKEN42", host.api.lastCall("getAcc").get("wxtoken"));
        regist.findViewById(R.id.button_male).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        // Choosing a gender sends registx, which must carry the same token and the openid from the
        // profile.
        host.waitForCall("registx");
        assertEquals("WXTOKEN42", host.api.lastCall("registx").get("wxtoken"));
        assertEquals("OPEN42", host.api.lastCall("registx").get("openid"));
    }

    @Test
    public void phoneLoginOpensTheBeachAndAWrongPasswordIsRefused() throws Exception {
        grantPermissions();
        phoneUser("13800000004", "secret4");
        Activity regist = startAndAgree();
        // tab_left followed by tv_accLogin switches to the phone and password login form.
        regist.findViewById(R.id.tab_left).performClick();
        regist.findViewById(R.id.tv_accLogin).performClick();
        assertTrue(regist.findViewById(R.id.et_phone_num).isShown());
        ((EditText) regist.findViewById(R.id.et_phone_num)).setText("13800000004");
        ((EditText) regist.findViewById(R.id.et_password)).setText("wrong-pw");
        ((CheckBox) regist.findViewById(R.id.cbAgree)).setChecked(true);
        regist.findViewById(R.id.btn_regist).performClick();
        // Login is asynchronous, so the test polls for the invalid-account toast rather than
        // reading it at once.
        host.waitFor(() -> app.getString(R.string.str_invalid_account).equals(ShadowToast.getTextOfLatestToast()));
        // A refused login must not start any activity.
        assertNull(shadowOf(regist).peekNextStartedActivity());

        ((EditText) regist.findViewById(R.id.et_password)).setText("secret4");
        regist.findViewById(R.id.btn_regist).performClick();
        host.waitFor(() -> shadowOf(regist).peekNextStartedActivity() != null);
        assertTrue(host.follow(regist) instanceof BeachActivity);
    }

    @Test
    public void aLoggedInUserGoesStraightToTheBeachPastTheSplashAd() throws Exception {
        grantPermissions();
        Activity regist = startAndAgree();
        StartApp.register(host, regist, "13800000005", "secret5");
        // Registration triggers GetAds; the test waits until the stored splashAd value holds the
        // fake ad entry.
        host.waitForCall("GetAds");
        host.waitFor(() -> new AccountStore(app).getString("splashAd", "").contains("ad1"));
        // Remembers the login count so the returning start can be shown to make no login call.
        int logins = host.api.count("login");

        SplashActivity splash = host.launch(SplashActivity.class);
        // The downloaded ad image becomes the splash background, checked by its bitmap height.
        assertEquals(96, ((BitmapDrawable) splash.splashLayout.getBackground()).getBitmap().getHeight());
        // Tapping the ad sends the user to the beach with a url extra pointing at the help page.
        splash.splashLayout.performClick();
        AppHost.idleFor(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BeachActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("url").endsWith("web/help.html"));
        // A stored session means the returning start never calls login.
        assertEquals(logins, host.api.count("login"));
    }

    @Test
    public void permissionsAreExplainedOnceAndDenyingStillLogsIn() throws Exception {
        // No permissions are granted here, so the app must explain and request them.
        Activity splash = host.launch(SplashActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        AppHost.idleFor(3000);
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("需要获取手机状态信息权限", shadowOf(ask).getMessage().toString());
        // Declining through the negative button must not block the start.
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // Exactly one login is made after the refusal.
        assertEquals(1, host.api.count("login"));

        int dialogs = ShadowDialog.getShownDialogs().size();
        host.launch(SplashActivity.class);
        AppHost.idleFor(3000);
        host.waitFor(() -> host.api.count("login") == 2);
        // On the second start the explanation is not shown again, yet the app still logs in a
        // second time.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
