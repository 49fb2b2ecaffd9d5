/*
 * Drives the settings screens and their related screens under Robolectric, each test against a
 * fresh AppHost that serves the app's HTTP API and chat, and checks the state the app leaves
 * behind. A test logs a user in through logIn, launches or follows an activity, clicks views
 * through the helpers, and waits with host.waitFor until asynchronous replies land. Results are
 * read back from the server's user maps and call counts, from AccountStore preferences, and from
 * Robolectric's shadows. The first group walks whole user tasks; the second covers validation,
 * branches and error paths. setUp and tearDown bracket every test, so no host or server state
 * carries over between tests.
 */
package com.meta.chat;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.UpdateService;
import com.meta.chat.view.FlowView;
import com.ralsanix.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import app.config.AppConfig;
import app.storage.AccountStore;
import app.util.DateUtils;
import stub.AppHost;
import stub.BeachActions;
import stub.ScreenActions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, account settings, my service, feedback and console, web and video screens, orphan screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The goods id the app shows with its date instead of a quantity (GoodsOrder.isPromotionGood). */
    private static final String DATED_GOODS = "a4411af6-1a23-4f3d-9dd9-7b0ed7584dcc";

    /**
     * Created in setUp and stopped in tearDown; its api field is the server whose users, files and
     * call log the assertions read.
     */
    private AppHost host;
    private Application app;
    /**
     * The server-side map of the logged-in user, shared with host.api, so changes the app sends,
     * such as acc, pw or feedback, show up here directly.
     */
    private Map<String, Object> user;
    /**
     * The logged-in user's username; it prefixes per-user preference keys such as me +
     * ":url_host".
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        // Grants phone-state and storage permissions up front, so code that reads them runs its
        // normal path instead of a denial branch.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Shuts down the host's servers so that each test starts on its own host.
        host.stop();
    }

    /** A phone user the stand-in made, logged in the way the app stores a login's reply. */
    private void logIn(boolean vip) {
        // The mob and pw set here are the credentials the logoff screen test types back in.
        user = host.api.newUser("老李", 384);
        // Stored as the string "true" or "false", not a boolean, in the same form the login reply
        // keeps it.
        user.put("isvip", String.valueOf(vip));
        user.put("mob", "13900000001");
        user.put("pw", "secret1");
        me = (String) user.get("username");
        host.logIn(user);
    }

    private void connect() throws Exception {
        // Needed only by tests that reach the chat connection, such as the admin chat or a
        // feedback chat message.
        host.connect(me);
    }

    /** Settings, opened as the Me tab's "设置" opens it (no extras). */
    private SettingsActivity settings() {
        return host.launch(SettingsActivity.class);
    }

    private void click(Activity activity, int id) {
        // Idling afterwards runs work the click posted to the main looper, so the assertions see
        // its effects.
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The title bar's text (MasterActivity's own bar, outside the content layout). */
    private String title(Activity activity) {
        // Looked up from the decor view because the title bar lies outside the content layout that
        // findViewById on the activity searches first.
        return ((TextView) activity.getWindow().getDecorView().findViewById(R.id.app_title)).getText().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }


    /** Presses the positive button of the latest DialogHelper dialog. */
    private void confirm() {
        // Works on the most recent AlertDialog only, so with two dialogs stacked it presses the
        // one shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The text of the latest MessageDialog. */
    private String messageDialogText() {
        // Returns null when the latest dialog has no R.id.text, so a waitFor predicate can poll it
        // before the message dialog appears.
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.text);
        return text == null ? null : text.getText().toString();
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A non-200 reply fails the test before the body is read; the finally block
            // disconnects whether or not that happens.
            assertEquals(200, connection.getResponseCode());
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private File videoFile() throws Exception {
        // The file is written under the app's cache path, the same place the screens resolve
        // paths, and is overwritten on each call.
        File file = new File(MsApplication.getCachePath(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A few header bytes so the file exists and is not empty; what the player shadows do
            // depends on registered media info, not on this content.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        return file;
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart make a plain tap; dispatching both lets
        // the view's touch handling see a complete gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        AppHost.idle();
    }

    // ---- the jobs ----

    @Test
    public void newMessageAndRingChoicesAreStoredAndShownAgain() {
        logIn(false);
        SettingsActivity settings = settings();
        click(settings, R.id.tipNotifyMode);
        AlertDialog notify = ShadowAlertDialog.getLatestAlertDialog();
        // A fresh install has nothing stored, so the notify choice dialog opens with item 0
        // checked.
        assertEquals(0, notify.getListView().getCheckedItemPosition());
        shadowOf(notify).clickOnItem(1);
        click(settings, R.id.tipVoiceMode);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AccountStore account = new AccountStore(app);
        assertEquals(1, account.getInt("tip_newmsg", 0));
        assertEquals(1, account.getInt("tip_ring", 0));

        // A second SettingsActivity shows that the checked item is read back from storage, not
        // kept in the first screen.
        SettingsActivity again = settings();
        click(again, R.id.tipVoiceMode);
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The default here is 1, so reading 0 proves that 0 was actually written; with a default
        // of 0 the assertion would pass even if nothing were stored.
        assertEquals(0, new AccountStore(app).getInt("tip_ring", 1));
        assertEquals(1, new AccountStore(app).getInt("tip_newmsg", 0));
    }

    @Test
    public void checkUpdateOffersTheNewVersionAndStartsItsDownload() throws Exception {
        logIn(false);
        // Putting bytes under UPDATE_KEY is what makes getApp report a newer version; without it
        // the screen takes the no-update path tested below.
        host.api.files.put(BeachActions.UPDATE_KEY, new byte[]{1, 2, 3});
        SettingsActivity settings = settings();
        click(settings, R.id.update);
        host.waitFor(() -> "发现新版本！修复了一些问题".equals(messageDialogText()));
        // Exactly one getApp call, so the click does not trigger a second check while the dialog
        // is open.
        assertEquals(1, host.api.count("getApp"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        Intent download = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> UpdateService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        // The download URL is the server base plus img.ashx?key= and the update key, and it is
        // passed under the extra name udpate_url exactly as written.
        assertEquals(host.api.baseUrl() + "img.ashx?key=" + BeachActions.UPDATE_KEY, download.getStringExtra("udpate_url"));
        assertEquals(BeachActions.UPDATE_VERSION, download.getIntExtra("version_code", 0));
    }

    @Test
    public void helpAgreementAndPrivacyOpenInTheWebScreenFromTheStandIn() throws Exception {
        logIn(false);
        SettingsActivity settings = settings();
        // The three arrays are parallel: index i pairs a settings row with the page it should load
        // and the title the web screen shows.
        int[] rows = {R.id.help, R.id.used_policy, R.id.privacy_policy};
        String[] pages = {"help.html", "user.html", "privacy.html"};
        String[] titles = {"帮助", "用户协议", "隐私政策"};
        for (int i = 0; i < rows.length; i++) {
            click(settings, rows[i]);
            WebActivity web = (WebActivity) host.follow(settings);
            String url = shadowOf(web.webView).getLastLoadedUrl();
            assertEquals(host.api.baseUrl() + "web/" + pages[i], url);
            assertEquals(titles[i], title(web));
            // Fetching the same URL shows the server really serves a page containing that title,
            // not only that the WebView was pointed at it.
            assertTrue(fetch(url).contains(titles[i]));
        }
    }

    @Test
    public void onlineServiceOpensTheAdminChat() throws Exception {
        logIn(false);
        // The chat connection must be up before the admin chat screen opens.
        connect();
        SettingsActivity settings = settings();
        click(settings, R.id.onlineService);
        Activity chat = host.follow(settings);
        assertTrue(chat instanceof ChatActivity);
        assertEquals("admin", chat.getIntent().getStringExtra("user"));
        assertEquals("恋爱漂流瓶", title(chat));
    }

    @Test
    public void switchingAccountReturnsToRegistration() throws Exception {
        logIn(false);
        SettingsActivity settings = settings();
        click(settings, R.id.switchAccount);
        assertEquals("是否退出？", messageDialogText());
        // The left button of the message dialog is its confirm action; after idling the screen
        // finishes, the login is cleared and registration opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        AppHost.idle();
        assertTrue(settings.isFinishing());
        assertFalse(new AccountStore(app).isLoggedIn());
        assertTrue(host.follow(settings) instanceof RegistActivity);
    }

    @Test
    public void logoffDeletesTheAccountAndClosesTheApp() throws Exception {
        logIn(false);
        // Registers an app task so that closing the app through finishAndRemoveTask can be
        // observed; the wait below ends only when that task is removed.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
        SettingsActivity settings = settings();
        click(settings, R.id.logoutAccount);
        assertTrue(latestAlertMessage().startsWith("确定注销账号吗？"));
        confirm();
        host.waitFor(() -> shadowOf(task).isFinishedAndRemoved());
        assertFalse(host.api.users.containsKey(me));
        assertFalse(new AccountStore(app).isLoggedIn());
        // The locally cached name under me + ":name" is cleared as well as the server account.
        assertEquals("", new AccountStore(app).prefs.getString(me + ":name", ""));
    }

    @Test
    public void accountSettingsSetsTheLoginAndAnswersAUsernameTaken() throws Exception {
        logIn(false);
        // A second user already holds 13900000002, so choosing that number must be refused with
        // the username-taken toast.
        host.api.newUser("别人", 2).put("mob", "13900000002");
        SettingsActivity settings = settings();
        click(settings, R.id.settingsAccount);
        SettingsAccountActivity account = (SettingsAccountActivity) host.follow(settings);
        assertEquals("账号设置", title(account));
        type(account, R.id.username, "13900000002");
        type(account, R.id.password, "newpw1");
        type(account, R.id.password2, "newpw1");
        click(account, R.id.ok);
        host.waitFor(() -> "用户名已存在".equals(toast()));
        // After the refusal the screen stays open, so the user can correct the number and retry
        // with the same passwords.
        assertFalse(account.isFinishing());

        type(account, R.id.username, "13900000003");
        click(account, R.id.ok);
        host.waitFor(account::isFinishing);
        assertEquals("设置成功", toast());
        assertEquals("13900000003", user.get("acc"));
        assertEquals("newpw1", user.get("pw"));
        // After a successful set the stored user has isProstate2 true, and an account_changed
        // broadcast goes out for other screens.
        assertTrue(new AccountStore(app).getUser().isProstate2());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.meta.chat.action.account_changed".equals(i.getAction())));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myServiceListsOwnedGoodsTagsAndGifts() throws Exception {
        logIn(false);
        String picture = host.api.baseUrl() + "img.ashx?key=gift_rose";
        // An ordinary good with quantity 3, expected to show as "数量：3".
        ScreenActions.giveGoods(user, "card-1", "看信卡", picture, 3, "2030/01/01 00:00:00");
        // The dated goods id shows its date instead of a quantity: 2030/06/15 10:00:00 becomes
        // "06月15日".
        ScreenActions.giveGoods(user, DATED_GOODS, "VIP会员", picture, 1, "2030/06/15 10:00:00");
        user.put("tags", new ConcurrentHashMap<>(Map.of("tag1", 2)));
        // Gives the user gift 0 with a count of 4, which the gift grid renders as "x4".
        ScreenActions.receiveGift(host.api, user, 0, 4);

        AccountActivity account = host.launch(AccountActivity.class);
        // Goods and gifts load asynchronously and separately, so the wait needs both before
        // reading the grids.
        host.waitFor(() -> account.goods != null && !account.gifts.isEmpty());
        GridView goods = (GridView) account.findViewById(R.id.goodsList);
        assertEquals(2, goods.getAdapter().getCount());
        assertEquals("数量：3", ((TextView) goods.getAdapter().getView(0, null, goods).findViewById(R.id.qty)).getText().toString());
        assertEquals("06月15日", ((TextView) goods.getAdapter().getView(1, null, goods).findViewById(R.id.qty)).getText().toString());
        assertEquals(View.GONE, account.findViewById(R.id.nogood).getVisibility());
        assertTrue(AppHost.reads(goods.getChildAt(0).findViewById(R.id.title)));
        assertTrue(AppHost.reads(goods.getChildAt(0).findViewById(R.id.qty)));

        ViewGroup chips = (ViewGroup) account.findViewById(R.id.tv_wordflow);
        assertEquals(1, chips.getChildCount());
        // The tag map has tag1 with count 2; the chip text is entry 1 of arr_man followed by "
        // x2".
        assertEquals(app.getResources().getStringArray(R.array.arr_man)[1] + " x2", ((TextView) chips.getChildAt(0)).getText().toString());
        View box = account.findViewById(R.id.wordsflow);
        // The first chip starts one verticalSpacing below the top of the flow view, so spacing is
        // applied above the first row too.
        assertEquals(((FlowView) chips).verticalSpacing, chips.getChildAt(0).getTop());
        // The surrounding box wraps exactly one row: chips top plus the chip's bottom plus the
        // box's bottom padding equals its height.
        assertEquals(chips.getTop() + chips.getChildAt(0).getBottom() + box.getPaddingBottom(), box.getHeight());
        assertTrue(AppHost.reads((TextView) chips.getChildAt(0)));
        assertEquals(View.GONE, account.findViewById(R.id.tv_noaward).getVisibility());

        GridView gifts = (GridView) account.findViewById(R.id.gv_gift);
        View cell = gifts.getAdapter().getView(0, null, gifts);
        assertEquals("玫瑰花", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        assertEquals("x4", ((TextView) cell.findViewById(R.id.tv_number)).getText().toString());
        assertEquals(View.GONE, account.findViewById(R.id.tv_nogift).getVisibility());
    }

    @Test
    public void feedbackIsSentAsSetMsgAndFromRegistrationAsReqMsg() throws Exception {
        logIn(false);
        SettingsActivity settings = settings();
        click(settings, R.id.feedback);
        FeedbackActivity feedback = (FeedbackActivity) host.follow(settings);
        type(feedback, R.id.et_info, "希望增加夜间模式");
        click(feedback, R.id.btn_submit);
        host.waitFor(() -> "提交成功，感谢您宝贵的建议。".equals(toast()));
        assertEquals("", text(feedback, R.id.et_info));
        assertEquals(List.of("希望增加夜间模式"), user.get("feedback"));
        // Feedback from settings goes through setMsg with type "1" and is appended to the user's
        // feedback list.
        assertEquals("1", host.api.lastCall("setMsg").get("type"));

        // The feedbackIntent extra marks the screen as opened from registration, which sends
        // through ReqMsg instead of setMsg.
        Intent intent = new Intent(app, FeedbackActivity.class).putExtra("feedbackIntent", "feedbackIntent");
        FeedbackActivity fromRegist = host.launch(FeedbackActivity.class, intent);
        type(fromRegist, R.id.et_info, "收不到验证码");
        click(fromRegist, R.id.btn_submit);
        host.waitForCall("ReqMsg");
        // ReqMsg records the request as username, a colon, then the text; setMsg staying at one
        // shows the second submit did not use it.
        assertEquals(List.of(me + ":收不到验证码"), host.api.requests);
        assertEquals("", text(fromRegist, R.id.et_info));
        assertEquals(1, host.api.count("setMsg"));
    }

    @Test
    public void theFeedbackCodeOpensTheConsoleWhichStoresTheHostsAndRestarts() throws Exception {
        logIn(false);
        FeedbackActivity feedback = host.launch(FeedbackActivity.class);
        type(feedback, R.id.et_info, "MANAGE_CODE_PLACEHOLDER");
        click(feedback, R.id.btn_submit);
        ManageActivity manage = (ManageActivity) host.follow(feedback);
        assertEquals("管理控制台", title(manage));

        click(manage, R.id.tv_meet_time_2);
        click(manage, R.id.tv_meet_time_1);
        // Selecting time option 1 clears option 2, so the time options act as a single choice.
        assertFalse(manage.findViewById(R.id.tv_meet_time_2).isSelected());
        click(manage, R.id.tv_meet_pay_1);
        // The console's choices name the real hosts: what it stores is read back and the stand-ins
        // are put back at once, before anything can be sent.
        manage.getWindow().getDecorView().findViewById(R.id.top_right_button).performClick();
        // AppConfig is read right after saving, before pointAtStandIns resets it, so the values
        // the console set can be asserted afterwards.
        String baseUrl = AppConfig.BASE_URL;
        String iceHost = AppConfig.MPC_DOMAIN;
        AccountStore stored = new AccountStore(app);
        String urlHostPref = stored.prefs.getString(me + ":url_host", "");
        String iceHostPref = stored.prefs.getString(me + ":ice_host", "");
        // Removing the saved host keys keeps the console's choice from being applied again later
        // in this test.
        stored.prefs.edit().remove(me + ":url_host").remove(me + ":ice_host").commit();
        host.pointAtStandIns();

        assertEquals("http://mpc3.chatservice.example/", baseUrl);
        assertEquals("mpc3.chatservice.example", iceHost);
        assertEquals(baseUrl, urlHostPref);
        assertEquals(iceHost, iceHostPref);
        // Saving in the console logs the user out and restarts the app at SplashActivity.
        assertFalse(stored.isLoggedIn());
        Intent restart = shadowOf(manage).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void webScreenLoadsTheStandInPageAndItsBackButtonsWork() throws Exception {
        String url = AppConfig.BASE_URL + "web/help.html";
        Intent intent = new Intent(app, WebActivity.class).putExtra("url", url).putExtra("title", "帮助");
        WebActivity web = host.launch(WebActivity.class, intent);
        assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(fetch(url).contains("帮助"));
        // The page load as the WebView reports it: the loading dialog shows until the page is done.
        shadowOf(web.webView).getWebViewClient().onPageStarted(web.webView, url, null);
        assertTrue(web.loadingDialog.isShowing());
        shadowOf(web.webView).getWebViewClient().onPageFinished(web.webView, url);
        assertFalse(web.loadingDialog.isShowing());
        assertFalse(web.isFinishing());

        // With history available, back goes one page back in the WebView and keeps the screen
        // open; the title bar's left button always closes it.
        shadowOf(web.webView).setCanGoBack(true);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.getWindow().getDecorView().findViewById(R.id.top_left_button).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void videoScreenPlaysTheFileNamedByDataPathAndTapsPauseAndReplay() throws Exception {
        logIn(false);
        File file = videoFile();
        Intent intent = new Intent(app, VideoViewActivity.class).putExtra("dataPath", file.getPath());
        VideoViewActivity video = host.launch(VideoViewActivity.class, intent);
        VideoView view = video.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(view);
        assertEquals(file.getAbsolutePath(), shadow.getVideoPath());
        // The duration is set before the prepared callback, because the time label is built from
        // it when preparing finishes.
        shadow.setDuration(65000);
        shadow.getOnPreparedListener().onPrepared(null);
        AppHost.idle();
        assertTrue(view.isPlaying());
        assertEquals(View.GONE, video.findViewById(R.id.btn_play).getVisibility());
        // Before any progress the label reads the formatted 0 followed by a slash and the
        // formatted 65000 ms.
        assertEquals(DateUtils.formatDuration(0) + "/" + DateUtils.formatDuration(65000), text(video, R.id.tv_time));
        TimeZone zone = TimeZone.getDefault();
        try {
            // formatDuration depends on the default time zone, so it is pinned here and restored
            // in finally so later tests keep theirs; 3725000 ms is 1 h, 2 min and 5 s, which gives
            // "01:02:05".
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            assertEquals("01:02:05", DateUtils.formatDuration(3725000));
        } finally {
            TimeZone.setDefault(zone);
        }

        // Taps toggle playback: the first pauses and shows the play button, the second resumes.
        tap(view);
        assertFalse(view.isPlaying());
        assertEquals(View.VISIBLE, video.findViewById(R.id.btn_play).getVisibility());
        tap(view);
        assertTrue(view.isPlaying());

        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
        assertEquals(View.VISIBLE, video.findViewById(R.id.btn_play).getVisibility());
        // A tap after completion plays the same file again, so the video path is unchanged.
        tap(view);
        assertEquals(file.getAbsolutePath(), shadow.getVideoPath());
    }

    @Test
    public void loginScreenLogsInWithThePhoneAndPassword() throws Exception {
        // The user exists on the server but is not logged in locally, so the login screen has to
        // do the whole login.
        user = host.api.newUser("老张", 384);
        user.put("mob", "13900000005");
        user.put("pw", "secret5");
        me = (String) user.get("username");
        LoginActivity login = host.launch(LoginActivity.class);
        type(login, R.id.username, "13900000005");
        type(login, R.id.password, "secret5");
        click(login, R.id.login);
        host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(me, new AccountStore(app).getUsername());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(BeachActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A successful login also registers the user with the chat server, which happens
        // asynchronously after the next screen is queued.
        host.waitFor(() -> host.chat.registered().contains(me));
    }

    @Test
    public void logoffScreenDeletesTheAccountWithItsPassword() throws Exception {
        logIn(false);
        LogoffActivity logoff = host.launch(LogoffActivity.class);
        type(logoff, R.id.username, "13900000001");
        type(logoff, R.id.password, "secret1");
        click(logoff, R.id.login);
        host.waitFor(logoff::isFinishing);
        // The password is sent in the logoff call under accpw.
        assertEquals("secret1", host.api.lastCall("logoff").get("accpw"));
        assertFalse(host.api.users.containsKey(me));
        assertFalse(new AccountStore(app).isLoggedIn());
    }

    @Test
    public void surfaceVideoScreenPlaysItsFileAndClosesWhenDone() throws Exception {
        logIn(false);
        File file = videoFile();
        // MediaInfo(2000, 100) makes the clip 2000 ms long with a 100 ms prepare delay, so idling
        // 200 ms reaches STARTED and idling 2000 ms more reaches the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 100));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every player created, so the test can check that exactly one is made and read
        // its state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent intent = new Intent(app, VideoSurfaceActivity.class).putExtra("dataPath", file.getPath());
        VideoSurfaceActivity video = host.launch(VideoSurfaceActivity.class, intent);
        SurfaceView surface = video.findViewById(R.id.surfaceView);
        // Robolectric does not create the surface itself, so the holder callbacks are called by
        // hand to start playback.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        AppHost.idleFor(200);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertFalse(video.isFinishing());
        AppHost.idleFor(2000);
        assertTrue(video.isFinishing());
    }

    @Test
    public void surfaceVideoKeepsPlayingOnANewSurfaceIsReleasedAtTheEndAndClosesOnAMissingFile() throws Exception {
        logIn(false);
        File file = videoFile();
        // A 60-second clip cannot complete during the test, so any finish must come from
        // destroying the screen.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 100));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // With EMULATE, a call made in a state that does not allow it is handled as the
            // platform player would rather than ignored, so staying STARTED shows the second
            // surface does not disturb playback.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        ActivityController<VideoSurfaceActivity> controller = Robolectric.buildActivity(VideoSurfaceActivity.class,
                new Intent(app, VideoSurfaceActivity.class).putExtra("dataPath", file.getPath())).setup();
        SurfaceView surface = controller.get().findViewById(R.id.surfaceView);
        // Creating the surface twice simulates the screen showing again; the same first player
        // stays STARTED both times.
        for (int shown = 0; shown < 2; shown++) {
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceCreated(surface.getHolder());
            AppHost.idleFor(200);
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        }
        // Taking the activity through pause, stop and destroy releases the player, which
        // Robolectric reports as END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        VideoSurfaceActivity missing = host.launch(VideoSurfaceActivity.class,
                new Intent(app, VideoSurfaceActivity.class).putExtra("dataPath", "/no/such/clip.mp4"));
        // A dataPath naming no file closes the screen at once.
        assertTrue(missing.isFinishing());
    }
    // ---- rules, branches and error paths the jobs rest on ----

    @Test
    public void checkUpdateWithNoNewerVersionOnlySaysSo() throws Exception {
        logIn(false);
        SettingsActivity settings = settings();
        click(settings, R.id.update);
        host.waitFor(() -> "没有检查到更新版本".equals(toast()));
        // With no newer version only a toast appears and no UpdateService is started.
        assertNull(shadowOf(app).getAllStartedServices().stream()
                .filter(i -> UpdateService.class.getName().equals(i.getComponent().getClassName())).findFirst().orElse(null));
    }

    @Test
    public void aVipIsWarnedAgainBeforeLogoffAndCancellingKeepsTheAccount() throws Exception {
        logIn(true);
        SettingsActivity settings = settings();
        click(settings, R.id.logoutAccount);
        // The first confirm answers the general warning; a VIP then gets a second warning before
        // anything is sent.
        confirm();
        assertTrue(latestAlertMessage().startsWith("您是付费VIP用户，注销后VIP权限将被清除不能恢复。"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // Cancelling the VIP warning leaves the account alone: no logoff call, and the user still
        // exists on the server.
        assertEquals(0, host.api.count("logoff"));
        assertTrue(host.api.users.containsKey(me));

        click(settings, R.id.logoutAccount);
        confirm();
        confirm();
        host.waitForCall("logoff");
        assertFalse(host.api.users.containsKey(me));
        assertFalse(new AccountStore(app).isLoggedIn());
    }

    @Test
    public void accountSettingsChecksTheFormBeforeSending() {
        logIn(false);
        SettingsAccountActivity account = host.launch(SettingsAccountActivity.class);
        // A 10-digit number starting with 2 fails the phone check before the passwords are looked
        // at.
        type(account, R.id.username, "2390000000");
        click(account, R.id.ok);
        assertEquals("账号必须为正确手机号码", toast());
        type(account, R.id.username, "13900000003");
        // 1234 is four digits, below the five-digit minimum.
        type(account, R.id.password, "1234");
        click(account, R.id.ok);
        assertEquals("密码为5-12位数字", toast());
        type(account, R.id.password, "12345");
        type(account, R.id.password2, "12346");
        click(account, R.id.ok);
        assertEquals("两次密码输入不一致", toast());
        // All three refusals are local, so setAcc is never sent and the screen stays open.
        assertEquals(0, host.api.count("setAcc"));
        assertFalse(account.isFinishing());
    }

    @Test
    public void myServiceWithNothingOwnedShowsItsEmptyHints() throws Exception {
        logIn(false);
        AccountActivity account = host.launch(AccountActivity.class);
        // Waiting for getUserinfo, then for the gift grid to be hidden, makes sure every empty
        // result has been applied.
        host.waitForCall("getUserinfo");
        host.waitFor(() -> account.findViewById(R.id.gv_gift).getVisibility() == View.GONE);
        assertEquals(1, host.api.count("getUserGoods"));
        // With no goods the field stays null rather than becoming an empty list.
        assertNull(account.goods);
        assertEquals(View.VISIBLE, account.findViewById(R.id.nogood).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.tv_noaward).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.tv_nogift).getVisibility());
        assertEquals(0, ((ViewGroup) account.findViewById(R.id.tv_wordflow)).getChildCount());
    }

    @Test
    public void feedbackNeedsTextAndTheTestCodeOnlySendsAChat() throws Exception {
        logIn(false);
        connect();
        FeedbackActivity feedback = host.launch(FeedbackActivity.class);
        click(feedback, R.id.btn_submit);
        assertEquals("请填写您宝贵的意见", toast());
        // Feedback text made of this prefix and digits is treated as a chat target: a greeting
        // goes to it, and no feedback is sent through setMsg or ReqMsg.
        String target = "009" + "123456789012345";
        type(feedback, R.id.et_info, target);
        click(feedback, R.id.btn_submit);
        host.waitFor(() -> host.chat.sent.stream().anyMatch(s -> target.equals(s.to) && "你好".equals(s.message)));
        assertEquals(0, host.api.count("setMsg"));
        assertEquals(0, host.api.count("ReqMsg"));
    }

    @Test
    public void consoleAsksForAServerAndClearsTheCache() throws Exception {
        logIn(false);
        ManageActivity manage = host.launch(ManageActivity.class);
        // Saving with no server chosen only shows a toast; AppConfig keeps the test server and no
        // restart is started.
        manage.getWindow().getDecorView().findViewById(R.id.top_right_button).performClick();
        assertEquals("请选择服务器", toast());
        assertEquals(host.api.baseUrl(), AppConfig.BASE_URL);
        assertNull(shadowOf(manage).getNextStartedActivity());

        File cached = new File(MsApplication.getCachePath(), "images/cached.png");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // Pay option 2 clears the cache, removing files under the cache path such as this image.
        click(manage, R.id.tv_meet_pay_2);
        assertFalse(cached.exists());
        // The cache is cleared here as well, so leftovers from option 2 do not affect the next
        // step.
        MsApplication.getInstance().clearCache();
        click(manage, R.id.tv_meet_pay_1);
        // The chosen option's text turns white, which is how selection shows.
        assertEquals(Color.WHITE, ((TextView) manage.findViewById(R.id.tv_meet_pay_1)).getCurrentTextColor());
    }

    @Test
    public void webScreenLeavesOnThePaymentReturnPage() {
        String pay = host.api.baseUrl() + "pay/start.aspx";
        String done = host.api.baseUrl() + "shop/view.aspx";
        Intent intent = new Intent(app, WebActivity.class).putExtra("url", pay).putExtra("title", "充值中心");
        WebActivity web = host.launch(WebActivity.class, intent);
        // Completes the first page load so the loading state does not affect the later loads.
        shadowOf(web.webView).performSuccessfulPageLoadClientCallbacks();
        // The merchantUrl parameter names the return page; loading another page afterwards asks
        // whether to leave payment, while loading that return page closes the screen.
        web.webView.loadUrl(host.api.baseUrl() + "pay/go?merchantUrl=" + done + "?id=1");
        AppHost.idle();
        web.webView.loadUrl(host.api.baseUrl() + "other/view.aspx");
        AppHost.idle();
        assertEquals("是否退出支付？", latestAlertMessage());
        assertFalse(web.isFinishing());
        web.webView.loadUrl(done);
        AppHost.idle();
        assertTrue(web.isFinishing());
    }

    @Test
    public void loginScreenRefusesAWrongPasswordAndAnUnknownPhone() throws Exception {
        user = host.api.newUser("老张", 384);
        user.put("mob", "13900000005");
        user.put("pw", "secret5");
        LoginActivity login = host.launch(LoginActivity.class);
        // An empty username is refused locally before any request is made.
        click(login, R.id.login);
        assertEquals("用户名不能为空", toast());
        type(login, R.id.username, "13900000005");
        type(login, R.id.password, "wrong5");
        click(login, R.id.login);
        // A wrong password and an unknown phone each give their own message, and in neither case
        // is a next screen started or a login stored.
        host.waitFor(() -> app.getString(R.string.str_abnormal_account).equals(toast()));
        type(login, R.id.username, "13900000009");
        click(login, R.id.login);
        host.waitFor(() -> app.getString(R.string.str_not_login).equals(toast()));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(new AccountStore(app).isLoggedIn());
    }

    @Test
    public void logoffScreenRefusesAShortOrWrongPassword() throws Exception {
        logIn(false);
        LogoffActivity logoff = host.launch(LogoffActivity.class);
        // A password under five characters is refused locally with no logoff call; a wrong one of
        // valid length goes to the server and fails there.
        type(logoff, R.id.password, "1234");
        click(logoff, R.id.login);
        assertEquals("密码错误", toast());
        assertEquals(0, host.api.count("logoff"));
        type(logoff, R.id.password, "wrong1");
        click(logoff, R.id.login);
        host.waitFor(() -> app.getString(R.string.str_failed).equals(toast()));
        assertTrue(host.api.users.containsKey(me));
        assertTrue(new AccountStore(app).isLoggedIn());
        assertFalse(logoff.isFinishing());
    }

    @Test
    public void videoScreenWithAMissingFileLoadsNothing() {
        Intent intent = new Intent(app, VideoViewActivity.class).putExtra("dataPath", "/no/such/clip.mp4");
        VideoViewActivity video = host.launch(VideoViewActivity.class, intent);
        // A missing file is never handed to the VideoView, and the screen's filePath stays null.
        assertNull(shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoPath());
        assertNull(video.filePath);
    }
}
