package com.belrito.android.xsilibrary.core;

/**
 * Names one call log entry to delete: its id and its kind (the flags of CallLogItem). A disabled
 * entry is one the server keeps no more; it is not sent.
 */
public class CallLogRequest {

    private String callId;
    private int flags;
    private boolean enabled;

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
