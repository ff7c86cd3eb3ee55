/*
 * A V3 request also carries show and priority, set through the inherited setters, and
 * ShowPresenceRequestV4 builds on it in turn. Left unset, expirationDate is 0, ringsplash is false
 * and xfernumber is null.
 */
package com.belrito.android.umslibrary.request;

/**
 * Presence with aggregation: adds when it expires, ring splash, and the number calls are
 * transferred to.
 */
public class ShowPresenceRequestV3 extends ShowPresenceRequest {

    private long expirationDate;
    private boolean ringsplash;
    private String xfernumber;

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setRingsplash(boolean ringsplash) {
        this.ringsplash = ringsplash;
    }

    public void setXfernumber(String xfernumber) {
        this.xfernumber = xfernumber;
    }
}
