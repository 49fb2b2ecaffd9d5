/*
 * Packets live in a map local to install, so they last only as long as that registration, while
 * the theme pictures are written into api.files when install runs. getGoods and getUserGoods fill
 * the caller's "format" template with ApiStandIn.render once per item and end every item with a
 * comma. filePart takes the bytes from the first blank line to the last "\r\n--". For an upload
 * whose body holds one part, that range is the file alone.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in server actions for the chat screen (ChatActivity and its panels): file uploads, red
 * packets and the chat themes.
 * <ul>
 * <li>upload stores the file of the multipart body in api.files under a new key and answers the
 * key; the app then shows it from img.ashx?key=...</li>
 * <li>SetPack takes "amt" coins from the sender's "balance" (3 when they are short) and keeps the
 * packet for "taname"; OpenPack by that user credits the coins once (state 1).</li>
 * <li>getGoods with cid 18 lists the themes of {@link #THEMES} (pictures in api.files);
 * BuyGoods takes the price from "balance" (3 when short) and adds one to the user's "goods"
 * (goodid → quantity), which getUserGoods lists.</li>
 * </ul>
 */
public class ChatActions {

    /** goodid, title, description, price, colour of the picture */
    public static final Object[][] THEMES = {
            {"theme-sea", "蔚蓝海洋", "海一样的聊天背景", 30, 0x4fc3f7},
            {"theme-sunset", "落日余晖", "温暖的聊天背景", 50, 0xffb74d},
            {"theme-forest", "森林", "清新的聊天背景", 80, 0x81c784}};
    public static final int THEME_CID = 18;

    private static final AtomicInteger nextPackId = new AtomicInteger(1);
    private static final AtomicInteger nextFile = new AtomicInteger(1);

    static void install(final ApiStandIn api) {
        // Red packets by id: id, username, name, taname, tname, title, amount, state, createtime.
        final Map<String, Map<String, Object>> packs = new ConcurrentHashMap<>();
        for (Object[] theme : THEMES)
            api.files.put((String) theme[0], Png.solid(90, 160, (Integer) theme[4]));

        api.register("upload", call -> {
            byte[] file = call.upload == null ? null : filePart(call.upload);
            if (call.user == null || file == null)
                return "0";
            String key = "f" + Long.toHexString(System.currentTimeMillis()) + nextFile.getAndIncrement();
            api.files.put(key, file);
            return key;
        });

        api.register("SetPack", call -> {
            if (call.user == null)
                return "0";
            int amount = call.getInt("amt", 0);
            Map<String, Object> to = api.users.get(call.get("taname"));
            if (amount <= 0 || to == null)
                return "0";
            int balance = (Integer) call.user.get("balance");
            if (amount > balance)
                return "3";
            call.user.put("balance", balance - amount);
            Map<String, Object> pack = new LinkedHashMap<>();
            pack.put("id", String.valueOf(nextPackId.getAndIncrement()));
            pack.put("username", call.user.get("username"));
            pack.put("name", call.user.get("name"));
            pack.put("taname", to.get("username"));
            pack.put("tname", to.get("name"));
            pack.put("title", call.get("tit"));
            pack.put("amount", String.valueOf(amount));
            pack.put("state", "0");
            pack.put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            packs.put((String) pack.get("id"), pack);
            return json(pack);
        });

        // Only the packet's receiver opens it; the coins go to them the first time.
        api.register("OpenPack", call -> {
            Map<String, Object> pack = packs.get(call.get("id"));
            if (call.user == null || pack == null || !pack.get("taname").equals(call.user.get("username")))
                return "0";
            if ("0".equals(pack.get("state"))) {
                call.user.put("balance", (Integer) call.user.get("balance") + Integer.parseInt((String) pack.get("amount")));
                pack.put("state", "1");
            }
            return json(pack);
        });

        api.register("getGoods", call -> {
            if (call.getInt("cid", 0) != THEME_CID)
                return "";
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < THEMES.length; i++)
                list.append(ApiStandIn.render(call.get("format"), good(api, i + 1, THEMES[i]))).append(",");
            return list.toString();
        });

        api.register("getUserGoods", call -> {
            if (call.user == null)
                return "0";
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, Integer> owned : goods(call.user).entrySet()) {
                Map<String, Object> order = new LinkedHashMap<>();
                order.put("goodid", owned.getKey());
                order.put("deposit", owned.getValue());
                order.put("expiredate", "2099/12/31");
                for (int i = 0; i < THEMES.length; i++) {
                    if (THEMES[i][0].equals(owned.getKey()))
                        order.put("good", good(api, i + 1, THEMES[i]));
                }
                list.append(ApiStandIn.render(call.get("format"), order)).append(",");
            }
            return list.toString();
        });

        api.register("BuyGoods", call -> {
            if (call.user == null)
                return "0";
            for (Object[] theme : THEMES) {
                if (theme[0].equals(call.get("id"))) {
                    int price = (Integer) theme[3];
                    int balance = (Integer) call.user.get("balance");
                    if (price > balance)
                        return "3";
                    call.user.put("balance", balance - price);
                    goods(call.user).merge((String) theme[0], 1, Integer::sum);
                    return "1";
                }
            }
            return "0";
        });
    }

    /** A theme as the goods templates name its fields. */
    private static Map<String, Object> good(ApiStandIn api, int id, Object[] theme) {
        Map<String, Object> good = new LinkedHashMap<>();
        good.put("id", id);
        good.put("contentid", theme[0]);
        good.put("subject", theme[1]);
        good.put("description", theme[2]);
        good.put("shopprice", theme[3]);
        good.put("ThumbnailAtt", Map.of("filepath", api.baseUrl() + "img.ashx?key=" + theme[0]));
        return good;
    }

    /** The user's goods: goodid → quantity. */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> goods(Map<String, Object> user) {
        return (Map<String, Integer>) user.computeIfAbsent("goods", k -> new ConcurrentHashMap<String, Integer>());
    }

    private static String json(Map<String, Object> values) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1)
                sb.append(",");
            String value = String.valueOf(e.getValue()).replace("\\", "\\\\").replace("\"", "\\\"");
            sb.append("\"").append(e.getKey()).append("\":\"").append(value).append("\"");
        }
        return sb.append("}").toString();
    }

    /** The file of an upload: the bytes of the body's one part, between its headers and the closing boundary. */
    static byte[] filePart(byte[] body) {
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] closing = "\r\n--".getBytes(StandardCharsets.US_ASCII);
        int start = -1;
        for (int i = 0; i + headersEnd.length <= body.length && start < 0; i++) {
            if (Arrays.equals(body, i, i + headersEnd.length, headersEnd, 0, headersEnd.length))
                start = i + headersEnd.length;
        }
        int end = -1;
        for (int i = body.length - closing.length; i >= 0 && end < 0; i--) {
            if (Arrays.equals(body, i, i + closing.length, closing, 0, closing.length))
                end = i;
        }
        return start < 0 || end < start ? null : Arrays.copyOfRange(body, start, end);
    }
}
