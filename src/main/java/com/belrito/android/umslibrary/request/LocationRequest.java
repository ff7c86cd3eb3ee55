/*
 * Wraps one PresenceBean.LocationStatus, fixed at construction and never exposed by a getter. A
 * null argument is stored as it is.
 */
package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.PresenceBean;

/**
 * Sets where the user is, as part of the presence.
 */
public class LocationRequest {

    private final PresenceBean.LocationStatus location;

    public LocationRequest(PresenceBean.LocationStatus location) {
        this.location = location;
    }
}
