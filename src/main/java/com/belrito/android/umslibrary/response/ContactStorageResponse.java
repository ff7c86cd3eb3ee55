/*
 * Adds two read-only fields to the UMSResponse envelope. When the reply carries neither, timestamp
 * reads 0 and contactStorage reads null.
 */
package com.belrito.android.umslibrary.response;

/**
 * The user's contact storage (Base64 contacts XML) and the time it was last set. The storage is
 * empty when it has not changed since the requested time.
 */
public class ContactStorageResponse extends UMSResponse {

    private String contactStorage;
    private long timestamp;

    public String getContactStorage() {
        return contactStorage;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
