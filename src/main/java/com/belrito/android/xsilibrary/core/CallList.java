package com.belrito.android.xsilibrary.core;

import java.util.List;

/**
 * The ids of the user's active calls.
 */
public class CallList {

    private final List<String> callIds;

    public CallList(List<String> callIds) {
        this.callIds = callIds;
    }

    public List<String> getCallIds() {
        return callIds;
    }
}
