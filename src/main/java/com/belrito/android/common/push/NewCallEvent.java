/*
 * New-call push event that pulls the sender and calling number out of the payload, each defaulting
 * to an empty string, and also keeps the whole map.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public class NewCallEvent extends PushEvent {

    private String sender;
    private String callingNumber;

    private HashMap<String, String> params;

    public NewCallEvent() {
        super(PushEvent.newCallType);
    }

    public String getSender() {
        return sender;
    }

    public String getCallingNumber() {
        return callingNumber;
    }

    public HashMap<String, String> getParams() {
        return params;
    }


    public void parseParams(HashMap<String, String> params) {
        sender = getStringParam(params, "sender", "");
        callingNumber = getStringParam(params, "callingNumber", "");
        // Holds the caller's map itself rather than a copy, so getParams reflects later changes to
        // it.
        this.params = params;
    }

}
