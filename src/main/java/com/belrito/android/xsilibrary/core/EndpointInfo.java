package com.belrito.android.xsilibrary.core;

import java.util.List;

/**
 * An endpoint path of the server with the protocol versions it advertises.
 */
public class EndpointInfo {

    private final String path;
    private final List<VersionEntry> versions;

    public EndpointInfo(String path, List<VersionEntry> versions) {
        this.path = path;
        this.versions = versions;
    }

    public String getPath() {
        return path;
    }

    public List<VersionEntry> getVersions() {
        return versions;
    }
}
