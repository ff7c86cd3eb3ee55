package com.belrito.android.xsilibrary.core;

/**
 * One room of the user's video service: its type (e.g. "MyRoom"), number and conference id.
 */
public class UvsServiceEntry {

    private final String type;
    private final String number;
    private final String conferenceId;

    public UvsServiceEntry(String type, String number, String conferenceId) {
        this.type = type;
        this.number = number;
        this.conferenceId = conferenceId;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String getConferenceId() {
        return conferenceId;
    }
}
