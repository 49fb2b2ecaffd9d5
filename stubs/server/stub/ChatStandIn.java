/*
 * start first brings up the in-process Ice adapter with the session manager, because the router's
 * config names that servant's proxy. It then launches glacier2router on a free port and polls the
 * port for up to ten seconds; if the router exits or time runs out, it stops and throws with the
 * router's log. A login fills controls and logins in create and fills receivers in InitCallback.
 * destroy removes a receiver only while it is still the one that session set, so a newer login's
 * receiver outlives an older session. Each Sent records delivered false when the recipient had no
 * receiver or the call failed.
 */
package stub;

import LanmeRa.CallbackReceiverPrx;
import LanmeRa.CallbackReceiverPrxHelper;
import LanmeRa._ChatSessionDisp;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the chat server (not the real service), on loopback only. It runs Debian's
 * glacier2router (/usr/bin/glacier2router) as the router the app logs in through, with every
 * password accepted, and is itself that router's Glacier2 session manager: each login gets a
 * LanmeRa::ChatSession servant. InitCallback keeps the user's receiver; Send(username, message)
 * hands the named user's receiver a ChatRecord JSON from the sender (taname, name, msg, msgtype 0,
 * sendtime) as MsService reads it. Tests point the app at host() and port() (AppConfig.MPC_DOMAIN
 * and MPC_PORT, or the "ice_host" preference), see who is online with registered(), read what the
 * app sent in sent, and push messages with sendTo. connect(user) logs another user in through the
 * router (a Peer that keeps what it receives); drop(user) makes the router drop that user's session.
 */
public class ChatStandIn {

    public static final String HOST = "127.0.0.1";

    /** One Send call made by a user of the app. */
    public static class Sent {
        public final String from;
        public final String to;
        public final String message;
        public final boolean delivered;

        Sent(String from, String to, String message, boolean delivered) {
            this.from = from;
            this.to = to;
            this.message = message;
            this.delivered = delivered;
        }
    }

    /** Sender display names by username (the "name" field); AppHost looks them up in the API stand-in's users. */
    public java.util.function.Function<String, String> nameOf = from -> from;
    /** Every Send call, in order: tests read what the app sent. */
    public final List<Sent> sent = Collections.synchronizedList(new ArrayList<>());
    /** The user of every session created, in order: a new entry is a new login. */
    public final List<String> logins = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, CallbackReceiverPrx> receivers = new ConcurrentHashMap<>();
    private final Map<String, Glacier2.SessionControlPrx> controls = new ConcurrentHashMap<>();
    private final List<Peer> peers = Collections.synchronizedList(new ArrayList<>());
    private Ice.Communicator communicator;
    private Ice.ObjectAdapter adapter;
    private Process router;
    private File dir;
    private int port;

    public ChatStandIn start() throws Exception {
        Ice.InitializationData initData = new Ice.InitializationData();
        initData.properties = Ice.Util.createProperties();
        initData.properties.setProperty("ChatStandIn.Endpoints", "tcp -h " + HOST + " -p 0");
        initData.properties.setProperty("Ice.ThreadPool.Server.SizeMax", "4");
        communicator = Ice.Util.initialize(initData);
        adapter = communicator.createObjectAdapter("ChatStandIn");
        Ice.ObjectPrx manager = adapter.add(new SessionManager(), new Ice.Identity("sessionmanager", "ChatStandIn"));
        adapter.activate();

        port = freePort();
        dir = Files.createTempDirectory("chat-standin").toFile();
        File config = new File(dir, "glacier2router.conf");
        try (PrintWriter out = new PrintWriter(config, "UTF-8")) {
            out.println("Glacier2.InstanceName=Glacier2");
            out.println("Glacier2.Client.Endpoints=tcp -h " + HOST + " -p " + port);
            out.println("Glacier2.Server.Endpoints=tcp -h " + HOST);
            out.println("Glacier2.PermissionsVerifier=Glacier2/NullPermissionsVerifier");
            out.println("Glacier2.SessionManager=" + communicator.proxyToString(manager));
            out.println("Glacier2.SessionTimeout=30");
            out.println("Ice.Warn.Connections=1");
        }
        router = new ProcessBuilder("/usr/bin/glacier2router", "--Ice.Config=" + config.getAbsolutePath())
                .redirectErrorStream(true)
                .redirectOutput(new File(dir, "glacier2router.log"))
                .start();
        long end = System.currentTimeMillis() + 10000;
        while (!listening()) {
            if (!router.isAlive() || System.currentTimeMillis() > end) {
                String log = new String(Files.readAllBytes(new File(dir, "glacier2router.log").toPath()), "UTF-8");
                stop();
                throw new IOException("glacier2router did not start: " + log);
            }
            Thread.sleep(50);
        }
        return this;
    }

    public void stop() {
        for (Peer peer : new ArrayList<>(peers))
            peer.close();
        if (router != null) {
            router.destroy();
            try {
                router.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            router = null;
        }
        if (communicator != null) {
            communicator.destroy();
            communicator = null;
        }
        receivers.clear();
    }

    public String host() {
        return HOST;
    }

    /** The router's client port: the app's AppConfig.MPC_PORT. */
    public int port() {
        return port;
    }

    /** Users whose receiver is registered (logged in and InitCallback done). */
    public Set<String> registered() {
        return new TreeSet<>(receivers.keySet());
    }

    /** The router drops `user`'s session, as when it expires: the session is destroyed and the client's connection closed. */
    public void drop(String user) {
        Glacier2.SessionControlPrx control = controls.remove(user);
        if (control != null)
            control.destroy();
    }

    /** Logs `user` in through the router with a receiver, as the app does. */
    public Peer connect(String user) throws Exception {
        Peer peer = new Peer(user);
        peers.add(peer);
        return peer;
    }

    /** Another user's chat client: what it receives (ChatRecord JSON) is kept in received. */
    public class Peer {
        public final List<String> received = Collections.synchronizedList(new ArrayList<>());
        private final Ice.Communicator client;

        Peer(String user) throws Exception {
            Ice.InitializationData initData = new Ice.InitializationData();
            initData.properties = Ice.Util.createProperties();
            initData.properties.setProperty("Ice.Default.Router", "Glacier2/router:tcp -h " + HOST + " -p " + port);
            client = Ice.Util.initialize(initData);
            Glacier2.RouterPrx router = Glacier2.RouterPrxHelper.checkedCast(client.getDefaultRouter());
            LanmeRa.ChatSessionPrx session = LanmeRa.ChatSessionPrxHelper.uncheckedCast(router.createSession(user, ""));
            Ice.ObjectAdapter callbacks = client.createObjectAdapterWithRouter("", router);
            Ice.Identity id = new Ice.Identity(UUID.randomUUID().toString(), router.getCategoryForClient());
            callbacks.add(new LanmeRa._CallbackReceiverDisp() {
                @Override
                public void Receive(String message, Ice.Current current) {
                    received.add(message);
                }
            }, id);
            callbacks.activate();
            session.InitCallback(CallbackReceiverPrxHelper.uncheckedCast(callbacks.createProxy(id)));
        }

        public void close() {
            peers.remove(this);
            client.destroy();
        }
    }

    /** Sends `to` a private message (msgtype 0) as if user `from` had sent it; false if `to` is not online. */
    public boolean sendTo(String to, String from, String message) {
        return deliver(to, record(from, message));
    }

    /** Hands `to`'s receiver one raw ChatRecord JSON (any msgtype/options); false if it is not online or fails. */
    public boolean deliver(String to, String json) {
        CallbackReceiverPrx receiver = receivers.get(to);
        if (receiver == null)
            return false;
        try {
            receiver.Receive(json);
            return true;
        } catch (Ice.LocalException e) {
            return false;
        }
    }

    /** The ChatRecord JSON of a private message from `from`. */
    public String record(String from, String message) {
        JSONObject record = new JSONObject();
        try {
            record.put("taname", from);
            record.put("name", nameOf.apply(from));
            record.put("msg", message);
            record.put("msgtype", 0);
            record.put("sendtime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return record.toString();
    }

    private boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName(HOST))) {
            return socket.getLocalPort();
        }
    }

    private class SessionManager extends Glacier2._SessionManagerDisp {
        @Override
        public Glacier2.SessionPrx create(String userId, Glacier2.SessionControlPrx control, Ice.Current current) {
            Ice.ObjectPrx proxy = current.adapter.add(new ChatSessionI(userId),
                    new Ice.Identity(UUID.randomUUID().toString(), "session"));
            controls.put(userId, control);
            logins.add(userId);
            return Glacier2.SessionPrxHelper.uncheckedCast(proxy);
        }
    }

    private class ChatSessionI extends _ChatSessionDisp {
        private final String user;
        private CallbackReceiverPrx receiver;

        ChatSessionI(String user) {
            this.user = user;
        }

        @Override
        public void InitCallback(CallbackReceiverPrx proxy, Ice.Current current) {
            receiver = CallbackReceiverPrxHelper.uncheckedCast(proxy.ice_invocationTimeout(5000));
            receivers.put(user, receiver);
        }

        @Override
        public void Send(String username, String message, Ice.Current current) {
            sent.add(new Sent(user, username, message, sendTo(username, user, message)));
        }

        @Override
        public void destroy(Ice.Current current) {
            if (receiver != null)
                receivers.remove(user, receiver);
            current.adapter.remove(current.id);
        }
    }
}
