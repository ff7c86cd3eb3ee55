/*
 * Both strings are set through setters and stay null until then. There are no getters, so the two
 * values only travel outward.
 */
package com.belrito.android.umslibrary.request;

/**
 * Replaces the user's contact storage: the Base64 contacts XML and the Base64 timestamp element.
 */
public class SetContactStorageRequest {

    private String contactStorage;
    private String timestampBlob;

    public void setContactStorage(String contactStorage) {
        this.contactStorage = contactStorage;
    }

    public void setTimestampBlob(String timestampBlob) {
        this.timestampBlob = timestampBlob;
    }
}
