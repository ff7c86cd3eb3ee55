package com.belrito.android.xsilibrary.core;

/**
 * A phone number a service holds, e.g. the mobile number of the mobility service.
 */
public class NumberInfo {

    private final String number;

    public NumberInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
