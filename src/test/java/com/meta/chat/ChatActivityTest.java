package com.meta.chat;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import app.model.ChatMessage;
import app.model.ChatSession2;
import app.model.UserProfile;
import app.net.ApiManager;
import app.storage.AccountStore;
import stub.ApiStandIn;
import stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the chat screen (ChatActivity, CameraActivity) and what a conversation offers. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private AppHost host;
    private Application app;
    private Map<String, Object> user;
    private String me;
    private String ta;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A user the stand-in made, logged in as the app stores a login's reply, with its chat session; and a peer. */
    private void logIn(boolean vip) throws Exception {
        user = host.api.newUser("老李", 384);
        user.put("isvip", String.valueOf(vip));
        me = (String) user.get("username");
        ta = (String) host.api.newUser("小红", 2).get("username");
        AccountStore account = new AccountStore(app);
        account.login(me);
        account.saveUser(new UserProfile(ApiStandIn.render("{'username':'{username}','name':'{name}','userid':'{userid}',"
                + "'balance':'{balance}','sex':'{sex}','hascard':'{card}','isvip':'{isvip}','prostate':'{prostate}'}", user)));
        MsApplication.getInstance().initCachePath();
        ApiManager.getInstance().bindAccount(account);
        host.service.connect(me);
        host.waitFor(() -> host.chat.registered().contains(me));
    }

    /** The conversation with the peer, opened as its callers open it. */
    private ChatActivity open() {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("name", "小红").putExtra("user", ta);
        return host.launch(ChatActivity.class, intent);
    }

    /** Stores a message from the peer sent at the given time, as MsService stores a received one. */
    private void received(String text, long time) {
        ChatMessage message = new ChatMessage(ta, "小红", text);
        message.setFlag(0);
        message.setTime(time);
        MsApplication.getInstance().getConfig().mergeChat(message);
    }

    private int unread() {
        for (ChatSession2 conversation : MsApplication.getInstance().getConfig().getConversations()) {
            if (ta.equals(conversation.getUsername()))
                return conversation.getUnread();
        }
        return -1;
    }

    private ChatMessage last(ChatActivity chat) {
        return chat.chats.get(chat.chats.size() - 1);
    }

    /** The list row of a position, as the list draws it. */
    private View row(ChatActivity chat, int position) {
        return chat.adapter.getView(position, null, chat.chatList);
    }

    @Test
    public void probe() throws Exception {
        logIn(true);
        long t = System.currentTimeMillis() - 3600_000L;
        received("一", t);
        received("二", t + 60_000);
        received("三", t + 600_000);
        assertEquals(3, unread());
        ChatActivity chat = open();
        for (ChatMessage m : chat.chats)
            System.out.println("ROW " + m.getFlag() + " " + m.getMessage());
        System.out.println("TITLE " + ((TextView) chat.getWindow().getDecorView().findViewById(R.id.app_title)).getText());
        System.out.println("UNREAD " + unread());
    }
}
