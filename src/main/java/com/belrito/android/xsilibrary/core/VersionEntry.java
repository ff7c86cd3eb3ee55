package com.belrito.android.xsilibrary.core;

/**
 * One protocol version that an endpoint advertises, e.g. "21.5".
 */
public class VersionEntry {

    private final String version;

    public VersionEntry(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
