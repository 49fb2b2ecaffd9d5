/*
 * handle routes by path: api.ashx goes to answer, img.ashx serves from files (with a generated
 * default image for a known user's "U" + username key), /web/ serves pages, and anything else gets
 * a 404 with no body. answer splits the body at its last "&sig=", requires md5(signed part +
 * md5(secret)) to match, and takes as caller the user whose username equals the apikey. It runs
 * the action while holding the instance lock, the same lock newUser takes. Every correctly signed
 * call, whether or not an action knows its method, is then appended to calls for lastCall and
 * count. A missing or wrong signature answers "0" and is not recorded. start() must run before
 * baseUrl(), which reads the port the system chose when the server was bound.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's HTTP API server (not the real service): listens on loopback only and
 * answers "api.ashx" calls the way the app's ApiManager/NetworkTask read them, with its users and
 * data kept in memory from call to call. Requests are checked against their md5 signature. Actions
 * are registered by name; unknown actions answer "" (the app's "empty" status). It also serves the
 * web pages the app opens and the images under img.ashx.
 */
public class ApiStandIn {

    /** One API call: its parameters and the calling user (null for device/anonymous keys). */
    public static class Call {
        public final Map<String, String> params;
        public final Map<String, Object> user;
        /** The body of an upload (multipart/form-data), else null. */
        public byte[] upload;

        Call(Map<String, String> params, Map<String, Object> user) {
            this.params = params;
            this.user = user;
        }

        public String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        public int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public interface Action {
        String run(Call call);
    }

    /** Keys that sign with themselves as the secret; any other key signs with its first 5 chars. */
    private static final List<String> FIXED_KEYS = List.of("regist", "account", "SendCodex", "track");
    private static final Pattern FIELD = Pattern.compile("\\{([A-Za-z_][A-Za-z0-9_]*)(\\s+t=[^}]*)?\\}");
    private static final Pattern SECTION = Pattern.compile("<([A-Za-z_][A-Za-z0-9_]*)>(.*?)</\\1>", Pattern.DOTALL);

    private final Map<String, Action> actions = new ConcurrentHashMap<>();
    /** Users by username; each user is a map of the fields that reply templates name. */
    public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    /** Device id (the app's device account) → username. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Verification codes sent, by phone number. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Served files (img.ashx?key=...) by key. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Web pages by path under web/. */
    public final Map<String, String> pages = new ConcurrentHashMap<>();
    /** Feedback sent from the registration screen (ReqMsg), as "username:msg". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Every call answered, in order, with its parameters: tests read what the app sent. */
    public final List<Map<String, String>> calls = new ArrayList<>();

    private final Random random = new Random();
    private HttpServer server;
    private int nextUserId = 100001;

    public ApiStandIn() {
        AccountActions.install(this);
        BeachActions.install(this);
        PayActions.install(this);
        ChatActions.install(this);
        ScreenActions.install(this);
        pages.put("agree.html", page("隐私政策", "使用前请阅读并同意隐私政策。"));
        pages.put("user.html", page("用户协议", "用户协议"));
        pages.put("privacy.html", page("隐私政策", "隐私政策"));
        pages.put("help.html", page("帮助", "帮助"));
        pages.put("share.html", page("分享", "分享"));
    }

    private static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>" + body + "</p></body></html>";
    }

    public void register(String method, Action action) {
        actions.put(method, action);
    }

    /** The action registered for method, or null: an area that answers more of a method wraps it. */
    public Action action(String method) {
        return actions.get(method);
    }

    public ApiStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null)
            server.stop(0);
    }

    /** The base URL the app takes as its "url_host": http://127.0.0.1:port/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized Map<String, Object> newUser(String name, int sex) {
        Map<String, Object> user = new ConcurrentHashMap<>();
        int id = nextUserId++;
        user.put("username", String.valueOf(id));
        user.put("userid", id);
        user.put("name", name == null || name.isEmpty() ? "用户" + id : name);
        user.put("sex", sex);
        user.put("balance", 100);
        user.put("card", "false");
        user.put("isvip", "false");
        user.put("prostate", 0);
        user.put("count4", 0);
        users.put((String) user.get("username"), user);
        return user;
    }

    /** Renders a reply template: {field} placeholders and <name>…</name> sections (a map or a list). */
    public static String render(String template, Map<String, ?> data) {
        Matcher s = SECTION.matcher(template);
        StringBuffer out = new StringBuffer();
        while (s.find()) {
            Object value = data.get(s.group(1));
            StringBuilder part = new StringBuilder();
            if (value instanceof Map) {
                part.append(render(s.group(2), (Map<String, ?>) value));
            } else if (value instanceof List) {
                for (Object item : (List<?>) value)
                    part.append(render(s.group(2), (Map<String, ?>) item));
            }
            s.appendReplacement(out, Matcher.quoteReplacement(part.toString()));
        }
        s.appendTail(out);
        Matcher f = FIELD.matcher(out.toString());
        StringBuffer result = new StringBuffer();
        while (f.find()) {
            Object value = data.get(f.group(1));
            f.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        f.appendTail(result);
        return result.toString();
    }

    /** The calling user rendered with the call's format template. */
    public static String reply(Call call, Map<String, ?> data) {
        return render(call.get("format"), data);
    }

    static String md5(String value) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String newCode() {
        return String.format("%04d", random.nextInt(10000));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type = "text/plain; charset=utf-8";
        if (path.endsWith("api.ashx")) {
            String raw = ex.getRequestURI().getRawQuery();
            byte[] sent = readAll(ex.getRequestBody());
            // An upload (ApiClient.upload) signs its query and sends the file as multipart/form-data.
            boolean multipart = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/");
            String form = multipart ? "" : new String(sent, StandardCharsets.UTF_8);
            body = answer(raw != null && form.isEmpty() ? raw : form, multipart ? sent : null)
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("img.ashx")) {
            String key = query(ex.getRequestURI().getRawQuery()).get("key");
            body = key == null ? null : files.get(key);
            // A user's avatar ("U" + username) that was never uploaded: a plain default one.
            if (body == null && key != null && key.startsWith("U") && users.containsKey(key.substring(1)))
                body = Png.solid(48, 48, 0x90a4ae);
            type = "image/png";
        } else if (path.startsWith("/web/")) {
            String html = pages.get(path.substring(5));
            body = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            body = null;
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    /** Checks the signature, finds the caller and runs the action named by "method". */
    String answer(String body, byte[] upload) {
        int sigAt = body.lastIndexOf("&sig=");
        if (sigAt < 0)
            return "0";
        String signed = body.substring(0, sigAt);
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : signed.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                params.put(pair.substring(0, i), pair.substring(i + 1).replace("(x)", "+"));
        }
        String apikey = params.getOrDefault("apikey", "");
        String secret = FIXED_KEYS.contains(apikey) ? apikey : apikey.length() >= 5 ? apikey.substring(0, 5) : apikey;
        if (!md5(signed + md5(secret)).equals(body.substring(sigAt + 5)))
            return "0";
        Action action = actions.get(params.getOrDefault("method", ""));
        String reply = "";
        if (action != null) {
            synchronized (this) {
                Call call = new Call(params, users.get(apikey));
                call.upload = upload;
                reply = action.run(call);
            }
        }
        synchronized (calls) {
            calls.add(params);
        }
        return reply;
    }

    /** The parameters of the app's last call of the method, or null. */
    public Map<String, String> lastCall(String method) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (method.equals(calls.get(i).get("method")))
                    return calls.get(i);
            }
        }
        return null;
    }

    /** How many times the app has called the method. */
    public int count(String method) {
        synchronized (calls) {
            return (int) calls.stream().filter(c -> method.equals(c.get("method"))).count();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
