package com.belrito.android.xsilibrary.address;

/**
 * Names the directory field a conference bridge is looked up by, e.g. "userId" or "number".
 */
public class BridgeKey {

    private final String key;

    public BridgeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
