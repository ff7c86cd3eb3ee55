package com.belrito.android.xsilibrary.core;

/**
 * The number that pulls a call going on at another of the user's devices to this one.
 */
public class CallPullInfo {

    private final String number;

    public CallPullInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
