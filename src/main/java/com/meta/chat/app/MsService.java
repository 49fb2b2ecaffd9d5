/*
 * Keeps one chat session per user alive inside an Android service and spreads its traffic to the
 * app. connect stores the username, closes any old session and starts a background login. It then
 * requests remote config and ads and starts the chat-room message loop. After a successful login,
 * startSession installs the chat listener and sets a repeating wakeup alarm that restarts this
 * service. Each restart, and each connectivity, screen-on or unlock broadcast, calls
 * resumeSession, which either refreshes the live session or logs in again. Incoming messages are
 * stored by type, passed to registered BeachView listeners on the main handler, and may raise a
 * system notification while the app is in the background.
 */
package com.meta.chat.app;

import LanmeRa.Callback_ChatSession_Send;

import Glacier2.CannotCreateSessionException;
import Glacier2.PermissionDeniedException;

import Ice.LocalException;

import session.BeachView;
import session.ChatListener;
import session.ChatSession;
import session.LoginListener;
import session.MessageCallback;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;

import app.storage.AccountStore;
import app.storage.ImageLoader;

import app.model.ChatMessage;
import app.model.ChatRecord;
import app.model.Channel;
import app.model.JsonItem;
import app.model.JsonRecord;
import app.model.UserProfile;

import com.ralsanix.app.R;

import app.util.CommonUtils;
import app.util.Logger;
import app.util.NumberParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import app.net.ApiManager;
import app.net.ResponseHandler;

/**
 * The API-level annotations let version-specific calls compile; the NotificationChannel code still
 * checks SDK_INT at runtime.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MsService extends Service {

    /**
     * Set only by connect. resumeSession and chatListener.onError log in again with it, and
     * resumeSession does nothing while it is null.
     */
    public String username;
    /**
     * Fallback result callback that sendChatMessage uses when the caller passes no
     * MessageCallback.
     */
    public MessageCallback defaultListener;

    private static final String CHANNEL_ID = "chat";
    public static final String CHANNEL_NAME = "会话消息";
    private ConnectivityManager connectivityManager;
    /**
     * Written only by networkReceiver, so it stays null until a connectivity broadcast has been
     * handled, and chatRoomTask pushes nothing until then.
     */
    private NetworkInfo networkInfo;

    /**
     * startSession and cancelRefreshAlarm build the same intent with this extra and the same
     * request code, so their PendingIntents match and cancel removes the alarm set earlier.
     */
    private static final String REFRESH_EXTRA = "refresh";
    private static final int REQUEST_CODE = 0;
    /**
     * Null means not logged in. It is read and written inside methods that hold this service's
     * monitor.
     */
    private ChatSession session = null;
    /**
     * True from the start of login until its worker thread finishes; it stops resumeSession from
     * starting a second login at the same time.
     */
    private boolean connecting;

    public long refreshInterval;
    /**
     * Elapsed-realtime time of the first alarm after login, in the same clock that
     * AlarmManager.ELAPSED_REALTIME_WAKEUP uses.
     */
    public long nextRefreshTime;

    private Handler mainHandler;

    /**
     * An unsynchronized list. Both delivery paths copy it before looping, so a listener that
     * removes itself during onMessage does not break the iteration.
     */
    private List<BeachView> listeners = new LinkedList<BeachView>();

    /**
     * Gives clients in the same process a direct reference to the running service.
     */
    public class LocalBinder extends Binder {

        public MsService getService() {
            return MsService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Connectivity changes refresh the cached network state. Screen-on and unlock only try
            // to resume the session.
            if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = connectivityManager.getActiveNetworkInfo();
                //检查是否存在网络连接
                ApiManager api = ApiManager.getInstance();
                // The session is resumed before ApiManager is told the network is up.
                if (networkInfo != null && networkInfo.isAvailable()) {
                    MsService.this.resumeSession();
                    api.setNetConnected(true);
                } else {
                    api.setNetConnected(false);
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                //唤醒
                MsService.this.resumeSession();
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                //解屏
                MsService.this.resumeSession();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so this handler posts to the main
        // looper. All listener callbacks and chatRoomTask run there.
        mainHandler = new Handler();

        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered for the service's whole lifetime and unregistered in onDestroy.
        registerReceiver(MsService.this.networkReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops a late broadcast from starting a login while logout runs.
        MsService.this.unregisterReceiver(networkReceiver);
        logout();
        super.onDestroy();
    }

    @Override
    public synchronized void onStart(Intent intent, int id) {
        resumeSession();
    }

    /**
     * Called on the login thread once a ChatSession has been built. It holds the monitor, so it
     * cannot overlap logout or resumeSession.
     */
    private synchronized void startSession(ChatSession session) {
        this.session = session;

        // Removing the old alarm first leaves only one repeating refresh alarm, even after
        // repeated logins.
        cancelRefreshAlarm();
        session.setListener(chatListener, false);

        Intent refreshIntent = new Intent(this, MsService.class);
        refreshIntent.putExtra(REFRESH_EXTRA, true);
        PendingIntent op = PendingIntent.getService(this, REQUEST_CODE,
                refreshIntent, 0);

        refreshInterval = session.getRefreshInterval();
        // Example: with an interval of 60000 and elapsedRealtime at 1,000,000, the alarm first
        // fires at 1,060,000 and then every 60000 ms, waking the device each time.
        nextRefreshTime = SystemClock.elapsedRealtime() + refreshInterval;

        ((AlarmManager) getSystemService(ALARM_SERVICE))
                .setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        nextRefreshTime, refreshInterval, op);
    }

    /**
     * The loginError text is not passed on, because onLoginError takes no argument. The listener
     * is always called on the main handler.
     */
    private synchronized void notifyLoginError(final String loginError) {
        final LoginListener listener = loginListener;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoginError();
                }
            });
        }
    }

    /**
     * Stops the refresh alarm and clears the notification with id 0. logout calls it once the
     * session is closed.
     */
    private void cancelNotification() {
        cancelRefreshAlarm();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(0);
    }

    /**
     * With a live session it only refreshes. Without one it logs in with the stored username, but
     * only if no login is already running.
     */
    private synchronized void resumeSession() {
        ChatSession s = session;
        if (s == null) {
            String username = this.username;
            // A login still in progress is left to finish: one login at a time.
            if (username != null && !connecting) {
                login(username);
            }
        } else {
            s.refresh();
        }
    }

    private void cancelRefreshAlarm() {
        Intent refreshIntent = new Intent(this, MsService.class);
        refreshIntent.putExtra(REFRESH_EXTRA, true);
        PendingIntent op = PendingIntent.getService(this, REQUEST_CODE,
                refreshIntent, 0);

        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(op);
    }

    public String sliceRoomMsgs;
    public int topCount = 15;

    public List<ChatRecord> roomMessages;

    /**
     * 加载聊天室消息并启动聊天室消息的定时循环
     */
    private void initRoomMessages() {
        mainHandler.removeCallbacks(chatRoomTask);
        this.roomMessages = new ArrayList<ChatRecord>();
        // Loads up to 1000 stored chat-room records as the pool that the random pushes draw from.
        if (MsApplication.getInstance().getConfig().getChatRooms(1000) != null)
            this.roomMessages.addAll(MsApplication.getInstance().getConfig().getChatRooms(
                    1000));
        AccountStore as = new AccountStore(this);
        // Stored values serve until loadConfig's response replaces them. topcount falls back to 15
        // when the stored value is missing or cannot be parsed.
        sliceRoomMsgs = as.getConfig("sliceroommsgs");
        topCount = NumberParser
                .parseInt(as.getConfig("topcount"), 15);
        chatRoomTask.run();
    }

    /**
     * 在当前时间段内随机推送一条聊天室消息,并按时间段的间隔重新排期
     */
    private Runnable chatRoomTask = new Runnable() {
        // Each run picks the time slice that contains the current time. Outside every slice it
        // only waits 60 seconds and checks again.
        public void run() {
            TimeSlice ts = matchTimeSlice(sliceRoomMsgs);
            int time = 60;
            if (ts != null) {
                // A message is pushed only when the network is up, the app is in the foreground
                // and the pool holds more than 10 records.
                if (networkInfo != null
                        && networkInfo.isAvailable()
                        && isAppInForeground() && roomMessages.size() > 10) {
                    // The index runs from 0 to size minus 2.
                    int position = new Random().nextInt(roomMessages.size() - 1);
                    final ChatRecord r = roomMessages.get(position);
                    // The reused record is stamped with the current time before it is shown.
                    r.setSendTime(CommonUtils.formatTime(System.currentTimeMillis(),
                            "yyyy/MM/dd HH:mm:ss"));
                    // With topCount 15, pushes 1 to 15 go out unchanged. On the 16th the counter
                    // reaches 16, is reset to 0 and that record gets its default options.
                    messageCounter++;
                    if (messageCounter > topCount) {
                        messageCounter = 0;
                        r.setDefaultOptions();
                    }
                    final ChatMessage cm = new ChatMessage(r);
                    MsApplication.getInstance().getConfig().instance.addRoomMessage(cm);
                    final List<BeachView> listeners = new ArrayList<BeachView>(MsService.this.listeners);
                    // The listener list is copied above, so changes to it after this point do not
                    // affect this delivery.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            for (BeachView listener : listeners) {
                                listener.onMessage(r);
                            }
                        }
                    });
                }
                // The delay is random in the range from min up to, but not including, max.
                // Example: slice intervals 30-90 give nextInt(60) plus 30, so 30 to 89 seconds.
                time = new Random().nextInt(ts.getMaxInterval()
                        - ts.getMinInterval())
                        + ts.getMinInterval();
            }
            AccountStore as = new AccountStore(MsService.this);
            // VIP users get the delay doubled, for example 45 becomes 90 seconds.
            if (as.getUser().isVip())
                time = time * 2;
            Logger.debug("chatRoomMsgsTask", "time = " + time);

            // Converts seconds to milliseconds. The task always reschedules itself, so the loop
            // runs until initRoomMessages removes it.
            mainHandler.postDelayed(chatRoomTask, time * 1000);
        }
    };

    public int messageCounter = 0;
    /**
     * Requests the getConfig action asynchronously. The response updates the slice spec and
     * topCount and may replace the chat-room pool.
     */
    private void loadConfig() {
        ResponseHandler handler = new ResponseHandler(this, new ResponseHandler.Callback() {
            @Override
            public void onResponse(int code, Object data, String action) {
                if (action.equals("getConfig")) {
                    JsonItem json = new JsonItem(data.toString());
                    AccountStore as = new AccountStore(MsService.this);
                    sliceRoomMsgs = json.getString("sliceroommsgs");
                    // A topcount of -1 from getInt falls back to 15.
                    topCount = json.getInt("topcount") == -1 ? 15 : json.getInt("topcount");
                    // The pool is rebuilt only when the msgs text differs from the stored copy.
                    // saveConfig then stores the new JSON, so the same text does not trigger a
                    // rebuild next time.
                    if (!as.getConfig("msgs")
                            .equals(json.getString("msgs"))) {
                        reloadMessages(json.getString("msgs"));
                    }
                    as.saveConfig(json);
                }
            }
        }, "getConfig");
        ApiManager.getInstance().dispatch(handler);
    }

    private void reloadMessages(final String msgs) {
        // Runs on the main handler, the same thread chatRoomTask reads roomMessages on, so the
        // pool is never swapped out in the middle of a tick.
        mainHandler.post(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(msgs)) {
                    // Splits on CRLF, one group message per line. The old group is cleared first,
                    // then the pool is reloaded from the store, capped at 1000.
                    String[] tmpMessages = msgs.split("\r\n");
                    if (tmpMessages.length > 0) {
                        MsApplication.getInstance().getConfig().clearGroup();
                        for (int i = 0; i < tmpMessages.length; i++) {
                            MsApplication.getInstance().getConfig().saveGroupMessage(tmpMessages[i]);
                        }
                        roomMessages.clear();
                        roomMessages.addAll(MsApplication.getInstance().getConfig().getChatRooms(1000));
                    }
                }
            }
        });
    }

    /**
     * One part of the slice spec, written as start-end,min-max, with times given as H:MM.
     */
    public class TimeSlice {
        /**
         * If the time part cannot be parsed, start and end both stay 0, and no current time can
         * satisfy 0 < t < 0, so such a slice never matches.
         */
        private float start = 0, end = 0;
        private int minInterval = 10, maxInterval = 20;

        /**
         * Example: "8:30-22:00,30-90" gives start 8.30, end 22.00 and intervals 30 and 90. Without
         * a comma, strs[1] throws; the exception is swallowed and any values not yet parsed keep
         * their defaults.
         */
        public TimeSlice(String ts) {
            try {
                String[] strs = ts.split(",");
                String[] times = strs[0].split("-");
                String[] intervals = strs[1].split("-");
                if (times.length > 1) {
                    start = NumberParser
                            .parseFloat(times[0].replace(":", "."), 0);
                    end = NumberParser
                            .parseFloat(times[1].replace(":", "."), 24);
                }
                if (intervals.length > 1) {
                    minInterval = NumberParser
                            .parseInt(intervals[0], 10);
                    maxInterval = NumberParser
                            .parseInt(intervals[1], 20);
                }
            } catch (Exception e) {

            }
        }

        public float getEnd() {
            return end;
        }

        public float getStart() {
            return start;
        }

        public int getMaxInterval() {
            return maxInterval;
        }

        public int getMinInterval() {
            return minInterval;
        }

    }

    /**
     * Building the ChatSession can throw Glacier2 and Ice exceptions, so it happens on a new
     * thread. connecting is set under the monitor before that thread starts.
     */
    public synchronized void login(final String id) {
        connecting = true;

        new Thread(new Runnable() {
            public void run() {
                try {
                    // startSession runs only if the constructor returns. Any of the three caught
                    // failures leads to loginListener.onLoginError, which retries after 30
                    // seconds.
                    startSession(new ChatSession(mainHandler, id));
                } catch (CannotCreateSessionException e) {
                    e.printStackTrace();

                    notifyLoginError(String.format("Session creation failed: %s", e.toString()));
                } catch (PermissionDeniedException e) {
                    e.printStackTrace();

                    notifyLoginError(String.format("Login failed: %s", e.toString()));
                } catch (LocalException e) {
                    e.printStackTrace();

                    notifyLoginError(String.format("Login failed: %s", e.toString()));
                } finally {
                    // Cleared under the monitor whatever the outcome, so the next resumeSession
                    // can try again.
                    synchronized (MsService.this) {
                        connecting = false;
                    }
                }
            }
        })

                .start();

    }

    private LoginListener loginListener = new LoginListener() {
        @Override
        public void onLoginError() {
            Logger.debug("ice", "onLoginError:");
            // onLoginError is only reached from a runnable posted to mainHandler, so this handler
            // is also bound to the main looper.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resumeSession();
                }
            }, 30000);
        }

        @Override
        public void onLoginInProgress() {
            Logger.debug("ice", "onLoginInProgress");
        }

        @Override
        public void onLogin() {
            Logger.debug("ice", "onLogin");
        }

        @Override
        public void onConnectConfirm() {
            Logger.debug("ice", "onConnectConfirm");

        }
    };

    private ChatListener chatListener = new ChatListener() {
        @Override
        public void onReceive(final String message) {
            // All work is posted to the main handler, so storing and listener delivery happen on
            // the main thread.
            Logger.debug("ice", "receive：" + message);
            mainHandler.post(new Runnable() {
                public void run() {
                    final ChatRecord r = new ChatRecord(message);
                    int type = r.getMsgType();
                    AccountStore as = new AccountStore(MsService.this);
                    // Messages from admin change account state. pay 0 grants the card. pay 2 also
                    // sets VIP. Both clear stored chats. follow 1 with no record for B plus the
                    // bottle id drops the message entirely.
                    if (r.getTaName().equals("admin")) {
                        if (r.getOptionsJson().getString("pay").equals("0")) {
                            as.putString2("hascard", "true");
                            MsApplication.getInstance().getConfig().clearChats();
                        } else if (r.getOptionsJson().getString("pay").equals("2")) {
                            as.putString2("isvip", "true");
                            as.putString2("hascard", "true");
                            MsApplication.getInstance().getConfig().clearChats();
                        } else if (r.getOptionsJson().getString("follow")
                                .equals("1")
                                && !MsApplication.getInstance().getConfig().hasRecord("B" + r.getBottleId(), 1)) {
                            return;
                        }
                    }
                    // Type 8 is neither stored nor delivered. Every other type reaches the
                    // listeners.
                    if (r.getMsgType() != 8) {
                        ChatMessage cm = new ChatMessage(r);
                        if (type == 0) {
                            // The vibration text is flagged 4 and makes the device vibrate for one
                            // second before the chat is stored.
                            if (cm.getMessage().equals("振动了一下！")) {
                                cm.setFlag(4);
                                cm.setMessage("振动了一下！");
                                Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                vb.vibrate(1000);
                            }
                            // Chats are passed to notifyChat with 1 here, while sent messages in
                            // buildMessage use 0. mergeChat's result becomes the record id that
                            // listeners see.
                            MsApplication.getInstance().getConfig().notifyChat(MsService.this, cm, 1);
                            r.setId(MsApplication.getInstance().getConfig().mergeChat(cm));
                        }
                        // 如果是访客
                        else if (type == 1)
                            MsApplication.getInstance().getConfig().recordVisit(
                                    cm.getUsername(), cm.getName(), false);
                            // 接收漂流瓶
                        else if (type == 2) {
                            MsApplication.getInstance().getConfig().saveBottle(cm);
                        }
                        // 聊天室
                        else if (type == 6) {
                            MsApplication.getInstance().getConfig().instance.addRoomMessage(cm);
                        }
                        final List<BeachView> listeners = new ArrayList<BeachView>(
                                MsService.this.listeners);
                        mainHandler.post(new Runnable() {
                            public void run() {
                                for (BeachView listener : listeners) {
                                    listener.onMessage(r);
                                }
                            }
                        });
                        //判断所在页面是否处在前台
                        if (as.getInt("tip_newmsg", 0) == 0 && !isAppInForeground() && type < 6) {
                            ImageLoader.getInstance(MsService.this.getApplication()).load(UserProfile.buildUsernameUrl(r.getTaName()), 100, 100, 0, new ImageLoader.ImageLoadCallback() {
                                @Override
                                public void onProgress(int bytesRead) {

                                }

                                @Override
                                public void onLoaded(Bitmap bitmap, String imageUrl) {
                                    showNotification(r, bitmap);
                                }
                            });

                        }
                    }
                }
            });

        }

        @Override
        public void onError() {
            Logger.debug("ice", "chatListener error");
            logout();
            login(username);
        }

        @Override
        public void onDisconnect() {

        }
    };

    /**
     * Does nothing without a session. Otherwise it closes the session and also cancels the refresh
     * alarm.
     */
    public synchronized void logout() {
        if (session != null) {
            session.close();
            session = null;

            cancelNotification();
        }
    }

    /**
     * Changes the shared list without locking. The copies made for delivery are taken on the main
     * handler's thread.
     */
    public void removeListener(BeachView listener) {
        listeners.remove(listener);
    }

    public void addListener(BeachView listener) {
        listeners.add(listener);
    }

    /**
     * Adds to the listener list and does not replace earlier listeners.
     */
    public void setMessageListener(BeachView listener) {
        addListener(listener);
    }

    /**
     * Sends the fixed body #visit to name. Success and failure are both ignored, and with no
     * session nothing is sent.
     */
    public synchronized void sendVisit(final String name) {
        if (session != null) {
            Callback_ChatSession_Send callback = new Callback_ChatSession_Send() {
                @Override
                public void response() {
                }

                @Override
                public void exception(LocalException ex) {
                }
            };
            session.send(name, "#visit", callback);
        }
    }

    public void refresh(String name) {
        sendVisit(name);
    }

    public void refreshConversation(String name) {
        sendVisit(name);
    }

    /**
     * Sends body as given, with no result reported and no local storage.
     */
    public synchronized void sendMessage(final String to, String body) {
        if (session != null) {
            Callback_ChatSession_Send callback = new Callback_ChatSession_Send() {
                @Override
                public void response() {
                }

                @Override
                public void exception(LocalException ex) {
                }
            };
            session.send(to, body, callback);
        }
    }

    /**
     * Every outcome is stored through buildMessage with flag 1 for success or 2 for failure, then
     * reported to listener, or to defaultListener if listener is null.
     */
    public synchronized void sendChatMessage(final String user,
                                             final String name, final String msg, final MessageCallback listener,
                                             final int... recordId) {
        Logger.debug("ice", "user:" + user + " ｜｜name:" + name + " ｜｜msg:" + msg.toString());
        // The optional record id defaults to 0, and buildMessage assigns the id only when it is
        // above 0.
        final int r = recordId.length > 0 ? recordId[0] : 0;
        if (session != null) {
            Callback_ChatSession_Send callback = new Callback_ChatSession_Send() {
                @Override
                public void response() {
                    ChatMessage message = buildMessage(user, name, msg,
                            1, r);
                    if (listener != null)
                        listener.onResult(message, true);
                    else if (defaultListener != null)
                        defaultListener.onResult(message, true);
                }

                @Override
                public void exception(LocalException ex) {
                    Logger.debug("ice", "LocalException:" + ex.toString());
                    ChatMessage message = buildMessage(user, name, msg,
                            2, r);
                    if (listener != null)
                        listener.onResult(message, false);
                    else if (defaultListener != null)
                        defaultListener.onResult(message, false);
                }
            };
            // A message containing both fixed phrases is sent to the server as one fixed
            // replacement body. The stored copy and the result keep the original text.
            if (msg.contains("hi，对于") && msg.contains("我的选择是")) {
                session.send(user, "同城追爱答案", callback);
            } else
                session.send(user, msg, callback);
        } else {
            // Without a session the send is reported as failed at once, and is still stored with
            // flag 2.
            ChatMessage message = buildMessage(user, name, msg,
                    2, r);
            if (listener != null)
                listener.onResult(message, false);
            else if (defaultListener != null)
                defaultListener.onResult(message, false);
        }
    }

    public void sendMessage(String user, String name, String msg, MessageCallback listener) {
        sendChatMessage(user, name, msg, listener);
    }

    public void sendTextMessage(String user, String name, String msg, MessageCallback listener) {
        sendChatMessage(user, name, msg, listener);
    }

    /**
     * After a successful GetAds response, the first channel whose location appears within
     * "splashactivity" is saved as splashAd and its image is preloaded at 500x500.
     */
    public void loadAds() {
        ResponseHandler handler = new ResponseHandler(this, new ResponseHandler.Callback() {
            @Override
            public void onResponse(int code, Object data, String action) {
                if (action.equals("GetAds") && code == 1) {
                    channels = JsonRecord.parseArray(data.toString(),
                            Channel.creator());
                    for (Channel channel : channels) {
                        if ("SplashActivity".toLowerCase().contains(
                                channel.getLocation())) {
                            AccountStore as = new AccountStore(MsService.this);
                            as.putString2("splashAd", channel.toString());
                            //预先加载图片
                            ImageLoader.getInstance(MsService.this).load(channel.getImageUrl(), 500, 500, 0, new ImageLoader.ImageLoadCallback() {
                                @Override
                                public void onProgress(int bytesRead) {

                                }

                                @Override
                                public void onLoaded(Bitmap bitmap, String imageUrl) {
                                    Logger.debug("httpTask", imageUrl + "--" + CommonUtils.md5(imageUrl));
                                }
                            });
                            break;
                        }
                    }
                }
            }
        }, "GetAds");
        // Sends the UMENG_CHANNEL metadata value as the cn header when it is present.
        String c = MsApplication.getInstance().getMetaData("UMENG_CHANNEL");
        if (!TextUtils.isEmpty(c))
            handler.putHeader("cn", c);
        ApiManager.getInstance().dispatch(handler);

    }

    /**
     * Replaced with the parsed list on each successful GetAds response.
     */
    public List<Channel> channels = new ArrayList<Channel>();

    /**
     * The order matters. The per-user config store is set up before anything reads it, and logout
     * closes the old session and alarm before the new login. Config and ads load asynchronously,
     * while the room loop's first tick runs here.
     */
    public void connect(String username) {
        this.username = username;
        MsApplication.getInstance().getConfig().init(getApplicationContext(), username);
        logout();
        login(username);
        // 加载配置文件
        loadConfig();
        // 加载广告数据
        loadAds();
        // 聊天室消息
        initRoomMessages();
    }

    public void bindUser(String username) {
        connect(username);
    }

    public synchronized String getSessionStatus() {
        // Requires a live session, because session is dereferenced without a check.
        return session.getStatus();
    }

    /**
     * Returns one TimeSlice per part separated by ';'. Because each TimeSlice swallows its own
     * errors, bad parts become non-matching slices. Empty input gives null.
     */
    public List<TimeSlice> parseTimeSlices(String tsStr) {
        try {
            if (!TextUtils.isEmpty(tsStr)) {
                String atsStrs[] = tsStr.split(";");
                LinkedList<TimeSlice> timeSlices = new LinkedList<TimeSlice>();
                for (String ts : atsStrs) {
                    timeSlices.add(new TimeSlice(ts));
                }
                return timeSlices;
            }
        } catch (Exception e) {
        }

        return null;
    }

    private TimeSlice matchTimeSlice(String tsStr) {
        try {
            // The current time becomes a float through the HH.mm pattern; 14:05 becomes 14.05 and
            // 9:30 becomes 9.3, which compares the same way as the slice values.
            float cTime = NumberParser.parseFloat(CommonUtils
                    .formatTime(System.currentTimeMillis(), "HH.mm"), 0);
            List<TimeSlice> timeSlices = parseTimeSlices(tsStr);
            for (TimeSlice timeSlice : timeSlices) {
                // Both bounds are strict. With a slice from 8.30 to 22.00, 14.05 matches but
                // exactly 22.00 does not. The first matching slice wins. A null list throws inside
                // the try and gives null.
                if (cTime > timeSlice.getStart() && cTime < timeSlice.getEnd()) {
                    return timeSlice;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 创建消息
     */
    public ChatMessage createMessage(String text, int sendMode, int srcType) {
        AccountStore as = new AccountStore(MsService.this);
        ChatMessage cm = new ChatMessage(as.getUsername(), as.getUser()
                .getName(), text, as.getUser().getSex(),
                0, srcType);
        cm.setFlag(1);
        MsApplication.getInstance().getConfig().saveChatRoom(cm);
        return cm;
    }

    /**
     * 构建消息(文本)
     */
    public ChatMessage buildMessage(String user, String name, String body,
                                    int flag, final int recordId) {
        final ChatMessage cm = new ChatMessage(user, name, body);
        if (cm.getMessage().equals("振动了一下！")) {
            cm.setFlag(4);
            cm.setMessage("振动了一下！");
            Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vb.vibrate(1000);
        } else
            cm.setFlag(flag);
        if (recordId > 0)
            cm.setId(recordId);
        MsApplication.getInstance().getConfig().saveChat(cm);
        mainHandler.post(new Runnable() {
            public void run() {
                MsApplication.getInstance().getConfig().notifyChat(MsService.this, cm, 0);
            }
        });
        return cm;
    }

    /**
     * 展示通知
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void showNotification(ChatRecord r, Bitmap bm) {
        NotificationChannel channel = null;
        String sms = r.getDisplayText();
        Intent intent = new Intent();
        intent.setClass(this, MsApplication.getInstance().getSigninClass());
        if (r.getTagType() == 5) {
            intent.putExtra("user", r.getTagHead());
            intent.putExtra("name", r.getOptionsJson2());
        } else {
            intent.putExtra("user", r.getTaName());
            intent.putExtra("name", r.getName());
        }
        // to is 1 for message type 1, 2 for type 0, and 1 for tag type 5 when the message type is
        // neither; otherwise it is left unset.
        if (r.getMsgType() == 1)
            intent.putExtra("to", 1);
        else if (r.getMsgType() == 0)
            intent.putExtra("to", 2);
        else if (r.getTagType() == 5)
            intent.putExtra("to", 1);
        PendingIntent sender = PendingIntent.getActivity(this, 100,
                intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(true); //是否在久按桌面图标时显示此渠道的通知
            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(sender)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(sms) //消息内容
                    .setWhen(System.currentTimeMillis()) //发送时间
                    .setSmallIcon(R.mipmap.ic_launcher).build(); //设置小图标
        } else {
            notification = new Notification.Builder(this)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(sender)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(sms) //消息内容
                    .setWhen(System.currentTimeMillis()) //发送时间
                    .setSmallIcon(R.mipmap.ic_launcher).build(); //设置小图标
        }

        AccountStore astor = new AccountStore(this);
        // Default sound plays only while tip_ring is 0.
        if (astor.getInt("tip_ring", 0) == 0) {
            notification.defaults = Notification.DEFAULT_SOUND;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //只在Android O之上需要渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later need the channel before they will post. Creating it again with
            // the same id is allowed, so this runs on every call.
            nm.createNotificationChannel(channel);
        }
        // The fixed id 1 makes each new notification replace the previous one.
        nm.notify(1, notification);
    }

    /**
     * Returns "wifi", the mobile network's extra info, or an empty string.
     */
    public String getNetType() {
        // Any failure, including a null extra info on a mobile network, is logged and gives an
        // empty string.
        try {
            ConnectivityManager cm = (ConnectivityManager) MsApplication.getInstance().getService().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "";
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) return "";
            String typeName = info.getTypeName().toLowerCase();
            if (typeName.equals("wifi")) {
                return "wifi";
            } else return typeName.equals("mobile") ? info.getExtraInfo().toLowerCase() : "";
        } catch (Exception e) {
            Logger.error("getNetType", e.toString());
        }
        return "";
    }

    public String getNetworkType() {
        return getNetType();
    }

    public boolean isRunning() {
        return isAppInForeground();
    }

    /**
     * True only when some running process named like this package has IMPORTANCE_FOREGROUND. A
     * null process list counts as background.
     */
    public boolean isAppInForeground() {
        Context context = getApplicationContext();
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                am.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }
}
