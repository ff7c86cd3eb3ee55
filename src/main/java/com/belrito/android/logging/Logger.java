/*
 * Static wrapper over android.util.Log, where d and e are short aliases that forward to debug and
 * error.
 */
package com.belrito.android.logging;

import android.util.Log;

/**
 * The app's log: every level goes to android.util.Log under the caller's tag.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Only the simple name, without package, becomes the tag, e.g. "Logger" for this class.
     */
    public static String getTag(Class<?> type) {
        return type.getSimpleName();
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so Log is never handed a null
        // message.
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable error) {
        error(tag, message, error);
    }

    /**
     * Passes the throwable on, so Log.e appends its stack trace to the entry.
     */
    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
