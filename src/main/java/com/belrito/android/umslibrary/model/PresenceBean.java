/*
 * Presence bean that Gson sends to and reads from the server. Only jid, res, show and priority
 * have setters; the personal assistant fields can only be read. scfDate is marked JsonExclude, so
 * a Gson using JsonExclusionStrategy neither sends nor reads it. getShowValue(String) falls back
 * to a given show label when this bean has none.
 */
package com.belrito.android.umslibrary.model;

import com.belrito.android.umslibrary.json.JsonExclude;

import java.util.Date;

/**
 * One user's presence: the jid and device resource, the show label and its priority, and the
 * personal assistant options (expiry, ring splash, attendant number, alert me first).
 */
public class PresenceBean {

    /**
     * Where the user is.
     */
    public enum LocationStatus {
        OFFICE,
        HOME,
        MOBILE
    }

    private String jid;
    private String res;
    private String show;
    private int priority;
    /**
     * The expiry is a long whose unit is not fixed here; it is 0 when the server leaves it out.
     */
    private long expTime;
    private boolean ringSplash;
    private String attendantNumber;
    private boolean alertMeFirst;
    @JsonExclude
    private Date scfDate;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getRes() {
        return res;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    /**
     * The show value sent to the server.
     */
    public String getShowValue() {
        // Returns the raw show field, null included, with no fallback.
        return show;
    }

    /**
     * This bean's own show value (the one being set), else the aggregated one.
     */
    public String getShowValue(String aggregatedShow) {
        // For example, if show is "busy", getShowValue("available") gives "busy"; if show is null
        // or empty, it gives "available".
        return show != null && !show.isEmpty() ? show : aggregatedShow;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getExpTime() {
        return expTime;
    }

    public boolean isRingSplash() {
        return ringSplash;
    }

    public String getAttendantNumber() {
        return attendantNumber;
    }

    public boolean getAlertMeFirst() {
        return alertMeFirst;
    }

    /**
     * The time the messaging module gives with its presence: last active when away, until when
     * in do-not-disturb. It stays on the device.
     */
    public void setScfDate(Date scfDate) {
        // The date is only stored here: no getter reads it back, and JsonExclude keeps it out of
        // the server exchange.
        this.scfDate = scfDate;
    }
}
