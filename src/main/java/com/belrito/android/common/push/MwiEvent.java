/*
 * Message-waiting push event that reads the user and four voicemail counters (new, old, new
 * urgent, old urgent) from the payload map.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public class MwiEvent extends PushEvent {

    private String user;
    private int newVoicemailCount;
    private int oldVoicemailCount;
    private int newUrgentVoicemailCount;
    private int oldUrgentVoicemailCount;

    public MwiEvent() {
        super(PushEvent.mwiType);
    }

    public int getNewVoicemailCount() {
        return newVoicemailCount;
    }

    public void parseParams(HashMap<String, String> params) {
        user = getStringParam(params, "user", "");
        // Missing or empty counts default to "0", and "3" gives 3. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of parseParams.
        newVoicemailCount = Integer.parseInt(getStringParam(params, "newVM", "0"));
        oldVoicemailCount = Integer.parseInt(getStringParam(params, "oldVM", "0"));
        newUrgentVoicemailCount = Integer.parseInt(getStringParam(params, "newUrgentVM", "0"));
        oldUrgentVoicemailCount = Integer.parseInt(getStringParam(params, "oldUrgentVM", "0"));

    }
}
