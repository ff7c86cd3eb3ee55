/*
 * Gives the current time as decimal millisecond text, and formats a millisecond time with a
 * pattern in the default locale and time zone.
 */
package org.belrito.iris.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps and date formatting.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Now, in milliseconds since the epoch, as text; used to stamp a new version of the contact
     * storage.
     */
    public static String getCurrentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * A time in milliseconds in a SimpleDateFormat pattern, e.g. "d" for the day of the month.
     */
    public static String format(long time, String pattern) {
        // A new formatter is made on every call, since SimpleDateFormat is not thread-safe; an
        // invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
