package com.meta.chat.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.meta.chat.BeachActivity;
import com.meta.chat.ChatActivity;
import com.meta.chat.MainActivity;
import com.meta.chat.SplashActivity;
import com.meta.chat.TaProfileActivity;
import com.ralsanix.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.chatstore.ChatroomDao;
import app.chatstore.VisitDao;
import app.model.ChatMessage;
import app.model.ChatRecord;
import app.net.ApiManager;
import app.storage.AccountStore;
import stub.AppHost;
import stub.ChatStandIn;
import stub.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat session: login on registration and start, sending, receiving, refresh and re-login. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    private AppHost host;
    private Application app;
    /**
     * The logged-in username, set by register() or directly by a test before any record is sent to
     * it.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Registers a phone user from the launcher and waits for its chat session; returns the beach. */
    private BeachActivity register() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = host.launch(SplashActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        AppHost.idleFor(3000);
        host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity regist = host.follow(splash);
        StartApp.register(host, regist, "13800000031", "secret31");
        host.waitFor(() -> shadowOf(regist).peekNextStartedActivity() != null);
        BeachActivity beach = (BeachActivity) host.follow(regist);
        me = new AccountStore(app).getUsername();
        // Waiting for registration on the chat server lets a test send and receive straight away.
        host.waitFor(() -> host.chat.registered().contains(me));
        return beach;
    }

    private String peer(String name) {
        // Creates the peer on the fake server and returns only its username, which serves as the
        // chat address.
        return (String) host.api.newUser(name, 2).get("username");
    }

    private List<ChatMessage> chats(String with) {
        // Long.MAX_VALUE as the upper bound returns the newest chats, at most 10; the tests read
        // index 0 as the most recent message.
        return MsApplication.getInstance().getConfig().getChats(with, Long.MAX_VALUE, 10);
    }

    /** A ChatRecord as the server pushes it. */
    private String record(String from, int type, String msg, String options) throws Exception {
        JSONObject record = new JSONObject(host.chat.record(from, msg)).put("msgtype", type);
        return (options == null ? record : record.put("options", options)).toString();
    }

    @Test
    public void registrationAndAStartLogTheUserInToTheChatServer() throws Exception {
        register();
        // After logout the user leaves the chat server, and a fresh start through the splash must
        // log in again.
        host.service.logout();
        host.waitFor(() -> !host.chat.registered().contains(me));
        host.launch(SplashActivity.class);
        AppHost.idleFor(3000);
        host.waitFor(() -> host.chat.registered().contains(me));
    }

    @Test
    public void wakeUpsDuringALoginStartNoSecondLogin() throws Exception {
        // Logs a user in without the UI, then reads the private connecting flag to wait until the
        // first connect has finished.
        me = (String) host.api.newUser("老李", 384).get("username");
        host.logIn(host.api.users.get(me));
        host.connect(me);
        host.waitFor(() -> !ReflectionHelpers.<Boolean>getField(host.service, "connecting"));
        host.service.logout();
        host.waitFor(() -> !host.chat.registered().contains(me));
        // Both wake-up broadcasts arrive close together while the session is down.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppHost.idle();
        host.waitFor(() -> host.chat.registered().contains(me));
        // The pause and extra idle give any late second login time to happen before counting; two
        // logins means the first connect plus exactly one re-login.
        Thread.sleep(500);
        AppHost.idle();
        assertEquals(2, host.chat.logins.size());
    }

    @Test
    public void aScreenOpenedBeforeTheServiceIsBoundStillOpens() throws Exception {
        host.logIn(host.api.newUser("老李", 384));
        // Detaches the service so the screens open while no service is bound.
        MsApplication.attachService(MsApplication.getInstance(), null);
        // a start with no user id in memory restores the stored account
        ReflectionHelpers.setField(ApiManager.getInstance(), "userId", "");
        MainActivity main = host.launch(MainActivity.class);
        assertFalse(main.isFinishing());
        // The first launch restored the user id, so it is cleared again before the beach is
        // launched under the same condition.
        ReflectionHelpers.setField(ApiManager.getInstance(), "userId", "");
        assertFalse(host.launch(BeachActivity.class).isFinishing());
    }

    @Test
    public void aSentTextReachesTheOtherUserAndIsStoredAsSent() throws Exception {
        register();
        String ta = peer("小红");
        ChatStandIn.Peer other = host.chat.connect(ta);
        List<Boolean> results = new ArrayList<>();
        // The callback reports whether the send succeeded; results collects the flags in order.
        host.service.sendChatMessage(ta, "小红", "你好", (message, ok) -> results.add(ok));
        host.waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0));
        JSONObject got = new JSONObject(other.received.get(0));
        assertEquals(me, got.getString("taname"));
        assertEquals("你好", got.getString("msg"));
        ChatMessage stored = chats(ta).get(0);
        assertEquals("你好", stored.getMessage());
        assertEquals(1, stored.getFlag());

        host.chat.stop();
        host.service.sendChatMessage(ta, "小红", "还在吗", (message, ok) -> results.add(ok));
        host.waitFor(() -> results.size() == 2);
        assertFalse(results.get(1));
        assertEquals(2, chats(ta).get(0).getFlag());
    }

    @Test
    public void aPushedMessageIsStoredCountedShownAndNotifiedInTheBackground() throws Exception {
        BeachActivity beach = register();
        String ta = peer("小红");
        host.chat.sendTo(me, ta, "晚上好");
        host.waitFor(() -> chats(ta).size() == 1);
        // A pushed text is stored with flag 0 and raises the unread count to 1.
        assertEquals(0, chats(ta).get(0).getFlag());
        assertEquals(1, MsApplication.getInstance().getConfig().getUnreadCount());
        assertEquals(View.VISIBLE, beach.findViewById(R.id.msgTip).getVisibility());
        assertEquals("小红发了私信", ((TextView) beach.findViewById(R.id.msgView)).getText().toString());

        MainActivity main = host.launch(MainActivity.class);
        host.chat.sendTo(me, ta, "在吗");
        host.waitFor(() -> main.findViewById(R.id.msgTip).getVisibility() == View.VISIBLE);
        assertEquals("小红发了私信", ((TextView) main.findViewById(R.id.msgView)).getText().toString());
        assertEquals(2, MsApplication.getInstance().getConfig().getUnreadCount());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the app is in the foreground, the tip is shown on the open screen and no
        // notification is posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // Marking the process as cached makes the app treat itself as in the background, so the
        // next push posts notification 1.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        host.chat.sendTo(me, ta, "睡了吗");
        host.waitFor(() -> shadowOf(notifications).getNotification(1) != null);
        Intent tap = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        // Opening the beach with the notification's intent forwards to ChatActivity with the
        // peer's user and name.
        Activity opened = host.launch(BeachActivity.class, tap);
        Intent chat = shadowOf(opened).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ta, chat.getStringExtra("user"));
        assertEquals("小红", chat.getStringExtra("name"));

        // A type 1 record replaces the text of notification 1, and its tap now leads to
        // TaProfileActivity.
        host.chat.deliver(me, record(ta, 1, "", null));
        host.waitFor(() -> "小红正在看你".equals(String.valueOf(
                shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT))));
        tap = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        Intent profile = shadowOf(host.launch(BeachActivity.class, tap)).getNextStartedActivity();
        assertEquals(TaProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ta, profile.getStringExtra("user"));
    }

    @Test
    public void theSessionSurvivesARefreshAndIsCreatedAgainWhenTheRouterDropsIt() throws Exception {
        register();
        String ta = peer("小红");
        int logins = host.chat.logins.size();
        // The refresh alarm starts the service.
        host.serviceController.startCommand(0, 1);
        List<Boolean> results = new ArrayList<>();
        host.service.sendChatMessage(ta, "小红", "你好", (message, ok) -> results.add(ok));
        host.waitFor(() -> !results.isEmpty());
        // Gives any reconnect time to run before the login count is compared.
        Thread.sleep(300);
        AppHost.idle();
        assertEquals(logins, host.chat.logins.size());
        assertTrue(host.chat.registered().contains(me));

        // The app learns of the drop at its next refresh.
        host.chat.drop(me);
        host.waitFor(() -> !host.chat.registered().contains(me));
        // The next refresh notices the dropped session and logs in exactly once more; the later
        // push ends up as the second stored chat.
        host.serviceController.startCommand(0, 2);
        host.waitFor(() -> host.chat.registered().contains(me));
        assertEquals(logins + 1, host.chat.logins.size());
        host.chat.sendTo(me, ta, "又连上了");
        host.waitFor(() -> chats(ta).size() == 2);
    }

    @Test
    public void eachMessageTypeGoesToItsStoreAndTypeEightIsIgnored() throws Exception {
        register();
        String ta = peer("小红");
        List<ChatRecord> shown = new ArrayList<>();
        // The listener receives each record that is shown; type 8 never reaches it and the others
        // keep their arrival order.
        host.service.addListener(shown::add);
        host.chat.deliver(me, record(ta, 1, "", null));
        host.chat.deliver(me, record(ta, 2, "捡到我的人", null));
        host.chat.deliver(me, record(ta, 6, "大家好", "{'room':'0','top':'0'}"));
        host.chat.deliver(me, record(ta, 8, "内部", null));
        host.chat.deliver(me, record(ta, 0, "振动了一下！", null));
        host.waitFor(() -> shown.size() == 4);
        assertEquals(List.of(1, 2, 6, 0), shown.stream().map(ChatRecord::getMsgType).collect(Collectors.toList()));
        // Type 1 adds an unread visit, type 2 becomes a bottle and type 6 a room message.
        assertEquals(1, new VisitDao(app, me).queryByUsername(ta).getUnread());
        assertEquals("捡到我的人", MsApplication.getInstance().getConfig().getBottles(Long.MAX_VALUE, 10).get(0).getMessage());
        assertEquals("大家好", new ChatroomDao(app, me).queryBefore(Long.MAX_VALUE, 10, 0).get(0).getMessage());
        assertEquals(1, chats(ta).size());
        // The type 0 record is the only chat, stored with flag 4, and it alone counts as unread.
        assertEquals(4, chats(ta).get(0).getFlag());
        assertEquals(1, MsApplication.getInstance().getConfig().getUnreadCount());
    }

    @Test
    public void adminMessagesUnlockChatsAndUnfollowedBottleAnswersAreDropped() throws Exception {
        register();
        String ta = peer("小红");
        // A tag of type 2 on a chat is stored as tag 2, marking that chat as locked.
        JSONObject locked = new JSONObject(record(ta, 0, "锁着的", null)).put("tag", "{'type':'2','msg':''}");
        host.chat.deliver(me, locked.toString());
        host.waitFor(() -> chats(ta).size() == 1);
        assertEquals(2, chats(ta).get(0).getTag());

        host.chat.deliver(me, record("admin", 0, "瓶子有回复", "{'follow':'1','bottleid':'77'}"));
        host.chat.deliver(me, record("admin", 0, "会员已开通", "{'pay':'2'}"));
        // The bottle answer with follow set is dropped, so only the payment message is stored as a
        // chat from admin.
        host.waitFor(() -> chats("admin").size() == 1);
        assertEquals("会员已开通", chats("admin").get(0).getMessage());
        // The pay option turns on both VIP and the card, and resets the locked chat's tag to 0.
        assertTrue(new AccountStore(app).getUser().isVip());
        assertTrue(new AccountStore(app).getUser().hasCard());
        assertEquals(0, chats(ta).get(0).getTag());
    }

    @Test
    public void theChatRoomFeedPlaysTheConfiguredMessages() throws Exception {
        List<String> records = new ArrayList<>();
        for (int i = 1; i <= 12; i++)
            records.add(new JSONObject(record("u" + i, 6, "大家好" + i, "{'room':'0','top':'0'}")).toString());
        // Twelve type 6 records joined by CRLF, with a slice covering the whole day; the fake API
        // returns this as its config reply.
        String config = new JSONObject().put("sliceroommsgs", "0:00-24:00,1-2").put("topcount", "5")
                .put("msgs", String.join("\r\n", records)).toString();
        host.api.register("config", call -> config);
        // The slice can't cover the minute 00:00 (the app compares start < HH.mm).
        while (LocalTime.now().isAfter(LocalTime.of(23, 59)) || LocalTime.now().isBefore(LocalTime.of(0, 1)))
            Thread.sleep(1000);
        register();
        host.waitForCall("config");
        // All twelve records are loaded into the configured room feed.
        assertEquals(12, MsApplication.getInstance().getConfig().getChatRooms(1000).size());
        // A connectivity broadcast followed by 61 s of looper time lets the feed play at least one
        // message into the room store.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idleFor(61000);
        List<ChatMessage> played = new ChatroomDao(app, me).queryBefore(Long.MAX_VALUE, 10, 0);
        assertFalse(played.isEmpty());
        assertTrue(played.get(0).getMessage().startsWith("大家好"));
        // Each played message raises hall_unread; here exactly one has played.
        assertEquals(1, new AccountStore(app).getInt("hall_unread", 0));
    }
}
