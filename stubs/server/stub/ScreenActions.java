/*
 * install registers the screen actions on ApiStandIn. upload, getGoods and getUserGoods first take
 * the action already registered under their name and pass suitable calls to it, so any install
 * that registers those must run first. Every list reply goes through page, which copies a slice
 * clamped at both ends, so a page past the end comes back empty. profile builds the map that a
 * format template renders: empty defaults, tag counts 0 to 21, gifts, album and the viewer's
 * follow and block flags. Meet ids and album photo keys come from static counters shared by all
 * ApiStandIn instances.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in server actions for the app's screens: profiles (getUserinfo, setUserinfo, GetUserPack,
 * photos by upload/delFile, tags, follow and block), user lists (GetRelUsers, GetVisit,
 * getUserlist), question-bottle answers (GetFollows), meets (GetMeets, setMeet, addToMeet,
 * buyMeet), gifts and owned goods (getGoods, getUserGoods, setGift), reports and feedback (setMsg,
 * ReqMsg) and the account (setAcc, logoff).
 * <p>
 * Everything lives in the user maps of {@link ApiStandIn#users}; the lists below are created on
 * first use, and the public helpers put the same data in place for a test:
 * <ul>
 * <li>profile fields as the format templates name them: birthday (yyyy-MM-dd; else derived from
 * "age"), height, region, native, mar, trade, edu, incom, hous, car, blood, part, live, trait,
 * hobby, profile, mob; "ban" (true) marks a user as banned in GetUserPack.</li>
 * <li>"follows" / "blocks": usernames this user follows / blocked ({@link #follow}).</li>
 * <li>"visitors": maps {username, time}, newest first; every getUserinfo of another user adds the
 * caller ({@link #visit}).</li>
 * <li>"tags": tag0..tag21 counts (setTag); "gifts": received gifts {subject, filepath, qty};
 * "alum": album photo keys, served from api.files like the avatar "U" + username.</li>
 * <li>"meets": meets this user launched, maps {id, time, dateline, state, subject, meettime, fee,
 * plans, user {username, name}, users [{username, name}]} ({@link #addMeet}). Launching or
 * requesting a meet takes a meet coupon ("meetcoupon", {@link #FREE_MEETS} to start with); none
 * left answers 2. buyMeet costs {@link #MEET_FEE} coins or answers 2.</li>
 * <li>"owned": owned goods {goodid, good {id, subject, ThumbnailAtt {filepath}, description},
 * deposit, expiredate (yyyy/MM/dd HH:mm:ss)} ({@link #giveGoods}), listed by getUserGoods after
 * the chat's themes (ChatActions). setGift gives an owned gift first; otherwise buy=0 answers 2
 * (ask to buy) and buy=1 buys it from the balance or answers 3.</li>
 * <li>"reports" (on the reported user) and "feedback" (on the sender) collect setMsg texts;
 * {@link ApiStandIn#requests} the ReqMsg ones.</li>
 * </ul>
 * Lists are paged by pageindex (from 1) and pagesize (24 when not sent); an empty page answers ""
 * (the app's "empty" status).
 */
public class ScreenActions {

    /** Meet coupons a user starts with (the config's "freemeet"). */
    static final int FREE_MEETS = 1;
    /** Coins to unlock a meet (the app's default "meetfee"). */
    static final int MEET_FEE = 200;

    /** The gift catalogue: goodid, title, price, picture key. */
    static final Object[][] GIFTS = {{"gift-rose", "玫瑰花", 10, "gift_rose"}, {"gift-choc", "巧克力", 20, "gift_choc"},
            {"gift-bear", "小熊", 50, "gift_bear"}, {"gift-ring", "钻戒", 200, "gift_ring"}};

    private static final AtomicInteger nextMeetId = new AtomicInteger(1);
    private static final AtomicInteger nextPhotoId = new AtomicInteger(1001);
    private static final String[] PROFILE_INTS = {"height", "region", "native", "mar", "trade", "edu", "incom", "hous",
            "car", "blood", "part", "live", "trait", "hobby"};
    private static final String[] PROFILE_TEXTS = {"name", "birthday", "profile", "mob"};
    private static final String LIST_USER = "{'username':'{username}','userid':'{userid}','name':'{name}','sex':'{sex}',"
            + "'appid':'{appid}','birthday':'{birthday}','height':'{height}','isvip':'{isvip}','prostate':'{prostate}',"
            + "'profile':'{profile}'}";

    static void install(final ApiStandIn api) {
        int[] colors = {0xe53935, 0x6d4c41, 0xffb300, 0x90caf9};
        for (int i = 0; i < GIFTS.length; i++)
            api.files.putIfAbsent((String) GIFTS[i][3], Png.solid(64, 64, colors[i]));

        // Profiles
        api.register("getUserinfo", call -> {
            Map<String, Object> user = api.users.get(call.get("username"));
            if (user == null)
                return "";
            if (call.user != null && call.user != user)
                visit(user, call.user);
            return ApiStandIn.render(format(call), profile(api, user, call.user));
        });
        api.register("setUserinfo", call -> {
            if (call.user == null)
                return "9";
            for (String key : PROFILE_INTS) {
                int value = call.getInt(key, -1);
                // -1 is what the app sends for a field the form never set.
                if (value >= 0)
                    call.user.put(key, value);
            }
            for (String key : PROFILE_TEXTS) {
                if (!call.get(key).trim().isEmpty())
                    call.user.put(key, call.get(key).trim());
            }
            return call.get("format").isEmpty() ? "1" : ApiStandIn.render(format(call), profile(api, call.user, call.user));
        });
        api.register("GetUserPack", call -> {
            String name = !call.get("username").isEmpty() ? call.get("username") : call.get("userid");
            Map<String, Object> user = name.isEmpty() ? call.user : api.users.get(name);
            if (user == null)
                return "";
            return "{'follow':'" + list(user, "follows").size() + "','fans':'" + fans(api, user).size()
                    + "','balance':'" + user.get("balance") + "','ban':'" + Boolean.TRUE.equals(user.get("ban")) + "'}";
        });
        // Profile photos (ProfileViewPhoto) come with type 11 (the avatar, kept as "U" + username)
        // or 13 (an album photo) and no "ta"; other uploads (the chat's) go to the earlier action.
        final ApiStandIn.Action fileUpload = api.action("upload");
        api.register("upload", call -> {
            int type = call.getInt("type", 0);
            if (fileUpload != null && (!call.get("ta").isEmpty() || (type != 11 && type != 13)))
                return fileUpload.run(call);
            byte[] image = filePart(call.upload);
            if (call.user == null || image == null)
                return "0";
            String key;
            if (type == 11) {
                key = "U" + call.user.get("username");
                call.user.put("prostate", (Integer) call.user.get("prostate") | 8);
            } else {
                key = "P" + nextPhotoId.getAndIncrement();
                list(call.user, "alum").add(key);
            }
            api.files.put(key, image);
            return key;
        });
        api.register("delFile", call -> {
            if (call.user == null || !list(call.user, "alum").remove(call.get("key")))
                return "0";
            api.files.remove(call.get("key"));
            return "1";
        });
        // type 0 follow, 1 block, 2 unfollow, 3 unblock
        api.register("setUser", call -> {
            Map<String, Object> user = api.users.get(call.get("username"));
            if (call.user == null || user == null)
                return "0";
            String name = (String) user.get("username");
            switch (call.getInt("type", -1)) {
                case 0:
                    follow(call.user, user);
                    break;
                case 1:
                    if (!list(call.user, "blocks").contains(name))
                        list(call.user, "blocks").add(name);
                    break;
                case 2:
                    list(call.user, "follows").remove(name);
                    break;
                case 3:
                    list(call.user, "blocks").remove(name);
                    break;
                default:
                    return "0";
            }
            return "1";
        });
        api.register("setTag", call -> {
            Map<String, Object> user = api.users.get(call.get("username"));
            int tag = call.getInt("tag", -1);
            if (call.user == null || user == null || tag < 0 || tag > 21)
                return "0";
            tags(user).merge("tag" + tag, 1, Integer::sum);
            return "1";
        });

        // User lists
        api.register("GetRelUsers", call -> {
            String name = call.get("userid").isEmpty() ? null : call.get("userid");
            Map<String, Object> owner = name == null ? call.user : api.users.get(name);
            if (owner == null)
                return "";
            List<Map<String, Object>> found = new ArrayList<>();
            if (call.getInt("sty", 0) == 0) {
                for (Object followed : list(owner, "follows")) {
                    if (api.users.containsKey(followed))
                        found.add(api.users.get(followed));
                }
            } else {
                found.addAll(fans(api, owner));
            }
            String users = users(api, page(call, found), format(call), call.user);
            return users.isEmpty() ? "" : "{'list':[" + users + "]}";
        });
        api.register("GetVisit", call -> {
            if (call.user == null)
                return "";
            StringBuilder sessions = new StringBuilder();
            for (Map<String, Object> visit : page(call, visits(call.user))) {
                Map<String, Object> visitor = api.users.get(visit.get("username"));
                if (visitor == null)
                    continue;
                if (sessions.length() > 0)
                    sessions.append(',');
                sessions.append("{'user':").append(ApiStandIn.render(LIST_USER, profile(api, visitor, call.user)))
                        .append(",'time':'").append(time((Long) visit.get("time"), "yyyy-MM-dd HH:mm")).append("'}");
            }
            return sessions.length() == 0 ? "" : "{'list':[" + sessions + "]}";
        });
        // Other users within age1..age2 (a user of unknown age always fits), by user id.
        api.register("getUserlist", call -> {
            int age1 = call.getInt("age1", 0), age2 = call.getInt("age2", 200);
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> user : api.users.values()) {
                int age = age(user);
                if (user != call.user && (age < 0 || (age >= age1 && age <= age2)))
                    found.add(user);
            }
            found.sort((a, b) -> Integer.compare((Integer) a.get("userid"), (Integer) b.get("userid")));
            String users = users(api, page(call, found), format(call), call.user);
            return users.isEmpty() ? "" : users + ",";
        });

        // Answers to a question bottle (BeachActions keeps them on the bottle); id has no "B".
        api.register("GetFollows", call -> {
            Map<String, Object> bottle = BeachActions.findBottle(api, call.getInt("id", -1));
            if (bottle == null)
                return "";
            StringBuilder reply = new StringBuilder();
            for (Map<String, Object> answer : BeachActions.answers(bottle)) {
                Map<String, Object> from = api.users.get(answer.get("username"));
                reply.append("{'bottleid':'B").append(bottle.get("id")).append("','gold':'").append(bottle.get("gold"))
                        .append("','id':'").append(bottle.get("id")).append("','msg':'").append(answer.get("msg"))
                        .append("','name':'").append(answer.get("name")).append("','createtime':'")
                        .append(time((Long) answer.get("time"), "yyyy-MM-dd HH:mm:ss")).append("','sex':'")
                        .append(from == null ? "" : from.get("sex")).append("','tag':'")
                        .append(answer.getOrDefault("tag", 0)).append("','msgtype':'0','username':'")
                        .append(answer.get("username")).append("'},");
            }
            return reply.length() == 0 ? "" : reply.toString();
        });

        // Meets: type 1 the meets of others (the city list), type 0 the caller's own.
        api.register("getMeets", call -> {
            if (call.user == null)
                return "";
            boolean mine = call.getInt("type", 1) == 0;
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> user : api.users.values()) {
                if ((user == call.user) == mine)
                    found.addAll((List<Map<String, Object>>) (List<?>) list(user, "meets"));
            }
            found.sort((a, b) -> Integer.compare((Integer) b.get("id"), (Integer) a.get("id")));
            StringBuilder reply = new StringBuilder();
            for (Map<String, Object> meet : page(call, found))
                reply.append(ApiStandIn.render(format(call), meet)).append(',');
            return reply.toString();
        });
        api.register("setMeet", call -> {
            if (call.user == null || call.get("subject").trim().isEmpty())
                return "0";
            if (!takeCoupon(call.user))
                return "2";
            Map<String, Object> meet = addMeet(call.user, call.get("subject").trim(), call.get("time"), call.get("fee"),
                    call.get("plan"));
            return ApiStandIn.render(format(call), meet);
        });
        api.register("addToMeet", call -> {
            Map<String, Object> meet = findMeet(api, call.getInt("id", -1));
            if (call.user == null || meet == null)
                return "0";
            List<Object> joined = list(meet, "users");
            boolean member = false;
            for (Object user : joined)
                member |= call.user.get("username").equals(((Map<?, ?>) user).get("username"));
            if (!member) {
                if (!takeCoupon(call.user))
                    return "2";
                joined.add(nameOf(call.user));
            }
            return ApiStandIn.render(format(call), meet);
        });
        api.register("buyMeet", call -> {
            Map<String, Object> meet = findMeet(api, call.getInt("id", -1));
            if (call.user == null || meet == null)
                return "0";
            int balance = (Integer) call.user.get("balance");
            if (balance < MEET_FEE)
                return "2";
            call.user.put("balance", balance - MEET_FEE);
            list(meet, "unlocked").add(call.user.get("username"));
            return ApiStandIn.render(format(call), meet);
        });

        // Gifts and owned goods; a goods category ("cid", the chat's themes) goes to the earlier
        // actions, and getUserGoods lists those goods too.
        final ApiStandIn.Action categoryGoods = api.action("getGoods");
        final ApiStandIn.Action otherUserGoods = api.action("getUserGoods");
        api.register("getGoods", call -> {
            if (categoryGoods != null && !call.get("cid").isEmpty())
                return categoryGoods.run(call);
            StringBuilder reply = new StringBuilder();
            for (int i = 0; i < GIFTS.length; i++)
                reply.append(ApiStandIn.render(format(call), gift(api, i))).append(',');
            return reply.toString();
        });
        api.register("getUserGoods", call -> {
            String other = otherUserGoods == null ? "" : otherUserGoods.run(call);
            if (call.user == null)
                return other;
            StringBuilder reply = new StringBuilder(other.endsWith(",") ? other : "");
            for (Object goods : list(call.user, "owned"))
                reply.append(ApiStandIn.render(format(call), (Map<String, ?>) goods)).append(',');
            return reply.toString();
        });
        api.register("setGift", call -> {
            Map<String, Object> user = api.users.get(call.get("username"));
            int index = giftIndex(call.get("goodid"));
            int qty = Math.max(1, call.getInt("qty", 1));
            if (call.user == null || user == null || index < 0)
                return "0";
            Map<String, Object> owned = null;
            for (Object goods : list(call.user, "owned")) {
                Map<String, Object> item = (Map<String, Object>) goods;
                if (call.get("goodid").equals(item.get("goodid")) && (Integer) item.get("deposit") >= qty)
                    owned = item;
            }
            if (owned != null) {
                owned.put("deposit", (Integer) owned.get("deposit") - qty);
            } else if (call.getInt("buy", 0) != 1) {
                return "2";
            } else {
                int cost = (Integer) GIFTS[index][2] * qty;
                int balance = (Integer) call.user.get("balance");
                if (balance < cost)
                    return "3";
                call.user.put("balance", balance - cost);
            }
            receiveGift(api, user, index, qty);
            return "1";
        });

        // Reports, feedback and the account
        api.register("setMsg", call -> {
            String msg = call.get("msg").trim();
            if (call.user == null || msg.isEmpty())
                return "0";
            if (call.getInt("type", 1) == 0) {
                Map<String, Object> user = api.users.get(call.get("username"));
                if (user == null)
                    return "0";
                list(user, "reports").add(call.user.get("username") + ":" + msg);
            } else {
                list(call.user, "feedback").add(msg);
            }
            return "1";
        });
        // Sent from the registration screen, possibly before any account exists.
        api.register("ReqMsg", call -> {
            String msg = call.get("msg").trim();
            if (msg.isEmpty())
                return "0";
            api.requests.add(call.get("username") + ":" + msg);
            return "1";
        });
        api.register("setAcc", call -> {
            if (call.user == null)
                return "9";
            String acc = call.get("username");
            Map<String, Object> other = AccountActions.findByMob(api, acc);
            if (other != null && other != call.user)
                return "2";
            call.user.put("acc", acc);
            call.user.put("pw", call.get("password"));
            return "1";
        });
        // With accpw (LogoffActivity) the password must match the account's.
        api.register("logoff", call -> {
            if (call.user == null)
                return "9";
            if (!call.get("accpw").isEmpty() && call.user.containsKey("pw") && !call.get("accpw").equals(call.user.get("pw")))
                return "0";
            String name = (String) call.user.get("username");
            api.users.remove(name);
            api.devices.values().removeIf(name::equals);
            return "1";
        });
    }

    /** follower now follows user. */
    public static void follow(Map<String, Object> follower, Map<String, Object> user) {
        if (!list(follower, "follows").contains(user.get("username")))
            list(follower, "follows").add(user.get("username"));
    }

    /** visitor looked at user's profile just now. */
    public static void visit(Map<String, Object> user, Map<String, Object> visitor) {
        List<Map<String, Object>> visits = visits(user);
        visits.removeIf(v -> visitor.get("username").equals(v.get("username")));
        Map<String, Object> visit = new ConcurrentHashMap<>();
        visit.put("username", visitor.get("username"));
        visit.put("time", System.currentTimeMillis());
        visits.add(0, visit);
    }

    /** A meet launched by user, as setMeet adds it (no coupon taken). */
    public static Map<String, Object> addMeet(Map<String, Object> user, String subject, String meettime, String fee,
            String plans) {
        long now = System.currentTimeMillis();
        Map<String, Object> meet = new ConcurrentHashMap<>();
        meet.put("id", nextMeetId.getAndIncrement());
        meet.put("time", now);
        meet.put("dateline", time(now, "MM.dd"));
        meet.put("state", 0);
        meet.put("subject", subject);
        meet.put("meettime", meettime);
        meet.put("fee", fee);
        meet.put("plans", plans);
        meet.put("user", nameOf(user));
        meet.put("users", new ArrayList<Object>());
        list(user, "meets").add(meet);
        return meet;
    }

    /** user owns count of a goods item (getUserGoods lists it; setGift gives it first). */
    public static Map<String, Object> giveGoods(Map<String, Object> user, String goodid, String title, String filepath,
            int count, String expiredate) {
        Map<String, Object> good = new ConcurrentHashMap<>();
        good.put("id", goodid);
        good.put("subject", title);
        good.put("description", title);
        good.put("ThumbnailAtt", Map.of("filepath", filepath));
        Map<String, Object> goods = new ConcurrentHashMap<>();
        goods.put("goodid", goodid);
        goods.put("good", good);
        goods.put("deposit", count);
        goods.put("expiredate", expiredate);
        list(user, "owned").add(goods);
        return goods;
    }

    /** A gift of the catalogue as owned goods, with its picture served by api. */
    public static Map<String, Object> giveGift(ApiStandIn api, Map<String, Object> user, int index, int count) {
        return giveGoods(user, (String) GIFTS[index][0], (String) GIFTS[index][1], picture(api, index), count,
                time(System.currentTimeMillis() + 365L * 24 * 3600 * 1000, "yyyy/MM/dd HH:mm:ss"));
    }

    /** user received qty of the catalogue gift index. */
    public static void receiveGift(ApiStandIn api, Map<String, Object> user, int index, int qty) {
        for (Object gift : list(user, "gifts")) {
            Map<String, Object> received = (Map<String, Object>) gift;
            if (GIFTS[index][1].equals(received.get("subject"))) {
                received.put("qty", (Integer) received.get("qty") + qty);
                return;
            }
        }
        Map<String, Object> received = new ConcurrentHashMap<>();
        received.put("subject", GIFTS[index][1]);
        received.put("filepath", picture(api, index));
        received.put("qty", qty);
        list(user, "gifts").add(received);
    }

    /** A list kept in map under key, created empty on first use. */
    static List<Object> list(Map<String, Object> map, String key) {
        return (List<Object>) map.computeIfAbsent(key, k -> new ArrayList<Object>());
    }

    static List<Map<String, Object>> visits(Map<String, Object> user) {
        return (List<Map<String, Object>>) (List<?>) list(user, "visitors");
    }

    static Map<String, Integer> tags(Map<String, Object> user) {
        return (Map<String, Integer>) user.computeIfAbsent("tags", k -> new ConcurrentHashMap<String, Integer>());
    }

    static List<Map<String, Object>> fans(ApiStandIn api, Map<String, Object> user) {
        List<Map<String, Object>> fans = new ArrayList<>();
        for (Map<String, Object> other : api.users.values()) {
            if (other != user && list(other, "follows").contains(user.get("username")))
                fans.add(other);
        }
        return fans;
    }

    /**
     * The fields user's profile templates name, as the viewer sees them: missing fields are empty,
     * sections (cond, tags, gifts, alum, Relate, counter) are filled in.
     */
    static Map<String, Object> profile(ApiStandIn api, Map<String, Object> user, Map<String, Object> viewer) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String key : Arrays.asList("groupid", "mob", "height", "region", "native", "mar", "edu", "trade", "incom",
                "hous", "car", "blood", "part", "live", "trait", "hobby", "profile"))
            data.put(key, "");
        data.putAll(user);
        data.put("groupid", 0);
        data.put("appid", "3");
        data.put("birthday", birthday(user));
        data.put("logindate", time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
        data.put("totalview", visits(user).size());
        data.put("cond", new LinkedHashMap<String, Object>());
        Map<String, Object> tags = new LinkedHashMap<>();
        for (int i = 0; i <= 21; i++)
            tags.put("tag" + i, tags(user).getOrDefault("tag" + i, 0));
        data.put("tags", tags);
        List<Map<String, Object>> gifts = new ArrayList<>();
        for (Object gift : list(user, "gifts")) {
            Map<String, Object> received = (Map<String, Object>) gift;
            gifts.add(Map.of("qty", received.get("qty"), "good",
                    Map.of("subject", received.get("subject"), "ThumbnailAtt", Map.of("filepath", received.get("filepath")))));
        }
        data.put("gifts", gifts);
        List<Map<String, Object>> alum = new ArrayList<>();
        for (Object item : list(user, "alum"))
            alum.add(Map.of("item", item));
        data.put("alum", alum);
        boolean fav = viewer != null && list(viewer, "follows").contains(user.get("username"));
        boolean denys = viewer != null && list(viewer, "blocks").contains(user.get("username"));
        data.put("Relate", Map.of("fav", fav ? 1 : 0, "denys", denys ? 1 : 0, "msgs", 0));
        data.put("counter", Map.of("count4", user.getOrDefault("count4", 0)));
        return data;
    }

    private static String users(ApiStandIn api, List<Map<String, Object>> users, String format, Map<String, Object> viewer) {
        StringBuilder reply = new StringBuilder();
        for (Map<String, Object> user : users) {
            if (reply.length() > 0)
                reply.append(',');
            reply.append(ApiStandIn.render(format, profile(api, user, viewer)));
        }
        return reply.toString();
    }

    /** The call's format template; a date field written "{birthday  t=…}" counts as "{birthday}". */
    static String format(ApiStandIn.Call call) {
        return call.get("format").replaceAll("\\{([A-Za-z_][A-Za-z0-9_]*)\\s+t=[^}]*\\}", "{$1}");
    }

    private static <T> List<T> page(ApiStandIn.Call call, List<T> all) {
        int index = Math.max(1, call.getInt("pageindex", 1));
        int size = Math.max(1, call.getInt("pagesize", 24));
        int from = Math.min(all.size(), (index - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static String birthday(Map<String, Object> user) {
        if (user.get("birthday") != null)
            return user.get("birthday").toString();
        if (user.get("age") instanceof Integer && (Integer) user.get("age") > 0)
            return (Calendar.getInstance().get(Calendar.YEAR) - (Integer) user.get("age")) + "-01-01";
        return "";
    }

    /** Age in years from the birthday (or "age"), -1 when unknown. */
    private static int age(Map<String, Object> user) {
        String birthday = birthday(user);
        if (birthday.length() < 4)
            return -1;
        return Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
    }

    private static boolean takeCoupon(Map<String, Object> user) {
        int coupons = (Integer) user.computeIfAbsent("meetcoupon", k -> FREE_MEETS);
        if (coupons <= 0)
            return false;
        user.put("meetcoupon", coupons - 1);
        return true;
    }

    static Map<String, Object> findMeet(ApiStandIn api, int id) {
        for (Map<String, Object> user : api.users.values()) {
            for (Object meet : list(user, "meets")) {
                if (((Map<?, ?>) meet).get("id").equals(id))
                    return (Map<String, Object>) meet;
            }
        }
        return null;
    }

    private static Map<String, Object> nameOf(Map<String, Object> user) {
        Map<String, Object> name = new ConcurrentHashMap<>();
        name.put("username", user.get("username"));
        name.put("name", user.get("name"));
        return name;
    }

    private static int giftIndex(String goodid) {
        for (int i = 0; i < GIFTS.length; i++) {
            if (GIFTS[i][0].equals(goodid))
                return i;
        }
        return -1;
    }

    private static String picture(ApiStandIn api, int index) {
        return api.baseUrl() + "img.ashx?key=" + GIFTS[index][3];
    }

    private static Map<String, Object> gift(ApiStandIn api, int index) {
        Map<String, Object> gift = new LinkedHashMap<>();
        gift.put("id", index + 1);
        gift.put("contentid", GIFTS[index][0]);
        gift.put("subject", GIFTS[index][1]);
        gift.put("description", GIFTS[index][1]);
        gift.put("shopprice", GIFTS[index][2]);
        gift.put("ThumbnailAtt", Map.of("filepath", picture(api, index)));
        return gift;
    }

    /** The file of a multipart/form-data body: the bytes between its part headers and the closing boundary. */
    static byte[] filePart(byte[] body) {
        if (body == null)
            return null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int lineEnd = text.indexOf("\r\n");
        int start = text.indexOf("\r\n\r\n");
        if (lineEnd < 0 || start < 0)
            return null;
        String boundary = "\r\n" + text.substring(0, lineEnd);
        int end = text.indexOf(boundary, start + 4);
        if (end < 0)
            return null;
        return Arrays.copyOfRange(body, start + 4, end);
    }

    private static String time(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
