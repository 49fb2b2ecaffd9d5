/*
 * Passes a tag and message to android.util.Log at the level the method name gives.
 */
package app.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log.
 */
public class Logger {

    public static void log(String tag, String msg) {
        // Appending "" turns a null message into the text "null", so Log is never given null.
        Log.v(tag, msg + "");
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg + "");
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg + "");
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg + "");
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg + "", e);
    }

    public static void e(String tag, Throwable e) {
        // The throwable's toString becomes the message, and its stack trace is logged as well.
        Log.e(tag, e + "", e);
    }
}
