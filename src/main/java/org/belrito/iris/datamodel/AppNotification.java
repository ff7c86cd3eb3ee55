/*
 * An immutable record of one notification. All three values are fixed by the constructor, and it
 * is Serializable so it can be stored or passed whole.
 */
package org.belrito.iris.datamodel;

import java.io.Serializable;

/**
 * One entry of the app's notification log: an error or status code, the text shown to the user
 * and the time it was raised, in milliseconds.
 */
public class AppNotification implements Serializable {

    private final int code;
    private final String message;
    /**
     * Wall-clock milliseconds, as System.currentTimeMillis gives.
     */
    private final long time;

    public AppNotification(int code, String message, long time) {
        this.code = code;
        this.message = message;
        this.time = time;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }
}
