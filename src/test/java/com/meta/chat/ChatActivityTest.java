/*
 * Robolectric tests that drive the chat screen end to end and check what each action leaves on the
 * chat server, the API host, the local store and the list rows. Each test gets a fresh AppHost
 * from setUp. Screen tests must call logIn before open, because logIn fills user, me and ta and
 * connects to the chat server. Sending, uploading and loading finish off the main thread, so the
 * helpers block with host.waitFor instead of asserting at once. The three markup patterns match
 * the text the app sends for pictures, voice notes and videos, and capture the uploaded keys so
 * the bytes can be compared.
 */
package com.meta.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.FaceView;
import com.meta.chat.view.RichText;
import com.meta.chat.view.SeekbarView;
import com.meta.chat.view.SendExtraView;
import com.meta.chat.view.SendView;
import com.ralsanix.app.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.adapter.ChatLetterAdapter;
import app.config.AppConfig;
import app.dialog.GoodsDialog;
import app.dialog.RedPackOpenDialog;
import app.dialog.RedPacketSendDialog;
import app.model.ChatMessage;
import app.model.ChatRecord;
import app.model.ChatSession2;
import app.model.JsonItem;
import app.model.MessageType;
import app.model.RedPacket;
import app.model.UserProfile;
import app.storage.AccountStore;
import app.storage.FileCache;
import app.storage.FileLoader;
import app.storage.ImageLoader;
import stub.AppHost;
import stub.ApiStandIn;
import stub.ChatActions;
import stub.ChatStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen (ChatActivity, CameraActivity) and what a conversation offers. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Uses matches(), not find(), through group(), so a sent text with anything around the markup
     * fails the test. Group 1 is the key the upload was stored under in host.api.files.
     */
    private static final Pattern PICTURE = Pattern.compile("<u opt=utype::picture;keyid::(\\w+)></u>");
    private static final Pattern AUDIO = Pattern.compile("<u opt=utype::audio;keyid::(\\w+)></u>");
    /**
     * Group 1 is the video key, group 2 the cover key and group 3 the duration digits. The camera
     * test expects group 3 to equal the duration given to the metadata retriever.
     */
    private static final Pattern VIDEO = Pattern.compile("<u opt=utype::video;videokeyid::(\\w+);coverkeyid::(\\w+);duration::(\\d+)></u>");

    /**
     * Created anew in setUp and stopped in tearDown, so no server or login outlives a test.
     */
    private AppHost host;
    private Application app;
    /**
     * The logged-in user's map as the API keeps it; balance() reads it to see charges and credits.
     */
    private Map<String, Object> user;
    private String me;
    private String ta;

    /**
     * Permissions are granted up front so the camera, microphone and storage paths run directly
     * instead of stopping at a permission request.
     */
    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Stops the host's servers and connections so the next test starts from an empty host.
        host.stop();
    }

    // ---- helpers ----

    /** A user the stand-in made, logged in as the app stores a login's reply, with its chat session; and a peer. */
    private void logIn(boolean vip) throws Exception {
        // The money tests assume this user starts with 100 coins: sending 20 leaves 80, a 30-coin
        // theme leaves 70, and a received 30 gives 110.
        user = host.api.newUser("老李", 384);
        // Stored as the string "true" or "false"; the non-VIP test passes false so every VIP-only
        // action shows the prompt.
        user.put("isvip", String.valueOf(vip));
        me = (String) user.get("username");
        ta = (String) host.api.newUser("小红", 2).get("username");
        // Login comes before connect, because sends and receives only work once me is registered
        // with the chat server.
        host.logIn(user);
        host.connect(me);
    }

    /** The conversation with the peer, opened as its callers open it. */
    private ChatActivity open() {
        // The screen reads the peer's display name from "name", which becomes the title, and the
        // peer's username from "user", which picks the conversation.
        Intent intent = new Intent(app, ChatActivity.class).putExtra("name", "小红").putExtra("user", ta);
        return host.launch(ChatActivity.class, intent);
    }

    /** Stores a message from the peer sent at the given time, as MsService stores a received one. */
    private void stored(String text, long time) {
        ChatMessage message = new ChatMessage(ta, "小红", text);
        // Flag 0 marks the message as received, so it counts as unread. Three stored messages give
        // an unread count of 3 until the screen opens.
        message.setFlag(0);
        message.setTime(time);
        MsApplication.getInstance().getConfig().mergeChat(message);
    }

    /** The peer sends a message over the chat server; returns once the screen shows it. */
    private ChatMessage receive(ChatActivity chat, String message) throws Exception {
        // Rows are counted before sending, so the wait ends only when the new message has been
        // added. The count includes time dividers.
        int rows = chat.chats.size();
        assertTrue(host.chat.sendTo(me, ta, message));
        host.waitFor(() -> chat.chats.size() > rows);
        return last(chat);
    }

    /** Waits for the app's next Send to the chat server and returns its text. */
    private String nextSent(int before) throws Exception {
        // The before argument is the number of sends already made. Index before is therefore the
        // new send, for example 0 for the first send of a test and 1 for the second.
        host.waitFor(() -> host.chat.sent.size() > before);
        ChatStandIn.Sent sent = host.chat.sent.get(before);
        assertEquals(me, sent.from);
        assertEquals(ta, sent.to);
        return sent.message;
    }

    /**
     * The whole text must match; the assertion message shows the text when it doesn't.
     */
    private String group(Pattern pattern, String text, int group) {
        Matcher m = pattern.matcher(text);
        assertTrue(text, m.matches());
        return m.group(group);
    }

    /** The message of the conversation stored under the id. */
    private ChatMessage stored(int id) {
        // Long.MAX_VALUE as the upper time bound, with up to 100 rows, covers every message a test
        // stores. An id that isn't found fails the test instead of returning null.
        for (ChatMessage message : MsApplication.getInstance().getConfig().getChats(ta, Long.MAX_VALUE, 100)) {
            if (message.getId() == id)
                return message;
        }
        throw new AssertionError("no stored message " + id);
    }

    private int unread() {
        // Returns -1 when the peer has no conversation, so a missing conversation can't pass for
        // zero unread.
        for (ChatSession2 conversation : MsApplication.getInstance().getConfig().getConversations()) {
            if (ta.equals(conversation.getUsername()))
                return conversation.getUnread();
        }
        return -1;
    }

    private ChatMessage last(ChatActivity chat) {
        return chat.chats.get(chat.chats.size() - 1);
    }

    /** The flags of the rows: 0 received, 1 sent, 2 failed, 3 time divider, 4 tip. */
    private String flags(ChatActivity chat) {
        // For example "30030" means divider, message, message, divider, message.
        StringBuilder sb = new StringBuilder();
        for (ChatMessage m : chat.chats)
            sb.append(m.getFlag());
        return sb.toString();
    }

    /** The list's last row, as the list draws it. */
    private View lastRow(ChatActivity chat) {
        // A null convertView builds a new row, so nothing is left over from a recycled view.
        return chat.adapter.getView(chat.chats.size() - 1, null, chat.chatList);
    }

    /** Opens the extra-actions panel ("更多") and taps one of its buttons. */
    private void tapExtra(ChatActivity chat, int id) {
        // The panel is asserted visible before its button is tapped. idle() then runs the
        // main-thread work the tap posted, such as showing a dialog.
        chat.sendView.findViewById(R.id.sendmore).performClick();
        assertEquals(View.VISIBLE, chat.sendExtraView.getVisibility());
        chat.sendExtraView.findViewById(id).performClick();
        AppHost.idle();
    }

    /** Waits for the activity the screen starts next, dropping those it started before `tap`. */
    private Intent startedBy(Activity activity, Runnable tap) throws Exception {
        // Earlier starts are cleared so the wait only sees what tap causes. peek waits without
        // consuming; get then returns that intent and removes it.
        shadowOf(activity).clearNextStartedActivities();
        tap.run();
        host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the theme picker of the input bar and waits for its three themes. */
    private GoodsDialog themes(ChatActivity chat) throws Exception {
        // The grid fills asynchronously, so the wait for exactly three themes keeps the tests from
        // tapping an empty grid.
        chat.sendView.findViewById(R.id.bg_theme).performClick();
        GoodsDialog themes = (GoodsDialog) ShadowDialog.getLatestDialog();
        host.waitFor(() -> themes.goodsGrid.getAdapter().getCount() == 3);
        return themes;
    }

    /** Loader callbacks that keep what each address delivered (a failed file load keeps nothing). */
    private static ImageLoader.ImageLoadCallback keep(Map<String, Bitmap> into) {
        // The callback keeps each delivered bitmap under its address; progress is ignored.
        return new ImageLoader.ImageLoadCallback() {
            public void onLoaded(Bitmap bitmap, String url) { into.put(url, bitmap); }
            public void onProgress(int percent) { }
        };
    }

    private static FileLoader.FileLoadCallback keepBytes(Map<String, byte[]> into) {
        return new FileLoader.FileLoadCallback() {
            // A null byte array means a failed load. Skipping it keeps the address absent, so a
            // wait on containsKey goes on until a later load succeeds.
            public void onLoaded(byte[] bytes, String url) { if (bytes != null) into.put(url, bytes); }
            public void onProgress(int percent) { }
        };
    }

    private static void touch(View view, int action) {
        // Down time and event time are the same instant; the touch lands at (1,1) with no meta
        // state. ACTION_DOWN followed later by ACTION_UP makes a press whose length is set by the
        // waiting in between.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** The peer's own client sends a red packet through the API stand-in; returns the reply. */
    private String peerSendsRedPacket(int amount, String title) throws Exception {
        // The peer signs its own request: the string of parameters gets a sig equal to md5 of that
        // string followed by md5 of the first five characters of ta. The body is posted to
        // api.ashx. The reply is put into a received markup as redpackobj.
        String signed = "apikey=" + ta + "&method=SetPack&taname=" + me + "&amt=" + amount + "&tit=" + title;
        String body = signed + "&sig=" + md5(signed + md5(ta.substring(0, 5)));
        HttpURLConnection c = (HttpURLConnection) new URL(host.api.baseUrl() + "api.ashx").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Masking with 0xff turns each byte into 0 to 255, so every byte gives exactly two lowercase
     * hex digits.
     */
    private static String md5(String value) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private int balance() {
        // Read from the server-side user map, so it shows what the API charged or credited rather
        // than what the screen displays.
        return (Integer) user.get("balance");
    }

    // ---- the jobs ----

    @Test
    public void openingAConversationShowsItsHistoryWithTimeDividersUnderThePeersName() throws Exception {
        // Stored at t, t+1 min and t+10 min. The 1-minute gap gets no divider and the 9-minute gap
        // gets one, so the flags read "30030".
        logIn(true);
        long t = System.currentTimeMillis() - 3600_000L;
        stored("一", t);
        stored("二", t + 60_000);
        stored("三", t + 600_000);
        assertEquals(3, unread());
        ChatActivity chat = open();
        // Opening the screen also clears the conversation's unread count, checked below as 0.
        assertEquals("30030", flags(chat));
        assertEquals("一", chat.chats.get(1).getMessage());
        // A divider row carries the time of the message that follows it.
        assertEquals(t + 600_000, chat.chats.get(3).getTime());
        assertEquals("三", chat.chats.get(4).getMessage());
        assertEquals("小红", ((TextView) chat.getWindow().getDecorView().findViewById(R.id.app_title)).getText().toString());
        assertEquals(0, unread());
    }

    @Test
    public void sentTextWithAnEmojiShowsAsSentAndAFailedOneIsResentInItsRow() throws Exception {
        logIn(true);
        ChatActivity chat = open();
        chat.sendView.textBox.setText("你好");
        chat.sendView.findViewById(R.id.face).performClick();
        // Runs the posted work that shows the face panel before its tab is used.
        AppHost.idle();
        chat.sendView.faceView.findViewById(R.id.face_tab0).performClick();
        AppHost.idle();
        // face_00 on tab 0 must be showing and tagged with the e001 drawable. Tapping it appends
        // that face's character to the typed text.
        View recent = chat.sendView.faceView.findViewById(R.id.face_00);
        assertTrue(recent.isShown());
        assertEquals(R.drawable.e001, recent.getTag());
        recent.performClick();
        chat.sendView.findViewById(R.id.send).performClick();
        String text = nextSent(0);
        assertEquals("你好\ue001", text);
        // Two rows: the time divider and the sent message, flag 1.
        host.waitFor(() -> chat.chats.size() == 2);
        assertEquals(1, last(chat).getFlag());
        assertEquals(text, last(chat).getMessage());

        // With the service logged out, the send fails: the row is flagged 2 and shows its resend
        // button.
        host.service.logout();
        chat.sendView.textBox.setText("在吗");
        chat.sendView.findViewById(R.id.send).performClick();
        AppHost.idle();
        ChatMessage failed = last(chat);
        assertEquals(2, failed.getFlag());
        assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.reSend).getVisibility());

        host.service.login(me);
        // Waits until the chat server has registered me again; a resend before that would fail.
        host.waitFor(() -> host.chat.registered().contains(me));
        lastRow(chat).findViewById(R.id.reSend).performClick();
        assertEquals("在吗", nextSent(1));
        host.waitFor(() -> last(chat).getFlag() == 1);
        // The resend updates the failed row, which keeps its id, instead of adding a row. That
        // gives "311" on screen and two messages in the store, not three.
        assertEquals(failed.getId(), last(chat).getId());
        assertEquals("311", flags(chat));
        assertEquals(View.GONE, lastRow(chat).findViewById(R.id.reSend).getVisibility());
        assertEquals(1, stored(failed.getId()).getFlag());
        assertEquals(2, MsApplication.getInstance().getConfig().getChats(ta, Long.MAX_VALUE, 10).size());
    }

    @Test
    public void aRecycledRowKeepsNoButtonOrTapOfItsLastMessageAndAStrayPercentTipShows() throws Exception {
        logIn(true);
        ChatActivity chat = open();
        // The messages cover the cases whose state could leak through a recycled row: a locked
        // message with a tip, a clickable book share, plain text, a failed share with a resend
        // button, a sent message, a nudge tip line (flag 4), a tip containing a percent sign and a
        // plain tip.
        ChatMessage locked = new ChatMessage(ta, "小红", "看不到的");
        locked.setTag(2);
        locked.setTip("开通会员查看");
        ChatMessage book = new ChatMessage(ta, "小红", "<u opt=utype::sharebook;url::book1;name::书></u>");
        ChatMessage plain = new ChatMessage(ta, "小红", "你好");
        ChatMessage failed = new ChatMessage(ta, "小红", "<u opt=utype::sharebook;url::book2;name::书></u>");
        failed.setFlag(2);
        failed.setTip("去完善资料");
        ChatMessage sent = new ChatMessage(ta, "小红", "在吗");
        ChatMessage nudge = new ChatMessage(ta, "小红", "振动了一下！");
        nudge.setFlag(4);
        ChatMessage percent = new ChatMessage(ta, "小红", "打折");
        percent.setTip("满100%送");
        ChatMessage tipped = new ChatMessage(ta, "小红", "晚安");
        tipped.setTip("对方已读");
        for (ChatMessage m : new ChatMessage[]{locked, book, plain, tipped})
            m.setFlag(0);
        List<ChatMessage> rows = Arrays.asList(locked, plain, book, failed, sent, nudge, percent, tipped);
        // The click hooks are empty, so only the listeners and visibility the adapter sets on the
        // views are checked.
        ChatLetterAdapter adapter = new ChatLetterAdapter(chat, rows, "小红") {
            public void onResendClicked(ChatMessage chat) {}
            public void onMessageClicked(View view, ChatMessage chat) {}
        };
        // The one row view is passed back as convertView for each message below. Each assertion
        // checks that the previous message left no listener, clickability or button behind.
        View row = adapter.getView(0, null, chat.chatList);
        ChatLetterAdapter.ViewHolder holder = (ChatLetterAdapter.ViewHolder) row.getTag();
        adapter.getView(1, row, chat.chatList);
        assertFalse(holder.recContent.hasOnClickListeners());
        adapter.getView(2, row, chat.chatList);
        adapter.getView(1, row, chat.chatList);
        assertFalse(holder.chatText.hasOnClickListeners());
        adapter.getView(2, row, chat.chatList);
        adapter.getView(0, row, chat.chatList);
        // Going from the book back to the locked message must leave the text neither clickable nor
        // with a listener.
        assertFalse(holder.chatText.hasOnClickListeners() || holder.chatText.isClickable());

        adapter.getView(3, row, chat.chatList);
        // The failed share shows its resend button; the sent message after it must hide it again.
        assertEquals(View.VISIBLE, holder.resendButton.getVisibility());
        adapter.getView(4, row, chat.chatList);
        assertEquals(View.GONE, holder.resendButton.getVisibility());
        assertFalse(holder.contentLayout.hasOnClickListeners());
        adapter.getView(3, row, chat.chatList);
        adapter.getView(5, row, chat.chatList);
        assertFalse(holder.warning.hasOnClickListeners());
        adapter.getView(3, row, chat.chatList);
        adapter.getView(7, row, chat.chatList);
        assertFalse(holder.warning.hasOnClickListeners());
        adapter.getView(6, row, chat.chatList);
        // The tip is shown unchanged, percent sign included, and isn't treated as a format string.
        assertEquals("满100%送", holder.warning.getText().toString());
    }

    @Test
    public void aMessageReceivedWhileTheConversationIsOpenAppears() throws Exception {
        logIn(true);
        ChatActivity chat = open();
        // The received message comes in as flag 0 and its row shows the text as received.
        ChatMessage got = receive(chat, "晚上好");
        assertEquals(0, got.getFlag());
        assertEquals("晚上好", got.getMessage());
        TextView text = lastRow(chat).findViewById(R.id.chatcontent);
        assertEquals("晚上好", text.getText().toString());
    }

    @Test
    public void aPictureAndAVoiceNoteGoUpAsMarkupAndReceivedOnesOpenFromTheServer() throws Exception {
        logIn(true);
        ChatActivity chat = open();
        // The picture bytes come from the first theme's file so that a real image goes up. The
        // same file is compared with what the server stored under the sent key.
        byte[] photo = host.api.files.get(ChatActions.THEMES[0][0]);
        File picked = new File(app.getExternalCacheDir(), "picked.png");
        Files.write(picked.toPath(), photo);
        tapExtra(chat, R.id.btn_append_atta);
        Intent picker = shadowOf(chat).peekNextStartedActivityForResult().intent;
        // The picker's result is delivered to the screen by hand with a file URI, which starts the
        // upload and the send.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String key = group(PICTURE, nextSent(0), 1);
        assertArrayEquals(photo, host.api.files.get(key));

        View mic = chat.sendExtraView.findViewById(R.id.text_mic);
        touch(mic, MotionEvent.ACTION_DOWN);
        long pressed = System.currentTimeMillis();
        // A press over 1200 ms sends a voice note; after it, three rows: divider, picture, audio.
        host.waitFor(() -> System.currentTimeMillis() - pressed > 1200);
        touch(mic, MotionEvent.ACTION_UP);
        String voice = group(AUDIO, nextSent(1), 1);
        assertNotNull(host.api.files.get(voice));
        host.waitFor(() -> chat.chats.size() == 3);
        assertEquals(MessageType.Audio, last(chat).getMessageType());
        touch(mic, MotionEvent.ACTION_DOWN);
        long tapped = System.currentTimeMillis();
        // A 500 ms press is too short. It only shows the toast and sends nothing, so sends stay at
        // 2 and rows at 3.
        host.waitFor(() -> System.currentTimeMillis() - tapped > 500);
        touch(mic, MotionEvent.ACTION_UP);
        assertEquals("时间太短！", ShadowToast.getTextOfLatestToast());
        assertEquals(2, host.chat.sent.size());
        assertEquals(3, chat.chats.size());

        host.api.files.put("peerpic", photo);
        receive(chat, "<u opt=utype::picture;keyid::peerpic></u>");
        Intent viewer = startedBy(chat, () -> lastRow(chat).findViewById(R.id.rec_img).performClick());
        assertEquals(ViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the album as text listing the picture's key.
        assertEquals("{'item':'peerpic'},", viewer.getStringExtra("alum"));

        byte[] sound = "AMR-sound".getBytes(StandardCharsets.UTF_8);
        host.api.files.put("peervoice", sound);
        // The shadow player needs media info for the data source, here a 2000 ms duration, or it
        // can't prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        receive(chat, "<u opt=utype::audio;keyid::peervoice></u>");
        lastRow(chat).findViewById(R.id.rec_audio).performClick();
        host.waitFor(() -> ChatLetterAdapter.getVoicePlayer(chat.adapter) != null
                && ChatLetterAdapter.getVoicePlayer(chat.adapter).isPlaying());
        // The voice is played from the cache file named by the cache key of its audio address, and
        // that file holds the bytes the server served.
        String path = FileCache.getInstance(app).getDirPath() + "/" + FileLoader.getCacheKey(UserProfile.buildAudioUrl("peervoice"));
        assertEquals(DataSource.toDataSource(path), shadowOf(ChatLetterAdapter.getVoicePlayer(chat.adapter).player).getDataSource());
        assertArrayEquals(sound, Files.readAllBytes(new File(path).toPath()));

        MediaPlayer played = ChatLetterAdapter.getVoicePlayer(chat.adapter).player;
        // Destroying the screen must release the player, which leaves it in the END state.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(chat);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
    }

    @Test
    public void voicesAskedForInABurstAllArriveAndAPictureTwoRowsShareStaysRounded() throws Exception {
        logIn(true);
        byte[] photo = host.api.files.get(ChatActions.THEMES[0][0]);
        // A per-run key keeps these addresses out of the loaders' caches from other tests.
        String run = "b" + System.nanoTime();
        ImageLoader images = ImageLoader.getInstance(app);
        host.api.files.put(run, photo);
        Map<String, Bitmap> first = new ConcurrentHashMap<>();
        Map<String, Bitmap> second = new ConcurrentHashMap<>();
        // Two requests for the same address, made back to back, must both be answered with the
        // same Bitmap instance.
        images.load(UserProfile.buildTypeOneUrl(run), 0, 0, 8, keep(first));
        images.load(UserProfile.buildTypeOneUrl(run), 0, 0, 8, keep(second));
        host.waitFor(() -> first.size() == 1 && second.size() == 1);
        assertSame(first.values().iterator().next(), second.values().iterator().next());

        FileLoader files = FileLoader.getInstance(app);
        Map<String, byte[]> played = new ConcurrentHashMap<>();
        List<String> urls = new ArrayList<>();
        // Forty audio addresses requested at once; the loader's queue may drop some of them.
        for (int i = 0; i < 40; i++) {
            host.api.files.put(run + i, photo);
            urls.add(UserProfile.buildAudioUrl(run + i));
        }
        for (String url : urls)
            files.load(url, keepBytes(played));
        // What the full queue dropped comes when it is asked for again, as a list scrolled back.
        for (String url : urls) {
            // Each address is asked for again and waited for, one at a time, so every one must
            // arrive in the end.
            files.load(url, keepBytes(played));
            host.waitFor(() -> played.containsKey(url));
        }
    }

    @Test
    public void aRedPacketIsSentOrSendsToPayAndAReceivedOneOpens() throws Exception {
        logIn(true);
        ChatActivity chat = open();
        tapExtra(chat, R.id.redpack);
        RedPacketSendDialog send = (RedPacketSendDialog) ShadowDialog.getLatestDialog();
        send.amountField.setText("20");
        send.messageField.setText("节日快乐");
        // Amount 20 takes the balance from 100 to 80, closes the dialog and adds the packet row
        // with its title.
        send.okButton.performClick();
        String sent = nextSent(0);
        assertTrue(sent, sent.startsWith("<u opt=utype::redpack;redpackobj::{"));
        assertEquals(80, balance());
        assertFalse(send.isShowing());
        host.waitFor(() -> chat.chats.size() == 2);
        assertEquals("节日快乐", ((TextView) lastRow(chat).findViewById(R.id.send_redpack_title)).getText().toString());

        tapExtra(chat, R.id.redpack);
        RedPacketSendDialog tooMuch = (RedPacketSendDialog) ShadowDialog.getLatestDialog();
        // 1000 coins is more than the balance, so the screen opens PayActivity instead of sending,
        // and the balance stays 80.
        tooMuch.amountField.setText("1000");
        Intent pay = startedBy(chat, () -> tooMuch.okButton.performClick());
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(80, balance());

        String pack = peerSendsRedPacket(30, "hb");
        // The packet the API returned to the peer is received as redpack markup; its row offers it
        // to be opened.
        ChatMessage got = receive(chat, "<u opt=utype::redpack;redpackobj::" + pack + "></u>");
        assertEquals("查看红包", ((TextView) lastRow(chat).findViewById(R.id.rec_redpack_tip)).getText().toString());
        lastRow(chat).findViewById(R.id.rec_redpack_layout).performClick();
        RedPackOpenDialog opened = (RedPackOpenDialog) ShadowDialog.getLatestDialog();
        // Tapping the amount claims the packet: the dialog shows 30 coins, the balance goes from
        // 80 to 110, the row's tip changes, and the stored record's state becomes 1.
        opened.amountView.performClick();
        host.waitFor(() -> "30金币".equals(opened.amountView.getText().toString()));
        assertEquals(110, balance());
        assertEquals("红包已被领取", ((TextView) lastRow(chat).findViewById(R.id.rec_redpack_tip)).getText().toString());
        assertEquals(1, new RedPacket(stored(got.getId()).getOptionsJson().getString("redpackobj")).getState());
    }

    @Test
    public void aChatThemeIsBoughtAndBecomesTheBackgroundOrSendsToPay() throws Exception {
        logIn(true);
        ChatActivity chat = open();
        GoodsDialog themes = themes(chat);
        // The first theme costs 30 (100 to 70). It becomes owned once, and its address is saved as
        // chat_bg and drawn as the list background.
        themes.goodsGrid.performItemClick(null, 0, 0);
        host.waitFor(() -> chat.chatList.getBackground() instanceof BitmapDrawable);
        assertEquals(70, balance());
        assertEquals(1, (int) ChatActions.goods(user).get(ChatActions.THEMES[0][0]));
        String url = new AccountStore(app).getString("chat_bg", "");
        assertTrue(url, url.contains("key=" + ChatActions.THEMES[0][0]));

        GoodsDialog again = themes(chat);
        // The third theme (position 2) can't be bought with 70 coins, so the screen opens
        // PayActivity and the balance stays 70.
        Intent pay = startedBy(chat, () -> again.goodsGrid.performItemClick(null, 2, 2));
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(70, balance());
        // A newly opened screen restores the saved background from chat_bg.
        ChatActivity reopened = open();
        host.waitFor(() -> reopened.chatList.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void aUserWhoIsNotVipGetsTheVipPromptInsteadOfCameraPicturesNudgeAndVoice() throws Exception {
        logIn(false);
        ChatActivity chat = open();
        for (int id : new int[]{R.id.btn_camera, R.id.btn_append_atta, R.id.vibration, R.id.text_mic}) {
            // Resetting dialogs makes getLatestDialog return the prompt of this action only.
            ShadowDialog.reset();
            if (id == R.id.text_mic)
                touch(chat.sendExtraView.findViewById(id), MotionEvent.ACTION_DOWN);
            else
                tapExtra(chat, id);
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("开通VIP可使用更多高级功能哦！", shadowOf(prompt).getMessage().toString());
        }
        // No picker or camera was started and nothing was sent, so each action was stopped by the
        // prompt.
        assertNull(shadowOf(chat).peekNextStartedActivityForResult());
        assertEquals(0, host.chat.sent.size());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's positive button leads to PayPackageActivity.
        Intent vip = startedBy(chat, () -> prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(PayPackageActivity.class.getName(), vip.getComponent().getClassName());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void markupOfEachKindParsesToItsTypeAndKeysAndKeepsTheRecordsOptions() throws Exception {
        String pack = "{\"id\":\"7\",\"title\":\"恭喜发财\",\"amount\":\"30\",\"state\":\"0\",\"createtime\":\"2024-05-01 12:00:00\"}";
        // The options field of the record is a JSON string; its top and room values must reach the
        // parsed message, as 1 and "0".
        JSONObject record = new JSONObject().put("taname", "100002").put("name", "小红").put("msgtype", 0)
                .put("sendtime", "2024/05/01 12:00:00").put("options", "{'room':'0','top':'1'}");

        ChatMessage picture = new ChatMessage(new ChatRecord(record.put("msg", "<u opt=utype::picture;keyid::k1></u>").toString()));
        assertEquals(MessageType.Picture, picture.getMessageType());
        assertEquals("k1", picture.getOptionsJson().getString("keyid"));
        assertEquals(1, picture.getTop());
        assertEquals("0", picture.getRoom());

        ChatMessage video = new ChatMessage(new ChatRecord(record.put("msg",
                "<u opt=utype::video;videokeyid::v1;coverkeyid::c1;duration::65400></u>").toString()));
        assertEquals(MessageType.Video, video.getMessageType());
        assertEquals("v1", video.getOptionsJson().getString("videokeyid"));
        assertEquals("c1", video.getOptionsJson().getString("coverkeyid"));
        // The duration is read back as an int from the markup's digits.
        assertEquals(65400, video.getOptionsJson().getInt("duration"));

        ChatMessage redpack = new ChatMessage(new ChatRecord(record.put("msg", "<u opt=utype::redpack;redpackobj::" + pack + "></u>").toString()));
        assertEquals(MessageType.Redpack, redpack.getMessageType());

        ChatMessage audio = new ChatMessage("100002", "小红", "<u opt=utype::audio;keyid::a1></u>");
        assertEquals(MessageType.Audio, audio.getMessageType());
        assertEquals("a1", audio.getOptionsJson().getString("keyid"));

        // Text containing ">" and the word opt outside the markup form is still plain text, and
        // asking for a missing key gives "".
        ChatMessage text = new ChatMessage("100002", "小红", "1 > 0，opt 不是标记");
        assertEquals(MessageType.Text, text.getMessageType());
        assertEquals("", text.getOptionsJson().getString("keyid"));

        ChatMessage quoted = new ChatMessage("100002", "小红", "it's \"ok\"");
        // Quotes in the text survive into the first part's text unchanged.
        assertEquals("it's \"ok\"", quoted.getParts().get(0).getString("text"));
    }

    @Test
    public void timeDividersMarkGapsOfOverFiveMinutesAcrossTheOlderPagesLoadedAtTheTop() throws Exception {
        logIn(true);
        long t = System.currentTimeMillis() - 24 * 3600_000L;
        stored("m0", t);
        // m1 comes exactly 300000 ms after m0, which is not more than five minutes, so no divider
        // goes between them.
        stored("m1", t + 300_000);
        // The gap from m1 to the third message is 300001 ms, one over five minutes, so a divider
        // goes before it.
        long third = t + 600_001;
        for (int i = 0; i < 20; i++)
            stored("m" + (i + 2), third + i * 60_000L);
        ChatActivity chat = open();
        // Only the newest 20 messages load at first: one divider and twenty rows, starting with
        // the third message's time.
        assertEquals("3" + "0".repeat(20), flags(chat));
        assertEquals(third, chat.chats.get(0).getTime());

        AbsListView.OnScrollListener scroll = shadowOf(chat.chatList).getOnScrollListener();
        chat.chatList.setSelection(0);
        AppHost.idle();
        // Scrolled to the top and idle, the older page is loaded above: divider, m0, m1, divider,
        // then the twenty.
        scroll.onScrollStateChanged(chat.chatList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("3003" + "0".repeat(20), flags(chat));
        assertEquals("m0", chat.chats.get(1).getMessage());
        assertEquals("m1", chat.chats.get(2).getMessage());
        assertEquals(third, chat.chats.get(3).getTime());

        chat.chatList.setSelection(0);
        AppHost.idle();
        scroll.onScrollStateChanged(chat.chatList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // With nothing older left, a second scroll to the top adds no rows: 24 stays 24.
        assertEquals(24, chat.chats.size());
    }

    @Test
    public void redPacketsOfTenCoinsOrLessOrNotANumberAreRefusedBeforeAsking() throws Exception {
        logIn(true);
        ChatActivity chat = open();
        tapExtra(chat, R.id.redpack);
        RedPacketSendDialog send = (RedPacketSendDialog) ShadowDialog.getLatestDialog();
        // Empty, non-numeric and exactly 10 are all refused with the toast. No SetPack call
        // reaches the API, and 11 is the smallest amount accepted (100 to 89).
        for (String amount : new String[]{"", "abc", "10"}) {
            ShadowToast.reset();
            send.amountField.setText(amount);
            send.okButton.performClick();
            assertEquals(amount, "金额必须大于10的整数", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, host.api.count("SetPack"));
        send.amountField.setText("11");
        send.okButton.performClick();
        nextSent(0);
        assertEquals(89, balance());
    }

    @Test
    public void aCameraVideoGoesUpWithItsCoverAndAReceivedVideoOpensInThePlayer() throws Exception {
        logIn(true);
        ChatActivity chat = open();
        tapExtra(chat, R.id.btn_camera);
        Intent cameraIntent = shadowOf(chat).peekNextStartedActivityForResult().intent;
        // follow starts the activity the chat screen launched, so the camera screen runs for real.
        CameraActivity camera = (CameraActivity) host.follow(chat);
        camera.findViewById(R.id.btn_video).performClick();
        Intent capture = shadowOf(camera).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The recording goes to the cache directory under the name from EXTRA_OUTPUT, the file the
        // camera screen reads after capture.
        File recorded = new File(FileCache.getInstance(app).getDir(), output.getLastPathSegment());
        byte[] video = "MP4-video".getBytes(StandardCharsets.UTF_8);
        Files.write(recorded.toPath(), video);
        // The duration reported for the recording is what the sent markup must carry.
        ShadowMediaMetadataRetriever.addMetadata(recorded.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65400");
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertTrue(camera.isFinishing());
        // The camera's own result code and intent are passed back to the chat screen, as the
        // system would.
        shadowOf(chat).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        String sent = nextSent(0);
        assertEquals("65400", group(VIDEO, sent, 3));
        assertArrayEquals(video, host.api.files.get(group(VIDEO, sent, 1)));
        // A cover was made and uploaded, because its key has bytes on the server.
        assertTrue(host.api.files.get(group(VIDEO, sent, 2)).length > 0);

        host.api.files.put("peervideo", video);
        receive(chat, "<u opt=utype::video;videokeyid::peervideo;coverkeyid::" + ChatActions.THEMES[0][0] + ";duration::3000></u>");
        Intent player = startedBy(chat, () -> lastRow(chat).findViewById(R.id.rec_video_layout_data).performClick());
        assertEquals(VideoViewActivity.class.getName(), player.getComponent().getClassName());
        // The player is given the path of the downloaded video, which holds the served bytes.
        assertArrayEquals(video, Files.readAllBytes(new File(player.getStringExtra("dataPath")).toPath()));

        // This video key has no file on the server, so tapping it sets media status 1 and the row
        // reports the file as expired.
        receive(chat, "<u opt=utype::video;videokeyid::gonevideo;coverkeyid::" + ChatActions.THEMES[0][0] + ";duration::3000></u>");
        View gone = lastRow(chat);
        gone.findViewById(R.id.rec_video_layout_data).performClick();
        host.waitFor(() -> last(chat).getMediaStatus() == 1);
        assertEquals("文件已过期", ((TextView) gone.findViewById(R.id.rec_video_duration)).getText().toString());
    }

    @Test
    public void onlyThePeersPrivateMessagesEnterTheConversationAndANudgeIsATipLine() throws Exception {
        logIn(true);
        ChatActivity chat = open();
        String other = (String) host.api.newUser("小王", 2).get("username");
        // A message to another user must not enter this conversation.
        assertTrue(host.chat.sendTo(me, other, "我是小王"));
        // A record from the peer with msgtype 1 is delivered too, but isn't added as a private
        // message.
        JSONObject visit = new JSONObject(host.chat.record(ta, "来访")).put("msgtype", 1);
        assertTrue(host.chat.deliver(me, visit.toString()));
        assertTrue(host.chat.sendTo(me, ta, "振动了一下！"));
        assertTrue(host.chat.sendTo(me, ta, "你好"));
        host.waitFor(() -> !chat.chats.isEmpty() && "你好".equals(last(chat).getMessage()));
        // Only the peer's private messages appear: divider, the nudge as a tip line (flag 4) and
        // the text.
        assertEquals("340", flags(chat));
        assertEquals("振动了一下！", chat.chats.get(1).getMessage());
        assertEquals("振动了一下！", ((TextView) chat.adapter.getView(1, null, chat.chatList).findViewById(R.id.msgwarning)).getText().toString());

        // A sendtime written with dashes instead of slashes must still be parsed and shown.
        JSONObject dashed = new JSONObject(host.chat.record(ta, "晚安")).put("sendtime", "2024-05-01 22:00:00");
        assertTrue(host.chat.deliver(me, dashed.toString()));
        host.waitFor(() -> "晚安".equals(last(chat).getMessage()));
    }

    @Test
    public void aFailedUploadFreesThePanelAndAPickedFileWithoutAPathIsReported() throws Exception {
        logIn(true);
        ChatActivity chat = open();
        File picked = new File(app.getExternalCacheDir(), "picked.png");
        Files.write(picked.toPath(), host.api.files.get(ChatActions.THEMES[0][0]));
        // The upload action is saved so it can be put back after the upload fails with the answer
        // "0".
        ApiStandIn.Action upload = host.api.action("upload");
        host.api.register("upload", call -> "0");
        tapExtra(chat, R.id.btn_append_atta);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A failed upload shows the toast and frees the panel, so the next tapExtra can open the
        // picker again.
        host.waitFor(() -> "上传失败，请重新提交！".equals(ShadowToast.getTextOfLatestToast()));
        host.api.register("upload", upload);

        tapExtra(chat, R.id.btn_append_atta);
        picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // A content URI whose file path can't be found is reported with a toast, and nothing is
        // sent.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/picked/1")));
        assertEquals("文件出错，请重试。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.chat.sent.size());
    }

    @Test
    public void aFaceTappedIsAmongTheRecentFacesOfTheNextPanel() throws Exception {
        logIn(true);
        ChatActivity chat = open();
        chat.sendView.findViewById(R.id.face).performClick();
        AppHost.idle();
        // Child 1 of the page frame is the page of all faces, not the recent page.
        ViewGroup all = (ViewGroup) ((ViewGroup) chat.sendView.faceView.findViewById(R.id.page_frame)).getChildAt(1);
        View face = all.findViewById(R.id.face_01);
        assertTrue(face.isShown());
        face.performClick();
        // A new FaceView shows the tapped face first among its history, so the history outlives
        // the view it was tapped in.
        assertEquals(face.getTag(), new FaceView(chat).historyFaces.get(0));
    }

    @Test
    public void theInputBarsAndThePlayerWorkWhenMadeInCodeAndThePlayersTimerStopsWithTheScreen() throws Exception {
        logIn(true);
        Intent intent = new Intent(app, ChatActivity.class).putExtra("name", "小红").putExtra("user", ta);
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = screen.get();
        SendView bar = new SendView(chat);
        // Views built in code must work with no callback and no layout inflated by the screen.
        bar.setCallback(null);
        bar.hideFaceView();
        assertEquals(View.GONE, bar.getFaceViewState());
        assertNotNull(new SendExtraView(chat).findViewById(R.id.btn_camera));
        SeekbarView made = new SeekbarView(chat);
        made.playVoice("http://127.0.0.1/book.mp3", "书");
        assertEquals("书", made.titleView.getText().toString());

        SeekbarView player = chat.seekbarView;
        player.playVoice("http://127.0.0.1/book.mp3", "书");
        Timer first = player.progressTimer;
        player.playVoice("http://127.0.0.1/book.mp3", "书");
        // A second playVoice cancels the first progress timer; java.util.Timer throws
        // IllegalStateException on schedule once cancelled.
        assertThrows(IllegalStateException.class, () -> first.schedule(idle(), 0));
        // Tearing down the screen cancels the player's current timer as well.
        screen.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> player.progressTimer.schedule(idle(), 0));
    }

    /**
     * A no-op task, used only to probe whether a timer is cancelled.
     */
    private static TimerTask idle() {
        return new TimerTask() {
            @Override
            public void run() {
            }
        };
    }

    @Test
    public void richTextShowsTextAsWrittenWithItsFacesAndMarksTheMentionAndTakesFullImageAddresses() throws Exception {
        RichText rich = new RichText(app);
        // The text item holds markup characters, an escaped newline and a face character. The user
        // item is a mention and the image item is a full address.
        rich.setText(List.of(new JsonItem("{'type':'text','text':'a<b>&\\n\ue001'}"),
                new JsonItem("{'type':'user','text':'小红'}"),
                new JsonItem("{'type':'image','src':'https://127.0.0.1:1/x.png'}")));
        Spanned shown = (Spanned) rich.getText();
        // Markup is shown as written, not as HTML. The face and the image each become an
        // object-replacement character, and the mention shows as " @" plus the name, with a space
        // on each side.
        assertEquals("a<b>&\n\ufffc @小红 \ufffc", shown.toString());
        ImageSpan[] images = shown.getSpans(0, shown.length(), ImageSpan.class);
        assertEquals("e001", images[0].getSource());
        assertEquals("https://127.0.0.1:1/x.png", images[1].getSource());
        ClickableSpan mention = shown.getSpans(0, shown.length(), ClickableSpan.class)[0];
        // The clickable span covers the leading space, the @ and the name, but not the trailing
        // space.
        assertEquals(" @小红", shown.subSequence(shown.getSpanStart(mention), shown.getSpanEnd(mention)).toString());

        // A bitmap is cached under the base address plus the relative path. The 40-pixel width
        // shows the relative src was resolved against AppConfig.BASE_URL.
        ImageLoader.putInMemory(ImageLoader.getInstance(app), AppConfig.BASE_URL + "upload/y.png", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        assertEquals(40, rich.createImageSpan(new JsonItem("{'src':'upload/y.png'}")).getDrawable().getIntrinsicWidth());
    }
}
