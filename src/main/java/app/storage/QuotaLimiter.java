/*
 * Enforces free-usage limits read from account config, building a fresh AccountStore on each call.
 * Chat limits apply only to users whose sex value is not 385 and who have no card; stored counts
 * come from the per-day UsageCounter, so they start again each day.
 */
package app.storage;

import android.content.Context;

import app.util.NumberParser;

public class QuotaLimiter {
    public static final int DEFAULT_MEET_LIMIT = 1;
    public static final int DEFAULT_CHAT_LIMIT = 10;

    /**
     * Compares a caller-supplied count with freechat_day, default 10; with limit 10, a count of 9
     * gives true and 10 gives false.
     */
    public static Boolean isWithinDailyLimit(Context context, int count) {
        AccountStore path = new AccountStore(context);
        if (path.getUser().getSex() != 385 && !path.getUser().hasCard()) {
            String conf = path.getConfig("freechat_day");
            int limit = conf.equals("") ? 10 : NumberParser.parseInt(conf, 10);
            return Boolean.valueOf(count < limit);
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Checks and increments the stored "chat" count in one call against freechat_total, default
     * 10. With limit 10, a stored 9 becomes 10 and returns true; the next call returns false
     * without incrementing.
     */
    public static Boolean consumeChatQuota(Context context) {
        AccountStore os = new AccountStore(context);
        if (os.getUser().getSex() != 385 && !os.getUser().hasCard()) {
            AccountStore.UsageCounter counter = os.newUsageCounter();
            String conf = os.getConfig("freechat_total");
            int limit = conf.equals("") ? 10 : NumberParser.parseInt(conf, 10);
            int current = counter.getCount("chat");
            if (current >= limit) {
                return Boolean.FALSE;
            } else {
                ++current;
                counter.setCount("chat", current);
                return Boolean.TRUE;
            }
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Applies to every user, with limit freemeet defaulting to 1; it only checks, so recordMeet
     * must be called afterwards for the meet to count.
     */
    public static Boolean isMeetAllowed(Context context) {
        AccountStore os = new AccountStore(context);
        AccountStore.UsageCounter meetCounter = os.newUsageCounter();
        String conf = os.getConfig("freemeet");
        int limit = conf.equals("") ? 1 : NumberParser.parseInt(conf, 1);
        int current = meetCounter.getCount("meet");
        return Boolean.valueOf(current < limit);
    }

    /**
     * Increments the day's "meet" count without checking the limit.
     */
    public static void recordMeet(Context context) {
        AccountStore os = new AccountStore(context);
        AccountStore.UsageCounter meetCounter = os.newUsageCounter();
        int current = meetCounter.getCount("meet");
        meetCounter.setCount("meet", current + 1);
    }
}
