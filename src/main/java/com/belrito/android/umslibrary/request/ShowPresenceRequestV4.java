/*
 * Carries every V3 and base field, plus alertMeFirst, which stays false unless set.
 */
package com.belrito.android.umslibrary.request;

/**
 * Presence for the personal assistant: adds whether the user is alerted first.
 */
public class ShowPresenceRequestV4 extends ShowPresenceRequestV3 {

    private boolean alertMeFirst;

    public void setAlertMeFirst(boolean alertMeFirst) {
        this.alertMeFirst = alertMeFirst;
    }
}
