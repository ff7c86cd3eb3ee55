/*
 * Push event of the Dereg type that reads the user and the reason from the payload. Each defaults
 * to an empty string when it is missing or empty.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public class DeregisterEvent extends PushEvent {

    private String user;
    private String reason;

    public DeregisterEvent() {
        super(PushEvent.deregType);
    }

    public String getReason() {
        return reason;
    }

    public void parseParams(HashMap<String, String> params) {
        user = getStringParam(params, "user", "");
        reason = getStringParam(params, "reason", "");
    }
}
