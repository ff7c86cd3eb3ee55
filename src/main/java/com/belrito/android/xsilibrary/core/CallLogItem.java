package com.belrito.android.xsilibrary.core;

/**
 * One call log entry. flags tell the kind of call: 16 received, 32 placed, 64 missed.
 */
public class CallLogItem {

    public static final int FLAG_RECEIVED = 16;
    public static final int FLAG_PLACED = 32;
    public static final int FLAG_MISSED = 64;

    private final String callId;
    private final String name;
    private final String number;
    private final long time;
    private final int flags;

    public CallLogItem(String callId, String name, String number, long time, int flags) {
        this.callId = callId;
        this.name = name;
        this.number = number;
        this.time = time;
        this.flags = flags;
    }

    public String getCallId() {
        return callId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * When the call was made, in milliseconds since the epoch.
     */
    public long getTime() {
        return time;
    }

    public int getFlags() {
        return flags;
    }
}
