package com.belrito.android.xsilibrary.address;

import com.belrito.android.xsilibrary.directory.Contact;

/**
 * A conference bridge found in the directory: the id it was looked up by, the directory field
 * that id matched, and the directory entry. Cached marks an entry that came from the request
 * manager's bridge cache rather than the server.
 */
public class BridgeInfo {

    private final String bridgeId;
    private final String key;
    private final Contact contact;
    private boolean cached;

    public BridgeInfo(String bridgeId, String key, Contact contact) {
        this.bridgeId = bridgeId;
        this.key = key;
        this.contact = contact;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public String getKey() {
        return key;
    }

    public Contact getContact() {
        return contact;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
