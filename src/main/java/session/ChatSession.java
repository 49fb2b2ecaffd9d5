/*
 * Opens a Glacier2 session in its constructor, keeps it alive, and carries chat traffic in both
 * directions. The constructor points the default router at the configured host, creates the
 * session, turns on heartbeats and registers a callback object through a routed adapter; if any
 * step fails it destroys the communicator. Incoming messages reach the Receiver on Ice threads and
 * go to the listener, or are buffered until setListener. The owner must call refresh every
 * getRefreshInterval milliseconds, and close ends the session.
 */
package session;

import Glacier2.CannotCreateSessionException;
import Glacier2.PermissionDeniedException;

import LanmeRa.CallbackReceiverPrxHelper;
import LanmeRa.Callback_ChatSession_Send;
import LanmeRa.ChatSessionPrx;
import LanmeRa.ChatSessionPrxHelper;
import LanmeRa._CallbackReceiverDisp;

import android.os.Handler;
import android.text.TextUtils;

import app.config.AppConfig;
import app.storage.AccountStore;

import com.meta.chat.app.MsApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The user's Glacier2 session with the chat server. The constructor blocks (call it off the main
 * thread); received messages go to the listener, send results are posted on the main handler.
 */
public class ChatSession {

    /**
     * Owned by this session: it is destroyed when construction fails, or from the thread that
     * close starts.
     */
    private Ice.Communicator communicator;
    private Glacier2.RouterPrx router;
    private ChatSessionPrx session;
    private Handler mainHandler;
    private ChatListener listener;
    /**
     * Messages that arrive before setListener; handed over there.
     */
    private List<String> pending = new ArrayList<String>();
    /**
     * Seconds, as the router reports it; 0 or less means no timeout.
     */
    private long sessionTimeout;
    /**
     * Set to connected, disconnected, error or closed as the session changes.
     */
    private String status;

    public ChatSession(Handler mainHandler, String id)
            throws CannotCreateSessionException, PermissionDeniedException {
        this.mainHandler = mainHandler;

        // A stored "ice_host" (ManageActivity) wins over the built-in host, as "url_host" does for the API.
        AccountStore as = new AccountStore(MsApplication.getInstance());
        String iceHost = as.getString("ice_host", "");
        if (!TextUtils.isEmpty(iceHost)) {
            // This writes the shared AppConfig field, so later readers of MPC_DOMAIN see the
            // stored host too.
            AppConfig.MPC_DOMAIN = iceHost;
        }

        Ice.InitializationData initData = new Ice.InitializationData();
        initData.properties = Ice.Util.createProperties();
        initData.properties.setProperty("Ice.Default.Router",
                "Glacier2/router:tcp -h " + AppConfig.MPC_DOMAIN + " -p " + AppConfig.MPC_PORT);
        // Ice.RetryIntervals -1 turns off automatic retries, so a failed call surfaces at once.
        initData.properties.setProperty("Ice.RetryIntervals", "-1");
        communicator = Ice.Util.initialize(initData);
        try {
            router = Glacier2.RouterPrxHelper.checkedCast(communicator.getDefaultRouter());
            // uncheckedCast makes no server round trip; the password comes from AccountStore.
            session = ChatSessionPrxHelper.uncheckedCast(router.createSession(id, as.getPassword()));
            sessionTimeout = router.getSessionTimeout();

            // Heartbeats keep the router connection (and with it the session and the callbacks) open.
            Ice.Connection connection = router.ice_getCachedConnection();
            // The ACM timeout is the session timeout in seconds; it is left at the default when
            // the router reports none.
            connection.setACM(sessionTimeout > 0 ? new Ice.IntOptional((int) sessionTimeout) : null,
                    null, new Ice.Optional<Ice.ACMHeartbeat>(Ice.ACMHeartbeat.HeartbeatAlways));
            connection.setCallback(new Ice.ConnectionCallback() {
                @Override
                public void heartbeat(Ice.Connection c) {
                }

                @Override
                public void closed(Ice.Connection c) {
                    // Runs on an Ice thread; the listener field is copied first, so a concurrent
                    // close cannot null it between the check and the call.
                    status = "disconnected";
                    ChatListener l = listener;
                    if (l != null) {
                        l.onDisconnect();
                    }
                }
            });

            Ice.ObjectAdapter adapter = communicator.createObjectAdapterWithRouter("", router);
            // Glacier2 routes callbacks only to identities in the category it assigned to this
            // client.
            Ice.Identity ident = new Ice.Identity(UUID.randomUUID().toString(), router.getCategoryForClient());
            adapter.add(new Receiver(), ident);
            adapter.activate();
            // Tells the server where to send messages; from this point Receive can be called.
            session.InitCallback(CallbackReceiverPrxHelper.uncheckedCast(adapter.createProxy(ident)));
            status = "connected";
        } catch (CannotCreateSessionException | PermissionDeniedException | RuntimeException e) {
            communicator.destroy();
            throw e;
        }
    }

    private class Receiver extends _CallbackReceiverDisp {
        @Override
        public void Receive(String message, Ice.Current current) {
            ChatListener l;
            // The lock pairs with setListener, so a message arriving while the listener is being
            // set is either buffered and flushed there or delivered directly.
            synchronized (ChatSession.this) {
                l = listener;
                if (l == null) {
                    pending.add(message);
                    return;
                }
            }
            l.onReceive(message);
        }
    }

    public void setListener(ChatListener listener, boolean b) {
        List<String> messages;
        synchronized (this) {
            this.listener = listener;
            // The buffer is copied and cleared under the lock, then delivered outside it, so the
            // listener never runs while holding this object.
            messages = new ArrayList<String>(pending);
            pending.clear();
        }
        for (String message : messages) {
            listener.onReceive(message);
        }
    }

    /**
     * Milliseconds between refresh() calls: half the router's session timeout, or a minute when
     * the router has none.
     */
    public long getRefreshInterval() {
        // Example: a 30 s session timeout gives 15000 ms, so the session is refreshed twice per
        // timeout.
        return sessionTimeout > 0 ? sessionTimeout * 1000 / 2 : 60000;
    }

    /**
     * Keeps the session alive; a session the router no longer knows (or an unreachable router)
     * is reported through onError. Does not block.
     */
    public void refresh() {
        router.begin_refreshSession(new Glacier2.Callback_Router_refreshSession() {
            @Override
            public void response() {
            }

            @Override
            public void exception(Ice.UserException ex) {
                fail();
            }

            @Override
            public void exception(Ice.LocalException ex) {
                // Both user and local failures count as a lost session.
                fail();
            }

            private void fail() {
                status = "error";
                ChatListener l = listener;
                if (l != null) {
                    l.onError();
                }
            }
        });
    }

    /**
     * Sends asynchronously; cb.response/cb.exception run on the main handler.
     */
    public void send(String to, String msg, final Callback_ChatSession_Send cb) {
        // Wraps cb so that both outcomes are posted to mainHandler instead of running on an Ice
        // thread.
        Callback_ChatSession_Send onMain = new Callback_ChatSession_Send() {
            @Override
            public void response() {
                mainHandler.post(new Runnable() {
                    public void run() {
                        cb.response();
                    }
                });
            }

            @Override
            public void exception(final Ice.LocalException ex) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        cb.exception(ex);
                    }
                });
            }
        };
        try {
            session.begin_Send(to, msg, onMain);
        } catch (Ice.LocalException ex) {
            onMain.exception(ex);
        }
    }

    /**
     * Ends the session and the communicator on a thread of its own (this may be called from an
     * Ice thread, where destroying would wait for itself).
     */
    public void close() {
        status = "closed";
        synchronized (this) {
            // With the listener cleared, messages received later are buffered rather than
            // delivered.
            listener = null;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    router.destroySession();
                } catch (Exception e) {
                }
                try {
                    communicator.destroy();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    public String getStatus() {
        return status;
    }
}
