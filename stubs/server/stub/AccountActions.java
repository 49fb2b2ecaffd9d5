/*
 * Registers these actions on an ApiStandIn and keeps their state in its maps: SendCodex stores a
 * four-digit code per phone, registx checks and removes it, and registx or getAcc bind a device
 * key to the username that login later looks up.
 */
package stub;

import java.util.Map;

/**
 * Stand-in server actions for devices, accounts and the app's start: login by device, verification
 * codes, registration by phone, login by phone and password, balance, config and ads.
 */
class AccountActions {

    static void install(final ApiStandIn api) {
        // The device account (apikey) logs in if a user was registered or logged in from it.
        api.register("login", call -> {
            String username = api.devices.get(call.get("apikey"));
            return username == null ? "-3" : ApiStandIn.reply(call, api.users.get(username));
        });
        api.register("SendCodex", call -> {
            String code = api.newCode();
            api.codes.put(call.get("mob"), code);
            return "CODE" + call.get("sep") + code;
        });
        api.register("registx", call -> {
            String mob = call.get("mob");
            if (findByMob(api, mob) != null)
                return "3";
            if (!call.get("code").equals(api.codes.get(mob)))
                return "2";
            Map<String, Object> user = api.newUser(call.get("name"), call.getInt("sex", 384));
            user.put("mob", mob);
            user.put("pw", call.get("accpw"));
            user.put("age", call.getInt("age", 0));
            api.codes.remove(mob);
            api.devices.put(call.get("username"), (String) user.get("username"));
            return ApiStandIn.reply(call, user);
        });
        // Phone (or account name) and password; the device is bound to the user from then on.
        api.register("getAcc", call -> {
            Map<String, Object> user = findByMob(api, call.get("acc"));
            if (user == null)
                return "9";
            if (!call.get("password").equals(user.get("pw")))
                return "-3";
            // The app's device account is its SIM id when it has one, else its device id.
            String device = call.get("is").isEmpty() ? call.get("ie") : call.get("is");
            if (!device.isEmpty())
                api.devices.put(device, (String) user.get("username"));
            return ApiStandIn.reply(call, user);
        });
        api.register("getfee", call -> call.user == null ? "0" : String.valueOf(call.user.get("balance")));
        api.register("config", call -> "{'topcount':'5','sendsty':'0','freechat_total':'10','freechat_day':'10',"
                + "'freemeet':'1'}");
        api.register("GetAds", call -> {
            api.files.putIfAbsent("ad1", Png.solid(64, 96, 0x2e7d32));
            return "{'id':'1','channel':'" + call.get("cn") + "','location':'splashactivity','imgkey':'ad1',"
                    + "'title':'帮助','url':'" + api.baseUrl() + "web/help.html','enabled':'true'},";
        });
    }

    static Map<String, Object> findByMob(ApiStandIn api, String mob) {
        for (Map<String, Object> user : api.users.values()) {
            if (mob.equals(user.get("mob")) || mob.equals(user.get("acc")))
                return user;
        }
        return null;
    }
}
