/*
 * Checks strings against whole-string patterns and parses them. Any failure, including a null
 * string, overflow or bad format, returns the caller's default instead of throwing.
 */
package app.util;

import java.util.regex.Pattern;

/**
 * Number parsing that falls back to a default on null or malformed input.
 */
public class NumberParser {

    /**
     * matches() needs the whole string to fit: "-3" passes, but "+3", " 3" and "3.0" fail.
     */
    private static final Pattern NUMERIC = Pattern.compile("-?\\d+");
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");

    /** Whole numbers, with an optional leading minus: server codes such as "-3" count. */
    public static boolean isNumeric(String str) {
        return str != null && NUMERIC.matcher(str).matches();
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isPhoneNumber(String str) {
        // Unlike isNumeric, this trims first, so " 13800000000 " passes.
        return str != null && PHONE.matcher(str.trim()).matches();
    }

    public static int parseInt(String str, int defValue) {
        try {
            // Null throws NullPointerException at trim, and "2147483648" overflows; both are
            // caught and return defValue.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static int toInt(String str, int defValue) {
        return parseInt(str, defValue);
    }

    public static short parseShort(String str, short defValue) {
        try {
            // Values outside -32768..32767, such as "40000", return defValue.
            return Short.parseShort(str.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static float parseFloat(String str, float defValue) {
        try {
            // Float.parseFloat also accepts forms such as "1e3" (1000.0) and "NaN".
            return Float.parseFloat(str.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static double parseDouble(String str, double defValue) {
        try {
            return Double.parseDouble(str.trim());
        } catch (Exception e) {
            return defValue;
        }
    }
}
