/*
 * ShowPresenceRequestV3, and through it V4, extend this class. Unless set, show stays null and
 * priority stays 0.
 */
package com.belrito.android.umslibrary.request;

/**
 * Sets the user's presence: the show value and its priority.
 */
public class ShowPresenceRequest {

    private String show;
    private int priority;

    public void setShow(String show) {
        this.show = show;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
