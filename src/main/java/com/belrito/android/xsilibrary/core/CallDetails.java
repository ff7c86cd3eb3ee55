package com.belrito.android.xsilibrary.core;

/**
 * One active call: the remote party's number and name.
 */
public class CallDetails {

    private final String number;
    private final String name;

    public CallDetails(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
