package com.belrito.android.xsilibrary.core;

/**
 * The server's answer to a call pull check; the info is null when there is no call to pull.
 */
public class CallPullResponse {

    private final CallPullInfo callPullInfo;

    public CallPullResponse(CallPullInfo callPullInfo) {
        this.callPullInfo = callPullInfo;
    }

    public CallPullInfo getCallPullInfo() {
        return callPullInfo;
    }
}
