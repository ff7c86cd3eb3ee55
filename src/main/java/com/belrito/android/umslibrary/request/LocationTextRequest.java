/*
 * Holds one final string set once in the constructor. With no setter, it cannot change after
 * creation.
 */
package com.belrito.android.umslibrary.request;

/**
 * Sets a free-text location ("Berlin office") as part of the presence.
 */
public class LocationTextRequest {

    private final String locationText;

    public LocationTextRequest(String locationText) {
        this.locationText = locationText;
    }
}
