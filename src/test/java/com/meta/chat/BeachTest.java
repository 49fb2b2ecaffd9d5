/*
 * Drives BeachActivity under Robolectric against the host's api and chat service, checking
 * dialogs, toasts, stored prefs, the api's recorded calls and the user record the api keeps. Each
 * test calls logIn, opens the beach with beach(), then taps views, pushes messages or sends
 * broadcasts. The helpers share the fields set by setUp and logIn, so logIn must run before
 * beach(), profile(), pushedBottle() or the share and chat checks. Animations, timers and
 * background replies are advanced by hand through AppHost.idle, AppHost.idleFor and host.waitFor
 * polling rather than waited out in real time. tearDown stops the host after every test.
 */
package com.meta.chat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.UpdateService;
import com.meta.chat.app.VoiceService;
import com.ralsanix.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.base.BottleReceiveDialog;
import app.config.AppConfig;
import app.login.ShareDialog;
import app.model.ChatMessage;
import app.model.ChatSession2;
import app.model.UserProfile;
import app.storage.AccountStore;
import app.storage.ImageLoader;
import app.util.AudioPlayer;
import app.util.DateUtils;
import signin.SigninDialog;
import stub.ApiStandIn;
import stub.AppHost;
import stub.BeachActions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen BeachActivity — fishing, answering and throwing bottles, sign-in, lottery, share, update. */
@RunWith(RobolectricTestRunner.class)
public class BeachTest {

    /**
     * Owns the api, the chat service and the launched activities; a new one is made in setUp and
     * stopped in tearDown.
     */
    private AppHost host;
    private Application app;
    /**
     * The logged-in user's record as the api holds it. Tests put keys such as balance, reward or
     * isvip into it before beach() to shape the server's replies, and read balance or shared back
     * to see what the app changed.
     */
    private Map<String, Object> user;
    /**
     * The peer who throws bottles and sends messages to the logged-in user.
     */
    private Map<String, Object> ta;
    /**
     * The logged-in username, which the chat service delivers to and which a caught bottle records
     * as its catcher.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        // A fresh host per test, so call counts and stored records start at zero.
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        // The reward popup plays raw/shake: Robolectric's MediaPlayer needs to be told the sound exists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A user the stand-in made, logged in as the app stores a login's reply, with its chat session; and a peer. */
    private void logIn() throws Exception {
        user = host.api.newUser("老李", 384);
        me = (String) user.get("username");
        ta = host.api.newUser("小红", 385);
        // The login is stored and the chat connected before waiting for the config call, so the
        // startup config has loaded before any test launches the beach.
        host.logIn(user);
        host.connect(me);
        host.waitForCall("config");
    }

    /** The user as the login reply gives it. */
    private UserProfile profile() {
        // render fills each {key} from the user map. After a test changes the map (isvip, for
        // instance), this rebuilds the profile the app would save from a new login.
        return new UserProfile(ApiStandIn.render("{'username':'{username}','name':'{name}','userid':'{userid}',"
                + "'balance':'{balance}','sex':'{sex}','hascard':'{card}','isvip':'{isvip}','prostate':'{prostate}'}", user));
    }

    /** The beach as the splash opens it for a logged-in user, once its coins have loaded. */
    private BeachActivity beach() throws Exception {
        // The getfee count is read before the launch, so the wait below is met only by this
        // launch's own call, even when an earlier beach() already made one.
        int fees = host.api.count("getfee");
        BeachActivity beach = host.launch(BeachActivity.class, new Intent(app, BeachActivity.class));
        host.waitFor(() -> host.api.count("getfee") > fees);
        // Draining the reply's work fills the coin label before the caller reads it.
        AppHost.idle();
        return beach;
    }

    private AccountStore prefs() {
        // A new AccountStore over the same application, so prefs written here are the ones the
        // activity reads on its next launch or tap.
        return new AccountStore(app);
    }

    /**
     * Taps the fishing icon and lets the rod and rope swing until the app asks for a bottle and its
     * reply arrives. Robolectric stops an endless view animation after one cycle, so the rope's
     * repeats are driven here.
     */
    private void fish(BeachActivity beach) throws Exception {
        // As in beach(), the count taken before the tap makes the wait below end only on this
        // cast's getBottle call.
        int casts = host.api.count("getBottle");
        beach.findViewById(R.id.view_icon_get).performClick();
        View rope = beach.findViewById(R.id.iv_fishing);
        // Each poll advances the clock one second and pushes the rope's animation to the current
        // time, so its repeat and end callbacks fire. The loop ends once a getBottle call beyond
        // the earlier count is recorded.
        host.waitFor(() -> {
            AppHost.idleFor(1000);
            Animation swing = rope.getAnimation();
            if (swing != null)
                swing.getTransformation(SystemClock.uptimeMillis(), new Transformation());
            return host.api.count("getBottle") > casts;
        });
        // The rope is hidden once the reply has been handled, so when this wait ends the caught
        // dialog or the empty-sea toast is in place.
        host.waitFor(() -> rope.getVisibility() == View.GONE);
    }

    /** Lets the throw animation run out. */
    private void settle() {
        // Five idle seconds. The tests check the drifting toast right after this, so the throw
        // animation must be over by then.
        for (int i = 0; i < 5; i++)
            AppHost.idleFor(1000);
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the latest message dialog, or null. */
    private String message() {
        // A missing latest dialog and a dialog without R.id.text both give null, so message() can
        // be asked after any tap.
        TextView text = dialog() == null ? null : dialog().findViewById(R.id.text);
        return text == null ? null : text.getText().toString();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String gold(BeachActivity beach) {
        return ((TextView) beach.findViewById(R.id.tv_gold)).getText().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }


    /** Casts and returns the caught bottle's dialog. */
    private ReplyBottleDialog catchBottle(BeachActivity beach) throws Exception {
        fish(beach);
        // fish() returns only after the rope is gone, so the latest dialog is the caught bottle's.
        assertTrue(dialog() instanceof ReplyBottleDialog);
        return (ReplyBottleDialog) dialog();
    }

    /** Opens the send dialog of a bottle type through the type picker. */
    private SendBottleDialog sendDialog(BeachActivity beach, int typeView) {
        // The send icon opens the type picker, and tapping a type makes SendBottleDialog the
        // latest dialog.
        beach.findViewById(R.id.view_icon_send).performClick();
        dialog().findViewById(typeView).performClick();
        assertTrue(dialog() instanceof SendBottleDialog && dialog().isShowing());
        return (SendBottleDialog) dialog();
    }

    private void send(SendBottleDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.et_uname)).setText(text);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    /** The messages of the conversation with a user, oldest first. */
    private String chats(String username) {
        StringBuilder sb = new StringBuilder();
        // getChats returns up to 20 messages before Long.MAX_VALUE, newest first, so the loop runs
        // backwards to print oldest first. A received question and our answer read as
        // 0:question;1:answer;.
        List<ChatMessage> list = MsApplication.getInstance().getConfig().getChats(username, Long.MAX_VALUE, 20);
        for (int i = list.size() - 1; i >= 0; i--)
            sb.append(list.get(i).getFlag()).append(':').append(list.get(i).getMessage()).append(';');
        return sb.toString();
    }

    /** A bottle from the peer as the chat service pushes it (msgtype 2). */
    private String pushedBottle(String text) {
        // sendtime is now, in yyyy/MM/dd HH:mm:ss. The options give bottle id B77 as type 0 text
        // with no coins; the voice test swaps utype for audio and adds keyid.
        return "{'msgtype':'2','msg':'" + text + "','taname':'" + ta.get("username") + "','name':'小红','sex':'385',"
                + "'sendtime':'" + DateUtils.normalizeTimeString(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss") + "',"
                + "'options':{'id':'B77','bottleid':'B77','bottletype':'0','args':'0','gold':'0','utype':'text',"
                + "'pay':'0','room':'0','top':'0','meet':'0'},'tag':{'type':'0','msg':''}}";
    }

    private void openLottery(BeachActivity beach) throws Exception {
        beach.findViewById(R.id.iv_prize).performClick();
        // The lottery is ready once all nine prize slots exist; idling then drains the rest of the
        // reply's work.
        host.waitFor(() -> beach.prizeDialog.prizeSlots.size() == 9);
        AppHost.idle();
    }

    /** Touches the lottery's centre cell, as the user starts a draw. */
    private void spin(BeachActivity beach) {
        // Slot 4 is the middle of the nine. Only an ACTION_UP at its centre is dispatched, the
        // release of a tap.
        Rect centre = beach.prizeDialog.prizeSlots.get(4).getRect();
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, centre.centerX(), centre.centerY(), 0);
        beach.prizeDialog.lotteryView.dispatchTouchEvent(up);
    }

    private void waitForToast(String text) throws InterruptedException {
        // Polls in 100 ms idle steps, because the result toast comes some time after the GetPrize
        // reply.
        host.waitFor(() -> {
            AppHost.idleFor(100);
            return text.equals(toast());
        });
    }

    /** The screen the beach or one of its dialogs asked for last. */
    private String started(BeachActivity beach) {
        // Starts made from the activity are recorded on its shadow, and starts made through the
        // application context on the app's shadow, so both are checked in that order.
        Intent intent = shadowOf(beach).getNextStartedActivity();
        if (intent == null)
            intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void back(BeachActivity beach) {
        // Calls onKeyDown directly, so the activity's own back handling runs without going through
        // the window.
        beach.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private int musicIcon(BeachActivity beach) {
        ImageView icon = beach.findViewById(R.id.iv_music);
        // The resource id the drawable was created from tells which music icon is showing.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * The update's host setup. UpdateService.UPDATE_DIR is fixed once per JVM from the external
     * storage dir of whichever test first loaded the class, while Robolectric gives each test a new
     * one and FileProvider keeps its roots statically: the external dir is pointed back at
     * UPDATE_DIR's and FileProvider's roots are dropped, before anything else runs, then the dir gets
     * free space.
     */
    private void updateHost() throws Exception {
        String dir = UpdateService.UPDATE_DIR;
        // The storage root is the part of UPDATE_DIR before //meta//ta//update, so the external
        // dir is set back to the one UpdateService fixed.
        File external = new File(dir.substring(0, dir.indexOf("//meta//ta//update")));
        external.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(external.getPath()));
        // sCache is cleared so FileProvider rebuilds its roots from the current storage dir rather
        // than a previous test's.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Registers free space on the storage root so the download has room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Deletes files a previous test left, such as a finished apk or a $TEMP part. The resume
        // test writes its part only after this has run.
        File[] old = new File(dir).listFiles();
        if (old != null)
            for (File f : old)
                f.delete();
    }

    /**
     * Confirms the update dialog (installs already allowed, or allowed on the settings screen it
     * opens) and runs the download service it starts.
     */
    private void download(BeachActivity beach, boolean allowed) throws Exception {
        // Whether the app may install packages decides whether confirming the update first opens
        // the settings screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
        assertTrue(message().startsWith("发现新版本！"));
        dialog().findViewById(R.id.dialog_btn_left).performClick();
        if (!allowed) {
            // The settings screen is expected to be opened for a result with request code 10086.
            // Returning RESULT_OK reports the permission granted, after which the app starts the
            // download.
            ShadowActivity.IntentForResult settings = shadowOf(beach).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
            assertEquals(10086, settings.requestCode);
            shadowOf(beach).receiveResult(settings.intent, Activity.RESULT_OK, null);
        }
        // Other services may have been started before the update one, so started intents are
        // drained until UpdateService's turns up.
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !UpdateService.class.getName().equals(start.getComponent().getClassName()))
            start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        // Robolectric only records the start request, so the service is built and started here
        // from that same intent.
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
        // Waits for the downloader to end either way, then for the service to stop itself, so the
        // file checks that follow see the final state.
        host.waitFor(() -> service.downloader != null && (service.downloader.isCompleted() || service.downloader.isFailed()));
        host.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Whether the app asked the system to install the downloaded package. */
    private boolean installOffered() {
        // Drains every started activity. An ACTION_VIEW with the Android package MIME type is the
        // install request.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction()) && "application/vnd.android.package-archive".equals(i.getType()))
                return true;
        }
        return false;
    }

    // ---- the jobs ----

    @Test
    public void fishingCatchesAnotherUsersBottleWithItsSenderTypeAndContent() throws Exception {
        logIn();
        // The bottle is thrown before the beach opens, so the first cast finds it. The catch also
        // records me as the bottle's catcher.
        Map<String, Object> bottle = BeachActions.throwBottle(ta, "今天有点烦", 1, 2, 0);
        BeachActivity beach = beach();
        ReplyBottleDialog caught = catchBottle(beach);
        // The cast's getBottle call is expected to carry tv 1.
        assertEquals("1", host.api.lastCall("getBottle").get("tv"));
        assertEquals("小红", text(caught, R.id.taname));
        assertEquals(app.getString(R.string.send_worry), text(caught, R.id.tv_args));
        assertEquals("今天有点烦", text(caught, R.id.chatcontent));
        assertEquals(me, bottle.get("catcher"));
    }

    @Test
    public void fishingAnEmptySeaShowsTheNothingCaughtToast() throws Exception {
        logIn();
        BeachActivity beach = beach();
        fish(beach);
        // With nothing in the sea, the reply gives this toast and no receive dialog.
        assertEquals("什么都没捞到，再捞一次吧！", toast());
        assertFalse(dialog() instanceof BottleReceiveDialog);
    }

    @Test
    public void aGoldRewardShowsTheCoinPopupAndChangesTheBalance() throws Exception {
        logIn();
        // A reward in the user record makes the next getBottle reply carry 30 coins; the balance
        // starts at 100.
        user.put("reward", 30);
        BeachActivity beach = beach();
        assertEquals("100", gold(beach));
        fish(beach);
        assertTrue(BeachActivity.getRewardPopup(beach).isShowing());
        View popup = BeachActivity.getRewardPopup(beach).getContentView();
        assertEquals("30", ((TextView) popup.findViewById(R.id.tv_money)).getText().toString());
        // 100 + 30 = 130, both on screen and in the api's record. The popup's button closes it.
        assertEquals("130", gold(beach));
        assertEquals(130, user.get("balance"));
        popup.findViewById(R.id.btn_ikow).performClick();
        assertFalse(BeachActivity.getRewardPopup(beach).isShowing());
    }

    @Test
    public void pastTheDailyCapANonVipUserGetsTheSharePrompt() throws Exception {
        logIn();
        // Six casts already stored puts a non-VIP user at the cap. The tap shows the share prompt
        // instead of casting, the rope view stays hidden and the count stays 6.
        prefs().putInt2("fishingCount", 6);
        BeachActivity beach = beach();
        beach.findViewById(R.id.view_icon_get).performClick();
        assertTrue(message().startsWith("分享后获得更多捕捞机会"));
        assertEquals(View.GONE, beach.findViewById(R.id.bottle_getting).getVisibility());
        assertEquals(6, prefs().getInt("fishingCount", 0));
    }

    @Test
    public void answeringAQuestionBottleSendsTheAnswerToItsThrower() throws Exception {
        logIn();
        // A question bottle worth 10 coins, shown as the reward line.
        Map<String, Object> bottle = BeachActions.throwBottle(ta, "你最喜欢什么季节？", 3, 0, 10);
        BeachActivity beach = beach();
        ReplyBottleDialog caught = catchBottle(beach);
        assertEquals("赏金币10个", text(caught, R.id.tv_args));
        caught.inputEdit.setText("秋天");
        caught.okButton.performClick();
        host.waitForCall("setBottle");
        assertEquals(String.valueOf(bottle.get("id")), host.api.lastCall("setBottle").get("id"));
        assertEquals("秋天", BeachActions.answers(bottle).get(0).get("msg"));
        assertEquals(me, BeachActions.answers(bottle).get(0).get("username"));
        // The conversation holds the question as received (flag 0), then the answer as sent (flag
        // 1).
        assertEquals("0:你最喜欢什么季节？;1:秋天;", chats((String) ta.get("username")));
        settle();
        assertEquals("瓶子已漂向远方", toast());
    }

    @Test
    public void answeringAPlainBottleOpensTheChatWithItsSender() throws Exception {
        logIn();
        Map<String, Object> bottle = BeachActions.throwBottle(ta, "有人吗", 0, 0, 0);
        BeachActivity beach = beach();
        // Accepting a plain bottle opens ChatActivity straight away. setBottle then carries only
        // the bottle id and no msg, and the bottle is marked opened.
        catchBottle(beach).okButton.performClick();
        Intent chat = shadowOf(beach).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("小红", chat.getStringExtra("name"));
        assertEquals(ta.get("username"), chat.getStringExtra("user"));
        host.waitForCall("setBottle");
        assertEquals(String.valueOf(bottle.get("id")), host.api.lastCall("setBottle").get("id"));
        assertNull(host.api.lastCall("setBottle").get("msg"));
        assertEquals(true, bottle.get("opened"));
        assertEquals("0:有人吗;", chats((String) ta.get("username")));
    }

    @Test
    public void throwingACaughtBottleBackSendsNothing() throws Exception {
        logIn();
        BeachActions.throwBottle(ta, "有人吗", 0, 0, 0);
        BeachActivity beach = beach();
        ReplyBottleDialog caught = catchBottle(beach);
        // Throwing back closes the dialog and makes no setBottle call and starts no screen; only
        // the drifting toast follows.
        caught.cancelButton.performClick();
        assertFalse(caught.isShowing());
        settle();
        assertEquals("瓶子已漂向远方", toast());
        assertEquals(0, host.api.count("setBottle"));
        assertNull(shadowOf(beach).getNextStartedActivity());
    }

    @Test
    public void throwingAQuestionBottleWithCoinsDeductsThem() throws Exception {
        logIn();
        BeachActivity beach = beach();
        SendBottleDialog send = sendDialog(beach, R.id.send_tiwen);
        // The question dialog starts at 10 coins, and one plus step makes 20. The bottle is sent
        // as type 3 with gold 20, and 100 − 20 = 80 on screen and in the record.
        assertEquals("10", text(send, R.id.tv_number));
        send.findViewById(R.id.tv_plus).performClick();
        send(send, "谁能告诉我答案");
        host.waitForCall("sendBottle");
        Map<String, String> call = host.api.lastCall("sendBottle");
        assertEquals("3", call.get("type"));
        assertEquals("20", call.get("gold"));
        assertEquals("80", gold(beach));
        assertEquals(80, user.get("balance"));
        Map<String, Object> thrown = BeachActions.bottles(user).get(0);
        assertEquals("谁能告诉我答案", thrown.get("msg"));
        ChatSession2 asked = MsApplication.getInstance().getConfig().getSessions().get(0);
        // The question becomes a chat session named B followed by the bottle's id.
        assertEquals("B" + thrown.get("id"), asked.getUsername());
        settle();
        assertEquals("瓶子已漂向远方", toast());
    }

    @Test
    public void throwingAPresetBottleSendsTheChosenWords() throws Exception {
        logIn();
        // config:sendsty 3 makes the plain send dialog offer preset words fetched by
        // GetBottleWords.
        prefs().putString2("config:sendsty", "3");
        BeachActivity beach = beach();
        SendBottleDialog send = sendDialog(beach, R.id.send_putong);
        host.waitForCall("GetBottleWords");
        ListView words = send.findViewById(R.id.msgList);
        // Four words come back and the first is prefilled. Tapping the row at position 2 replaces
        // the text with that word, and the word is what sendBottle carries.
        assertEquals(4, words.getAdapter().getCount());
        assertEquals("你好，很高兴认识你", ((EditText) send.findViewById(R.id.et_uname)).getText().toString());
        words.performItemClick(words.getChildAt(2), 2, 2);
        send.findViewById(R.id.btn_ok).performClick();
        host.waitForCall("sendBottle");
        assertEquals("有人陪我看星星吗", host.api.lastCall("sendBottle").get("msg"));
        assertEquals("0", host.api.lastCall("sendBottle").get("type"));
        // A plain bottle costs nothing, so the balance stays 100. The B-plus-id chat holds only
        // our own message.
        assertEquals("100", gold(beach));
        String id = "B" + BeachActions.bottles(user).get(0).get("id");
        assertEquals("1:有人陪我看星星吗;", chats(id));
    }

    @Test
    public void aLongPresetListHighlightsTheWordsTappedAfterScrolling() throws Exception {
        logIn();
        prefs().putString2("config:sendsty", "3");
        // Eight one-character words, enough for the list to need scrolling.
        host.api.register("GetBottleWords", call -> "一;二;三;四;五;六;七;八");
        BeachActivity beach = beach();
        SendBottleDialog send = sendDialog(beach, R.id.send_putong);
        host.waitForCall("GetBottleWords");
        ListView words = send.findViewById(R.id.msgList);
        assertEquals("一", ((EditText) send.findViewById(R.id.et_uname)).getText().toString());
        // After scrolling to position 5, the child index of position 6 is 6 minus the first
        // visible position. Tapping it fills the field with the seventh word, and that same row
        // takes the 0xffeeeeee highlight.
        words.setSelection(5);
        AppHost.idle();
        View tapped = words.getChildAt(6 - words.getFirstVisiblePosition());
        words.performItemClick(tapped, 6, 6);
        assertEquals("七", ((EditText) send.findViewById(R.id.et_uname)).getText().toString());
        assertEquals(0xffeeeeee, ((ColorDrawable) tapped.getBackground()).getColor());
    }

    @Test
    public void aVoiceBottleClosedBeforeItsVoiceArrivesPlaysNothing() throws Exception {
        logIn();
        // The voice download for keyid bvoice returns these bytes.
        host.api.files.put("bvoice", "AMR-sound".getBytes(StandardCharsets.UTF_8));
        BeachActivity beach = beach();
        ViewGroup sea = beach.findViewById(R.id.bottle_Group);
        // deliver returns true once the push has been handed to me.
        assertTrue(host.chat.deliver(me, pushedBottle("").replace("'utype':'text'", "'utype':'audio','keyid':'bvoice'")));
        host.waitFor(() -> sea.findViewWithTag(ta.get("username")) != null);
        sea.findViewWithTag(ta.get("username")).performClick();
        ReplyBottleDialog caught = (ReplyBottleDialog) dialog();
        // Tapping the voice starts loading. Closing the dialog before it finishes must leave the
        // player with no data source once loading has ended.
        caught.findViewById(R.id.rec_audio).performClick();
        assertTrue(caught.viewHolder.loading);
        AudioPlayer player = ReflectionHelpers.getField(caught, "player");
        caught.cancelButton.performClick();
        host.waitFor(() -> !caught.viewHolder.loading);
        assertNull(shadowOf(player.player).getDataSource());
    }

    @Test
    public void tooFewCoinsForAQuestionBottleOpensRecharge() throws Exception {
        logIn();
        // Five coins are fewer than the question bottle's starting 10. The server refuses, so the
        // toast shows, PayActivity opens, the balance stays 5 and no bottle is stored.
        user.put("balance", 5);
        BeachActivity beach = beach();
        send(sendDialog(beach, R.id.send_tiwen), "谁能告诉我答案");
        host.waitForCall("sendBottle");
        assertEquals("金币不足", toast());
        assertEquals(PayActivity.class.getName(), started(beach));
        assertEquals("5", gold(beach));
        assertTrue(BeachActions.bottles(user).isEmpty());
    }

    @Test
    public void theSameTextTwiceWithin30SecondsIsSentOnce() throws Exception {
        logIn();
        BeachActivity beach = beach();
        // The first 你好 goes out. After only five idle seconds the same text again is dropped,
        // while different text is still sent, so exactly two bottles are stored, in that order.
        send(sendDialog(beach, R.id.send_putong), "你好");
        host.waitForCall("sendBottle");
        settle();
        send(sendDialog(beach, R.id.send_putong), "你好");
        send(sendDialog(beach, R.id.send_putong), "你好呀");
        host.waitFor(() -> BeachActions.bottles(user).size() == 2);
        assertEquals("你好", BeachActions.bottles(user).get(0).get("msg"));
        assertEquals("你好呀", BeachActions.bottles(user).get(1).get("msg"));
    }

    @Test
    public void aBottlePushedByTheChatServiceShowsOnTheBeachAndOpensWhenTapped() throws Exception {
        logIn();
        BeachActivity beach = beach();
        ViewGroup sea = beach.findViewById(R.id.bottle_Group);
        // The sea gains one child tagged with the sender's username, and the message line names
        // the sender.
        int before = sea.getChildCount();
        assertTrue(host.chat.deliver(me, pushedBottle("漂来的瓶子")));
        host.waitFor(() -> sea.getChildCount() > before);
        View bottle = sea.findViewWithTag(ta.get("username"));
        assertEquals("收到“小红”的瓶子", ((TextView) beach.findViewById(R.id.msgView)).getText().toString());
        bottle.performClick();
        assertTrue(dialog() instanceof ReplyBottleDialog);
        assertEquals("小红", text(dialog(), R.id.taname));
        assertEquals("漂来的瓶子", text(dialog(), R.id.chatcontent));
        // Opening the bottle removes it from the sea and from the stored bottles.
        assertNull(sea.findViewWithTag(ta.get("username")));
        assertTrue(MsApplication.getInstance().getConfig().getBottles(Long.MAX_VALUE, 10).isEmpty());
    }

    @Test
    public void dailySignInMarksTodayAndTheDotGoes() throws Exception {
        logIn();
        BeachActivity beach = beach();
        // The dot shows while today is not signed. Signing stores today as yyMMdd under signin,
        // and a newly opened beach keeps the dot hidden.
        View dot = beach.findViewById(R.id.tv_signin_new);
        assertEquals(View.VISIBLE, dot.getVisibility());
        beach.findViewById(R.id.iv_signin).performClick();
        assertTrue(dialog() instanceof SigninDialog);
        assertEquals("已连续签到1天", text(dialog(), R.id.tv_signin_days));
        assertEquals(View.INVISIBLE, dot.getVisibility());
        assertEquals(DateUtils.normalizeTimeString(System.currentTimeMillis(), "yyMMdd"), prefs().getString("signin", ""));
        dialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(View.INVISIBLE, beach().findViewById(R.id.tv_signin_new).getVisibility());
    }

    @Test
    public void aLotterySpinStopsOnTheWonPrizeAndChangesCoins() throws Exception {
        logIn();
        // The last prize's picture is already in memory, so it arrives before the others.
        ImageLoader.putInMemory(ImageLoader.getInstance(app), AppConfig.IMG_URL + "?key=prize8&imgsize=0&a=" + AppConfig.appId,
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        BeachActivity beach = beach();
        openLottery(beach);
        assertTrue(beach.prizeDialog.isShowing());
        // Although slot 8's picture arrives first, slots 0 and 8 must still carry their own prize
        // names.
        assertEquals("20金币", beach.prizeDialog.prizeSlots.get(0).getName());
        assertEquals("巧克力", beach.prizeDialog.prizeSlots.get(8).getName());
        spin(beach);
        host.waitForCall("GetPrize");
        waitForToast("抽中了 20金币");
        // 110 rather than 120: the draw itself took 10 of the 100 coins before the 20 won were
        // added.
        assertEquals("110", gold(beach));
        assertEquals(110, user.get("balance"));
    }

    @Test
    public void aSharedTrackPlaysInTheBackgroundAgainAfterItsServiceWasGone() {
        // VoiceService.mediaPlayer is static, so it is checked after each start. This shows a
        // second service built from the same intent plays again after the first was destroyed.
        Intent play = new Intent(app, VoiceService.class).putExtra("url", host.api.baseUrl() + "book.mp3")
                .putExtra("tit", "小王子").putExtra("MSG", 1);
        ServiceController<VoiceService> voice = Robolectric.buildService(VoiceService.class, play).create().startCommand(0, 1);
        AppHost.idle();
        assertTrue(VoiceService.mediaPlayer.isPlaying());
        voice.destroy();
        Robolectric.buildService(VoiceService.class, play).create().startCommand(0, 1);
        AppHost.idle();
        assertTrue(VoiceService.mediaPlayer.isPlaying());
    }

    @Test
    public void aLotteryDrawWithTooFewCoinsOffersRecharge() throws Exception {
        logIn();
        // A five-coin balance can't pay for the draw. The prompt's left button opens PayActivity
        // and the balance is left at 5.
        user.put("balance", 5);
        BeachActivity beach = beach();
        openLottery(beach);
        spin(beach);
        host.waitForCall("GetPrize");
        assertEquals("金币不足，去充值？", message());
        dialog().findViewById(R.id.dialog_btn_left).performClick();
        assertEquals(PayActivity.class.getName(), started(beach));
        assertEquals("5", gold(beach));
    }

    @Test
    public void shareShowsTheServersShareInfoAndWeChatIsNotInstalled() throws Exception {
        logIn();
        // At the cast cap the prompt's left button opens ShareDialog with the info GetShare
        // returned.
        prefs().putInt2("fishingCount", 6);
        BeachActivity beach = beach();
        host.waitForCall("GetShare");
        beach.findViewById(R.id.view_icon_get).performClick();
        dialog().findViewById(R.id.dialog_btn_left).performClick();
        assertTrue(dialog() instanceof ShareDialog);
        ShareDialog share = (ShareDialog) dialog();
        assertEquals("漂流瓶", share.shareJson.getString("title"));
        assertTrue(share.shareJson.getString("linkurl").endsWith("web/share.html"));
        // Tapping WeChat closes the dialog. No Shared call follows even after a second, and the
        // cast count is untouched.
        share.findViewById(R.id.iv_weixin).performClick();
        assertFalse(share.isShowing());
        AppHost.idleFor(1000);
        assertEquals(0, host.api.count("Shared"));
        assertEquals(6, prefs().getInt("fishingCount", 0));
    }

    @Test
    public void theMusicSettingIsKeptAndBackTwiceExits() throws Exception {
        logIn();
        BeachActivity beach = beach();
        // The icon starts as yyk. A tap switches it to yyg and stores bg_music 1, which a newly
        // launched beach reads back.
        assertEquals(R.drawable.yyk, musicIcon(beach));
        beach.findViewById(R.id.iv_music).performClick();
        assertEquals(R.drawable.yyg, musicIcon(beach));
        assertEquals(1, prefs().getInt("bg_music", 0));
        BeachActivity again = beach();
        assertEquals(R.drawable.yyg, musicIcon(again));

        // The first back only shows the toast. The second finishes the activity and stores first
        // as 1.
        back(again);
        assertEquals("再按一次退出程序", toast());
        assertFalse(again.isFinishing());
        back(again);
        assertTrue(again.isFinishing());
        assertEquals(1, prefs().getInt("first", 0));
    }

    @Test
    public void aNewerVersionIsDownloadedCheckedAndOfferedForInstall() throws Exception {
        byte[] apk = "the new version".getBytes(StandardCharsets.UTF_8);
        updateHost();
        host.api.files.put(BeachActions.UPDATE_KEY, apk);
        logIn();
        BeachActivity beach = beach();
        host.waitForCall("getApp");
        download(beach, true);
        // The finished download is saved as UPDATE_2.apk, with the same length as the bytes
        // served.
        File saved = new File(UpdateService.UPDATE_DIR, "UPDATE_2.apk");
        assertTrue(saved.exists());
        assertEquals(apk.length, saved.length());
        assertTrue(installOffered());
    }

    @Test
    public void aDownloadResumedFromAPartOfTheFileThatTheServerSendsWholeIsSavedOnce() throws Exception {
        byte[] apk = "the new version".getBytes(StandardCharsets.UTF_8);
        updateHost();
        host.api.files.put(BeachActions.UPDATE_KEY, apk);
        new File(UpdateService.UPDATE_DIR).mkdirs();
        // A $TEMP part holding the first 7 bytes is left as if an earlier download had stopped.
        // The server sends the whole file anyway, so the saved apk must be 15 bytes long, not 7 +
        // 15 = 22.
        Files.write(new File(UpdateService.UPDATE_DIR, "UPDATE_2.apk$TEMP").toPath(), Arrays.copyOf(apk, 7));
        logIn();
        BeachActivity beach = beach();
        host.waitForCall("getApp");
        download(beach, true);
        assertEquals(apk.length, new File(UpdateService.UPDATE_DIR, "UPDATE_2.apk").length());
        assertTrue(installOffered());
    }

    // ---- the rules those jobs rest on ----

    @Test
    public void theCastCapCountsCastsLetsVipsPassAndASharedPageRaisesIt() throws Exception {
        logIn();
        // Five stored casts plus this one makes 6, the cap. At the cap the empty-sea toast
        // suggests throwing a bottle instead.
        prefs().putInt2("fishingCount", 5);
        BeachActivity beach = beach();
        fish(beach);
        assertEquals(6, prefs().getInt("fishingCount", 0));
        assertEquals("什么都没捞到，去扔一个瓶子去吧！", toast());
        beach.findViewById(R.id.view_icon_get).performClick();
        assertTrue(message().startsWith("分享后获得更多捕捞机会"));
        // This time the prompt's right button is taken, and the share's outcome comes back only
        // through the broadcast below.
        dialog().findViewById(R.id.dialog_btn_right).performClick();

        // WeChat reports a share back through the broadcast WXEntryActivity sends.
        app.sendBroadcast(new Intent("com.meta.chat.action.wx_share"));
        // The reported share makes a Shared call and sets shared in the record. GetShare is asked
        // again with index 1, the cast count is reset to 0 and shareCount becomes 2.
        host.waitForCall("Shared");
        assertEquals("1", host.api.lastCall("GetShare").get("index"));
        assertEquals(1, user.get("shared"));
        assertEquals(0, prefs().getInt("fishingCount", -1));
        assertEquals(2, prefs().getInt("shareCount", 0));
        // After a share, 10 casts is still below the cap, so the cast goes through and counts 11.
        prefs().putInt2("fishingCount", 10);
        fish(beach);
        assertEquals(11, prefs().getInt("fishingCount", 0));

        // A VIP profile, saved as a login would save it, still casts at 100 and counts 101.
        user.put("isvip", "true");
        prefs().saveUser(profile());
        prefs().putInt2("fishingCount", 100);
        fish(beach);
        assertEquals(101, prefs().getInt("fishingCount", 0));
    }

    @Test
    public void aMessageTipOpensTheSendersChatAndHidesAfter30Seconds() throws Exception {
        logIn();
        BeachActivity beach = beach();
        // A private message shows the tip naming the sender, and the tip hides itself after 30
        // idle seconds.
        View tip = beach.findViewById(R.id.msgTip);
        TextView text = beach.findViewById(R.id.msgView);
        assertTrue(host.chat.sendTo(me, (String) ta.get("username"), "在吗"));
        host.waitFor(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("小红发了私信", text.getText().toString());
        AppHost.idleFor(30000);
        assertEquals(View.GONE, tip.getVisibility());

        // A second message's tip, when tapped, hides at once and opens that sender's chat.
        assertTrue(host.chat.sendTo(me, (String) ta.get("username"), "晚上好"));
        host.waitFor(() -> tip.getVisibility() == View.VISIBLE);
        text.performClick();
        assertEquals(View.GONE, tip.getVisibility());
        Intent chat = shadowOf(beach).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ta.get("username"), chat.getStringExtra("user"));
        assertEquals("小红", chat.getStringExtra("name"));
    }

    @Test
    public void anEmptyReplyOrBottleIsRefused() throws Exception {
        logIn();
        BeachActions.throwBottle(ta, "你最喜欢什么季节？", 3, 0, 10);
        BeachActivity beach = beach();
        ReplyBottleDialog caught = catchBottle(beach);
        // An empty reply is refused with a toast and the dialog stays open.
        caught.okButton.performClick();
        assertEquals("回复是空的，说点什么吧", toast());
        assertTrue(caught.isShowing());
        caught.cancelButton.performClick();
        settle();

        SendBottleDialog send = sendDialog(beach, R.id.send_putong);
        // Text of only spaces counts as empty too. Neither refusal sends a sendBottle or setBottle
        // call.
        send(send, "   ");
        assertEquals("瓶子是空的，说点什么吧", toast());
        assertTrue(send.isShowing());
        assertEquals(0, host.api.count("sendBottle"));
        assertEquals(0, host.api.count("setBottle"));
    }

    @Test
    public void aPushedBottleLeftUnopenedIsOnTheBeachNextTime() throws Exception {
        logIn();
        BeachActivity beach = beach();
        // A pushed bottle left unopened on the first beach is shown again on a new one; once
        // opened there, a third beach has none.
        assertTrue(host.chat.deliver(me, pushedBottle("还没打开")));
        host.waitFor(() -> ((ViewGroup) beach.findViewById(R.id.bottle_Group)).findViewWithTag(ta.get("username")) != null);
        BeachActivity again = beach();
        View bottle = ((ViewGroup) again.findViewById(R.id.bottle_Group)).findViewWithTag(ta.get("username"));
        assertNotNull(bottle);
        bottle.performClick();
        assertEquals("还没打开", text(dialog(), R.id.chatcontent));
        assertNull(((ViewGroup) beach().findViewById(R.id.bottle_Group)).findViewWithTag(ta.get("username")));
    }

    @Test
    public void signInCountsADailyStreakAndStartsOverAfterAGap() throws Exception {
        logIn();
        long day = 24 * 3600 * 1000L;
        // A last sign-in dated yesterday with 3 days stored makes today day 4. Signing again the
        // same day keeps 4.
        prefs().putString2("signin", DateUtils.normalizeTimeString(System.currentTimeMillis() - day, "yyMMdd"));
        prefs().putInt2("signin_days", 3);
        BeachActivity beach = beach();
        assertEquals(View.VISIBLE, beach.findViewById(R.id.tv_signin_new).getVisibility());
        beach.findViewById(R.id.iv_signin).performClick();
        assertEquals("已连续签到4天", text(dialog(), R.id.tv_signin_days));
        dialog().findViewById(R.id.btn_ok).performClick();
        beach.findViewById(R.id.iv_signin).performClick();
        assertEquals("已连续签到4天", text(dialog(), R.id.tv_signin_days));
        dialog().findViewById(R.id.btn_ok).performClick();

        // With the last sign-in two days back the streak breaks and starts again at 1.
        prefs().putString2("signin", DateUtils.normalizeTimeString(System.currentTimeMillis() - 2 * day, "yyMMdd"));
        beach.findViewById(R.id.iv_signin).performClick();
        assertEquals("已连续签到1天", text(dialog(), R.id.tv_signin_days));
    }

    @Test
    public void noUpdateWithoutANewerVersionAndACorruptDownloadIsDropped() throws Exception {
        updateHost();
        logIn();
        // Counting the shown dialogs first shows that no update dialog appears while no update
        // file is served.
        int dialogs = ShadowDialog.getShownDialogs().size();
        beach();
        host.waitForCall("getApp");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        host.api.files.put(BeachActions.UPDATE_KEY, "the new version".getBytes(StandardCharsets.UTF_8));
        BeachActivity beach = beach();
        // Once the update is served, the second launch's getApp offers it.
        host.waitFor(() -> host.api.count("getApp") == 2);
        AppHost.idle();
        // The served bytes are swapped for different ones after the offer, so the download no
        // longer matches what was offered. The file is dropped and no install is requested; this
        // run also takes the settings-screen path.
        host.api.files.put(BeachActions.UPDATE_KEY, "a broken copy".getBytes(StandardCharsets.UTF_8));
        download(beach, false);
        assertFalse(new File(UpdateService.UPDATE_DIR, "UPDATE_2.apk").exists());
        assertFalse(installOffered());
    }
}
