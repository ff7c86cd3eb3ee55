package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The user's call logs, placed, received and missed together.
 */
public class CallLogs {

    private final ArrayList<CallLogItem> entries;

    public CallLogs(ArrayList<CallLogItem> entries) {
        this.entries = entries;
    }

    public ArrayList<CallLogItem> getEntries() {
        return entries;
    }
}
