package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The user's video service: the bridge's primary number, the secondary (dial-in) number, and
 * the rooms.
 */
public class UvsServiceInfo {

    private final String primaryNumber;
    private final String secondaryNumber;
    private final ArrayList<UvsServiceEntry> entries;

    public UvsServiceInfo(String primaryNumber, String secondaryNumber,
                          ArrayList<UvsServiceEntry> entries) {
        this.primaryNumber = primaryNumber;
        this.secondaryNumber = secondaryNumber;
        this.entries = entries;
    }

    public String getPrimaryNumber() {
        return primaryNumber;
    }

    public String getSecondaryNumber() {
        return secondaryNumber;
    }

    public ArrayList<UvsServiceEntry> getEntries() {
        return entries;
    }
}
