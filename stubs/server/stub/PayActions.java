/*
 * Registers three actions on the given ApiStandIn and builds the goods sets once in install, so
 * every call shares that list, while coupons and orders sit on each user map and are created on
 * first use. getCoupons and pay both look up a set by id with find and compare its price with a
 * coupon's minimum. pay checks the user, the price, the coupon and the channel in that order, and
 * answers "0" at the first failure before anything is stored. Order ids count from the user's
 * order list, so a user's first order is "P" + username + "-1". The amount due is the price less
 * the coupon, so set 2 (30) with coupon 1 (5 off) comes to 25.
 */
package stub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server actions for the shop and recharge: goods sets (getGoodSetx: type 1 coin bundles,
 * type 3 packages with their items), the user's coupons (getCoupons) and recharge orders (pay). An
 * order is only recorded, as unpaid, in the user's "orders"; the reply is what the chosen channel's
 * code path expects (Alipay: an order string; WeChat: pay parameters as JSON; online bank: a page
 * URL; cards: an order text). Nothing here takes a payment or credits coins or VIP.
 */
class PayActions {

    /** Goods item ids the app itself knows (GoodsAdapter2): VIP months, chat months, coins. */
    static final String ITEM_VIP = "42dbe655-0e10-4574-87fa-f49ee52d9ba1";
    static final String ITEM_CHAT = "a4411af6-1a23-4f3d-9dd9-7b0ed7584dcc";
    static final String ITEM_GOLD = "d98d3ce9-82c4-4e91-b9c0-d1344ccb3657";

    static void install(final ApiStandIn api) {
        final List<Map<String, Object>> sets = new ArrayList<>();
        sets.add(goodSet(1, 1, 6, "60金币", "", "gold1"));
        sets.add(goodSet(2, 1, 30, "300金币", "加送30金币", "gold2"));
        sets.add(goodSet(3, 1, 98, "1000金币", "加送120金币", "gold3"));
        Map<String, Object> vip = goodSet(11, 3, 30, "VIP月卡礼包", "1个月VIP，加送100金币", "pack1");
        vip.put("items", List.of(item(ITEM_VIP, "VIP会员", 1, "item_vip"), item(ITEM_GOLD, "金币", 100, "item_gold")));
        sets.add(vip);
        Map<String, Object> chat = goodSet(12, 3, 68, "畅聊季卡礼包", "3个月畅聊，加送3个月VIP", "pack2");
        chat.put("items", List.of(item(ITEM_CHAT, "畅聊", 3, "item_chat"), item(ITEM_VIP, "VIP会员", 3, "item_vip")));
        sets.add(chat);
        int[] colors = {0xffc107, 0xffa000, 0xff6f00, 0xe91e63, 0x8e24aa, 0x7b1fa2, 0x43a047, 0xfdd835};
        String[] keys = {"gold1", "gold2", "gold3", "pack1", "pack2", "item_vip", "item_chat", "item_gold"};
        for (int i = 0; i < keys.length; i++)
            api.files.putIfAbsent(keys[i], Png.solid(64, 64, colors[i]));
        api.pages.put("pay.html", "<html><head><meta charset=\"utf-8\"><title>充值中心</title></head><body>"
                + "<h3>充值中心</h3><p>订单已记录，尚未支付。</p></body></html>");

        api.register("getGoodSetx", call -> {
            int type = call.getInt("type", 1);
            StringBuilder reply = new StringBuilder();
            for (Map<String, Object> set : sets) {
                if (((Integer) set.get("type")) == type)
                    reply.append(ApiStandIn.reply(call, set)).append(',');
            }
            return reply.length() == 0 ? "4" : reply.toString();
        });

        // Coupons usable for the goods set "gid" ("0": all the user's coupons).
        api.register("getCoupons", call -> {
            if (call.user == null)
                return "9";
            Map<String, Object> set = find(sets, call.getInt("gid", 0));
            StringBuilder reply = new StringBuilder();
            for (Map<String, Object> coupon : coupons(call.user)) {
                if (set == null || (Integer) set.get("price") >= (Integer) coupon.get("min"))
                    reply.append(ApiStandIn.reply(call, coupon)).append(',');
            }
            return reply.length() == 0 ? "4" : reply.toString();
        });

        // The app's "recharge": amt must be the goods set's price, a coupon (cid) must be the
        // user's, active and meet its minimum. The order is recorded unpaid.
        api.register("pay", call -> {
            if (call.user == null)
                return "9";
            Map<String, Object> set = find(sets, call.getInt("gid", -1));
            int amt = call.getInt("amt", -1);
            if (set == null || amt != (Integer) set.get("price"))
                return "0";
            int discount = 0;
            if (!call.get("cid").isEmpty()) {
                Map<String, Object> coupon = null;
                for (Map<String, Object> c : coupons(call.user)) {
                    if (String.valueOf(c.get("id")).equals(call.get("cid")))
                        coupon = c;
                }
                if (coupon == null || !"true".equals(coupon.get("actived")) || amt < (Integer) coupon.get("min"))
                    return "0";
                discount = (Integer) coupon.get("amount");
            }
            String type = call.get("type");
            if (!List.of("1", "2", "6", "7", "9").contains(type))
                return "0";
            List<Map<String, Object>> orders = orders(call.user);
            String id = "P" + call.user.get("username") + "-" + (orders.size() + 1);
            Map<String, Object> order = new LinkedHashMap<>();
            order.put("id", id);
            order.put("type", type);
            order.put("bank", call.get("bank"));
            order.put("card", call.get("card"));
            order.put("gid", set.get("id"));
            order.put("amt", amt);
            order.put("cid", call.get("cid"));
            order.put("due", amt - discount);
            order.put("state", "unpaid");
            orders.add(order);
            switch (type) {
                case "9":
                    return "out_trade_no=" + id + "&subject=" + set.get("subject") + "&total_amount=" + (amt - discount)
                            + ".00&notify_url=" + api.baseUrl() + "web/pay.html";
                case "7":
                    String nonce = ApiStandIn.md5(id).substring(0, 16);
                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                    return "{'appid':'YOUR_WEIXIN_APP_ID','partnerid':'stand-in','prepayid':'" + id + "','noncestr':'"
                            + nonce + "','timestamp':'" + timestamp + "','package':'Sign=WXPay','sign':'"
                            + ApiStandIn.md5(id + nonce + timestamp) + "'}";
                case "6":
                    return api.baseUrl() + "web/pay.html?order=" + id;
                default:
                    return "ORDER:" + id;
            }
        });
    }

    static Map<String, Object> goodSet(int id, int type, int price, String subject, String description, String pic) {
        Map<String, Object> set = new LinkedHashMap<>();
        set.put("id", id);
        set.put("type", type);
        set.put("price", price);
        set.put("subject", subject);
        set.put("description", description);
        set.put("pic", "img.ashx?key=" + pic);
        return set;
    }

    static Map<String, Object> item(String id, String name, int qty, String pic) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("name", name);
        item.put("qty", qty);
        item.put("description", "");
        item.put("pic", "img.ashx?key=" + pic);
        return item;
    }

    static Map<String, Object> find(List<Map<String, Object>> sets, int id) {
        for (Map<String, Object> set : sets) {
            if (((Integer) set.get("id")) == id)
                return set;
        }
        return null;
    }

    /** The user's coupons, given on first use: two active ones and one expired. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> coupons(Map<String, Object> user) {
        return (List<Map<String, Object>>) user.computeIfAbsent("coupons", k -> {
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(coupon(1, "新人优惠券", 5, 30, LocalDate.now().plusDays(30), true));
            list.add(coupon(2, "首充优惠券", 2, 6, LocalDate.now().plusDays(7), true));
            list.add(coupon(3, "限时优惠券", 10, 98, LocalDate.now().minusDays(1), false));
            return list;
        });
    }

    static Map<String, Object> coupon(int id, String title, int amount, int min, LocalDate expiry, boolean actived) {
        Map<String, Object> coupon = new LinkedHashMap<>();
        coupon.put("id", id);
        coupon.put("title", title);
        coupon.put("amount", amount);
        coupon.put("min", min);
        coupon.put("limits", "满" + min + "元可用");
        coupon.put("expirydate", expiry.toString());
        coupon.put("actived", String.valueOf(actived));
        return coupon;
    }

    /** The user's recharge orders, all unpaid. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> orders(Map<String, Object> user) {
        return (List<Map<String, Object>>) user.computeIfAbsent("orders", k -> new ArrayList<Map<String, Object>>());
    }
}
