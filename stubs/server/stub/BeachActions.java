package stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in server actions for the beach (BeachActivity and its dialogs): throwing, fishing and
 * answering bottles, preset bottle words, share info, the update check with its file, and the
 * lottery.
 * <ul>
 * <li>Bottles live in the thrower's user map under "bottles" (a list of maps: id, msg, type, args,
 * gold, time, and "catcher" once caught, "answers" for question bottles). {@link #throwBottle} adds
 * one as sendBottle does. getBottle gives the caller the oldest bottle thrown by another user that
 * nobody caught yet; a bottle is caught once.</li>
 * <li>A user map's "reward" (int) makes the next getBottle a gold reward of that many coins,
 * credited to "balance".</li>
 * <li>An update is offered only when {@link #UPDATE_KEY} is in api.files: getApp then answers
 * {@link #UPDATE_VERSION} with the file's md5 and its img.ashx url (the installed app is version
 * 1). The file is served whole (no Range).</li>
 * <li>The lottery has 8 prizes; each draw costs 10 coins and gives the prizes in turn (a user's
 * first draw gives prize 0, 20 coins).</li>
 * </ul>
 */
public class BeachActions {

    public static final String UPDATE_KEY = "update.apk";
    public static final int UPDATE_VERSION = 2;
    public static final int PRIZE_COST = 10;

    private static final AtomicInteger nextBottleId = new AtomicInteger(1);

    /** id, title, goodstype (2 = coins), count */
    private static final Object[][] PRIZES = {
            {1, "20金币", 2, 20}, {2, "谢谢参与", 0, 0}, {3, "5金币", 2, 5}, {4, "玫瑰花", 1, 1},
            {5, "50金币", 2, 50}, {6, "谢谢参与", 0, 0}, {7, "10金币", 2, 10}, {8, "巧克力", 1, 1}};
    private static final int[] PRIZE_COLOURS = {0xe53935, 0x8e24aa, 0x1e88e5, 0x43a047, 0xfdd835, 0x6d4c41,
            0x00acc1, 0xf4511e};

    static void install(final ApiStandIn api) {
        api.register("sendBottle", call -> {
            if (call.user == null)
                return "0";
            String msg = call.get("msg").trim();
            if (msg.isEmpty())
                return "B0";
            int gold = Math.max(0, call.getInt("gold", 0));
            int balance = (Integer) call.user.get("balance");
            if (gold > balance)
                return "3";
            call.user.put("balance", balance - gold);
            Map<String, Object> bottle = throwBottle(call.user, msg, call.getInt("type", 0), call.getInt("args", 0), gold);
            return "B" + bottle.get("id");
        });
        api.register("getBottle", call -> {
            if (call.user == null)
                return "0";
            Object reward = call.user.remove("reward");
            if (reward instanceof Integer && (Integer) reward > 0) {
                call.user.put("balance", (Integer) call.user.get("balance") + (Integer) reward);
                return "{'msgtype':'4','msg':'" + reward + "','taname':'admin','name':'金币',"
                        + "'sendtime':'" + time(System.currentTimeMillis()) + "'}";
            }
            Map<String, Object> found = null;
            Map<String, Object> thrower = null;
            for (Map<String, Object> user : api.users.values()) {
                if (user == call.user)
                    continue;
                for (Map<String, Object> bottle : bottles(user)) {
                    if (!bottle.containsKey("catcher")
                            && (found == null || (Integer) bottle.get("id") < (Integer) found.get("id"))) {
                        found = bottle;
                        thrower = user;
                    }
                }
            }
            if (found == null)
                return "4";
            found.put("catcher", call.user.get("username"));
            String id = "B" + found.get("id");
            return "{'msgtype':'2','msg':'" + quote(found.get("msg")) + "','taname':'" + thrower.get("username")
                    + "','name':'" + quote(thrower.get("name")) + "','sex':'" + thrower.get("sex")
                    + "','sendtime':'" + time((Long) found.get("time")) + "',"
                    + "'options':{'id':'" + id + "','bottleid':'" + id + "','bottletype':'" + found.get("type")
                    + "','args':'" + found.get("args") + "','gold':'" + found.get("gold")
                    + "','utype':'text','pay':'0','room':'0','top':'0','meet':'0'},"
                    + "'tag':{'type':'0','msg':''}}";
        });
        // id is the bottle id without its "B"; msg comes with question bottles (type 3) only.
        api.register("setBottle", call -> {
            Map<String, Object> bottle = findBottle(api, call.getInt("id", -1));
            if (bottle == null || call.user == null)
                return "B0";
            if (!call.get("msg").isEmpty()) {
                Map<String, Object> answer = new ConcurrentHashMap<>();
                answer.put("username", call.user.get("username"));
                answer.put("name", call.user.get("name"));
                answer.put("msg", call.get("msg"));
                answer.put("time", System.currentTimeMillis());
                answers(bottle).add(answer);
            }
            bottle.put("opened", true);
            return "B" + bottle.get("id");
        });
        api.register("GetBottleWords", call -> "你好，很高兴认识你;今天心情不错，想找人聊聊;有人陪我看星星吗;愿捡到瓶子的你天天开心");
        api.register("GetShare", call -> "{'title':'漂流瓶','content':'扔一个瓶子，遇见有缘人，一起来玩吧！',"
                + "'linkurl':'" + api.baseUrl() + "web/share.html','imageurl':'','index':'" + call.get("index") + "'}");
        api.register("Shared", call -> {
            if (call.user != null)
                call.user.merge("shared", 1, (a, b) -> (Integer) a + (Integer) b);
            return "1";
        });
        api.register("getApp", call -> {
            byte[] apk = api.files.get(UPDATE_KEY);
            if (apk == null)
                return "{'version':'1','des':'','flag':'0','url':'','md5':''}";
            return "{'version':'" + UPDATE_VERSION + "','des':'修复了一些问题','flag':'0','url':'" + api.baseUrl()
                    + "img.ashx?key=" + UPDATE_KEY + "','md5':'" + md5(apk) + "'}";
        });
        api.register("GetPrizes", call -> {
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < PRIZES.length; i++) {
                api.files.putIfAbsent("prize" + PRIZES[i][0], Png.solid(48, 48, PRIZE_COLOURS[i]));
                list.append(prize(PRIZES[i])).append(",");
            }
            return list.toString();
        });
        api.register("GetPrize", call -> {
            if (call.user == null)
                return "0";
            int balance = (Integer) call.user.get("balance");
            if (balance < PRIZE_COST)
                return "3";
            int drawn = (Integer) call.user.getOrDefault("prizes_drawn", 0);
            call.user.put("prizes_drawn", drawn + 1);
            Object[] prize = PRIZES[drawn % PRIZES.length];
            balance -= PRIZE_COST;
            if ((Integer) prize[2] == 2)
                balance += (Integer) prize[3];
            call.user.put("balance", balance);
            return prize(prize);
        });
    }

    /** Adds a bottle thrown by the user, as sendBottle does (without taking its gold). */
    public static Map<String, Object> throwBottle(Map<String, Object> user, String msg, int type, int args, int gold) {
        Map<String, Object> bottle = new ConcurrentHashMap<>();
        bottle.put("id", nextBottleId.getAndIncrement());
        bottle.put("msg", msg);
        bottle.put("type", type);
        bottle.put("args", args);
        bottle.put("gold", gold);
        bottle.put("time", System.currentTimeMillis());
        bottles(user).add(bottle);
        return bottle;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> bottles(Map<String, Object> user) {
        return (List<Map<String, Object>>) user.computeIfAbsent("bottles", k -> new ArrayList<Map<String, Object>>());
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> answers(Map<String, Object> bottle) {
        return (List<Map<String, Object>>) bottle.computeIfAbsent("answers", k -> new ArrayList<Map<String, Object>>());
    }

    static Map<String, Object> findBottle(ApiStandIn api, int id) {
        for (Map<String, Object> user : api.users.values()) {
            for (Map<String, Object> bottle : bottles(user)) {
                if ((Integer) bottle.get("id") == id)
                    return bottle;
            }
        }
        return null;
    }

    private static String prize(Object[] p) {
        return "{'id':'" + p[0] + "','title':'" + p[1] + "','goodstype':'" + p[2] + "','count':'" + p[3]
                + "','iconkey':'prize" + p[0] + "'}";
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(millis));
    }

    /** Text inside a single-quoted JSON value. */
    private static String quote(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
