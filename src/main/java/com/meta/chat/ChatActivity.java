/*
 * Shows one conversation in a ListView over chats, a copy of messages with time-divider rows
 * inserted, and keeps the two lists in step. loadOlder puts pages from the config store in front,
 * addMessage appends sent or received messages, and each change rebuilds chats from messages. The
 * adapter must exist before rebuildList runs, and initData relies on the views found in initViews.
 * The activity is registered with MsService only between onResume and onPause, so messages that
 * arrive while it is paused are not added here. The conversation is marked read when it opens and
 * again on every pause.
 */
package com.meta.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import app.adapter.ChatLetterAdapter;
import app.base.MasterActivity;
import app.model.ChatMessage;
import app.model.ChatRecord;
import app.model.MessageType;
import app.storage.AccountStore;
import app.storage.ImageLoader;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.SeekbarView;
import com.meta.chat.view.SendExtraView;
import com.meta.chat.view.SendView;
import com.ralsanix.app.R;

import session.BeachView;
import session.MessageCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One conversation, opened with the extras "user" (the other user's username) and "name" (the
 * name shown as the title). It shows the stored messages with time dividers, sends what SendView
 * and SendExtraView hand it through MsService, and adds messages from that user as they arrive.
 */
public class ChatActivity extends MasterActivity implements SendView.SendViewListener,
        SendExtraView.SendExtraListener, MessageCallback, BeachView, Handler.Callback {

    /** Messages read from the store at a time; scrolling to the top reads the next older ones. */
    private static final int PAGE_SIZE = 20;
    /** A time divider goes above a message sent more than 5 minutes after the one before it. */
    private static final long DIVIDER_GAP = 5 * 60 * 1000L;

    public String user;
    public String name;
    public ListView chatList;
    public SendView sendView;
    public SendExtraView sendExtraView;
    public SeekbarView seekbarView;
    public ChatLetterAdapter adapter;
    /** The conversation's messages, oldest first. */
    public List<ChatMessage> messages = new ArrayList<ChatMessage>();
    /** What the list shows: the messages with the time dividers between them. */
    public List<ChatMessage> chats = new ArrayList<ChatMessage>();
    /**
     * Set to false once a page comes back short, and the scroll listener then stops asking the
     * store.
     */
    private boolean hasOlder = true;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_chat);
        // MasterActivity adds the layout without its params; the chat fills the content area.
        findViewById(R.id.chat_root).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        chatList = (ListView) findViewById(R.id.chatList);
        sendView = (SendView) findViewById(R.id.sendView);
        sendExtraView = (SendExtraView) findViewById(R.id.sendExtraView);
        seekbarView = (SeekbarView) findViewById(R.id.seekbarView);
    }

    @Override
    public void initData() {
        user = getIntent().getStringExtra("user");
        name = getIntent().getStringExtra("name");
        setTitleText(name);

        // The anonymous subclass supplies the adapter's resend and click behaviour, both of which
        // need this activity's user and name.
        adapter = new ChatLetterAdapter(this, chats, name) {
            @Override
            public void onResendClicked(ChatMessage chat) {
                // The record id makes MsService update the failed message's row.
                getService().sendChatMessage(user, name, chat.getMessage(), ChatActivity.this, chat.getId());
            }

            @Override
            public void onMessageClicked(View view, ChatMessage chat) {
                // head_ta opens the other user's profile; any other clicked view opens the user's
                // own profile.
                if (view.getId() == R.id.head_ta) {
                    Intent intent = new Intent(ChatActivity.this, TaProfileActivity.class);
                    intent.putExtra("user", user);
                    intent.putExtra("name", name);
                    intent.putExtra("nochat", "1");
                    startActivity(intent);
                } else {
                    startActivity(new Intent(ChatActivity.this, MyProfileActivity.class));
                }
            }
        };
        chatList.setAdapter(adapter);
        // The first page is read with the list empty, and the selection then jumps to the last row
        // so the newest message is visible.
        loadOlder();
        chatList.setSelection(chats.size() - 1);
        MsApplication.getInstance().getConfig().markRead(user);

        // The background saved by handleMessage is reapplied on every open; the empty default
        // leaves the layout's background in place.
        showTheme(new AccountStore(this).getString("chat_bg", ""));
    }

    @Override
    public void initListeners() {
        sendView.setSendViewContext(this);
        sendView.setSendEditListener(this);
        sendView.setCallback(this);
        sendExtraView.bindChat(this, chatList, user);
        sendExtraView.setSendExtraListener(this);
        sendExtraView.setCallback(this);

        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Older pages load only when scrolling has stopped with the first row at the top.
                // Selecting index added pushes the new rows above, so the rows the user was
                // reading stay in view. For example, going from 25 to 48 rows selects row 23.
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && hasOlder) {
                    int added = loadOlder();
                    chatList.setSelection(added);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Reads the page of messages before the oldest one shown and returns how many rows the list
     * gained.
     */
    private int loadOlder() {
        // Long.MAX_VALUE makes the first call, on an empty list, read the newest page.
        long before = messages.isEmpty() ? Long.MAX_VALUE : messages.get(0).getTime();
        List<ChatMessage> page = MsApplication.getInstance().getConfig().getChats(user, before, PAGE_SIZE);
        // A short page means the store has run out; for example, 12 of 20 ends the paging. A full
        // final page leaves this true, so the next read returns nothing and then sets it to false.
        hasOlder = page.size() == PAGE_SIZE;
        if (page.isEmpty()) {
            return 0;
        }
        // The store gives the newest first.
        Collections.reverse(page);
        // Once reversed, the page is oldest first, so inserting it at 0 keeps messages in order.
        messages.addAll(0, page);
        int count = chats.size();
        rebuildList();
        // The gain is counted after rebuilding, so it includes the divider rows added along with
        // the page.
        return chats.size() - count;
    }

    private void rebuildList() {
        chats.clear();
        // last starts at 0, so the first message always gets a divider. With messages at 0, 3 and
        // 9 minutes, dividers go above the first and the third. A gap of exactly 5 minutes gets
        // none, because the test is strictly greater.
        long last = 0;
        for (ChatMessage message : messages) {
            if (message.getTime() - last > DIVIDER_GAP) {
                chats.add(ChatMessage.createAt(message.getTime()));
            }
            last = message.getTime();
            chats.add(message);
        }
        // The whole list is rebuilt and redrawn on every change, including a single appended
        // message.
        adapter.notifyDataSetChanged();
    }

    private void addMessage(ChatMessage message) {
        messages.add(message);
        rebuildList();
        // After an append, the list always jumps to the newest row.
        chatList.setSelection(chats.size() - 1);
    }

    /**
     * From SendView and SendExtraView: ToMore and ToText switch between the two, anything else is
     * sent to the other user.
     */
    @Override
    public void onSend(MessageType type, Object content) {
        if (type == MessageType.ToMore) {
            sendView.setVisibility(View.GONE);
            sendExtraView.setVisibility(View.VISIBLE);
        } else if (type == MessageType.ToText) {
            sendExtraView.setVisibility(View.GONE);
            sendView.setVisibility(View.VISIBLE);
        } else {
            // No record id is passed, so MsService stores this as a new message. content is only
            // converted with toString here.
            getService().sendChatMessage(user, name, content.toString(), this);
        }
    }

    /**
     * A sent message (flag 1) or a failed one (flag 2), already stored by MsService. A resent
     * message keeps its id and replaces the failed one.
     */
    @Override
    public void onResult(ChatMessage message, boolean success) {
        // Ids of 0 or less never match, so a first send is simply appended. A resend removes the
        // old entry, and addMessage then puts the new one at the bottom.
        for (int i = 0; i < messages.size(); i++) {
            if (message.getId() > 0 && messages.get(i).getId() == message.getId()) {
                messages.remove(i);
                break;
            }
        }
        addMessage(message);
    }

    /**
     * Every message MsService receives; only this conversation's private messages are shown.
     */
    @Override
    public void onMessage(ChatRecord record) {
        // Group or other message types, and messages from other users, are not shown here.
        if (record.getMsgType() == 0 && record.getTaName().equals(user)) {
            ChatMessage message = new ChatMessage(record);
            // MsService stores a nudge as a tip line (flag 4).
            if ("振动了一下！".equals(message.getMessage())) {
                message.setFlag(4);
            }
            addMessage(message);
        }
    }

    /**
     * SendView's book button (a null message) shows or hides the player of the book being
     * listened to; what 0 from the theme picker carries the bought background's picture.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // When the player is hidden, updateView is called instead of setVisibility.
        if (msg == null) {
            if (seekbarView.getVisibility() == View.VISIBLE) {
                seekbarView.setVisibility(View.GONE);
            } else {
                seekbarView.updateView();
            }
        } else if (msg.what == 0) {
            String url = (String) msg.obj;
            // The URL is saved before it is shown, so initData can reapply it the next time the
            // chat opens.
            new AccountStore(this).putString2("chat_bg", url);
            showTheme(url);
        }
        return true;
    }

    private void showTheme(String url) {
        // A null or empty URL leaves the current background in place.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The screen size is passed as the load size; when the result is null, the background
        // stays unchanged.
        ImageLoader.getInstance(this).load(url, dm.widthPixels, dm.heightPixels, 0, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap, String url) {
                if (bitmap != null) {
                    chatList.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                }
            }

            @Override
            public void onProgress(int percent) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on, so the captures and picks started from SendExtraView reach
        // it.
        sendExtraView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This pairs with removeListener in onPause, so the callbacks only arrive while the chat
        // is in front.
        getService().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getService().removeListener(this);
        // Any playing voice message stops when the user leaves the chat, and the player itself is
        // released in onDestroy.
        adapter.stopPlayback();
        // Messages that came in while the conversation was open are read.
        MsApplication.getInstance().getConfig().markRead(user);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.releasePlayer();
    }

    @Override
    public boolean interceptBack() {
        // Returning true uses up the back press to close the face panel; false lets MasterActivity
        // handle it.
        if (sendView.getFaceViewState() == View.VISIBLE) {
            sendView.hideFaceView();
            return true;
        }
        return false;
    }
}
