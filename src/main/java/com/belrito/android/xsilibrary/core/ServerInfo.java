package com.belrito.android.xsilibrary.core;

import java.util.List;

/**
 * The server's release, e.g. "22.0" (only the leading "major.minor" digits count), and the
 * endpoints it advertises. toString gives the release back, so it can be stored and rebuilt.
 */
public class ServerInfo {

    private final String version;
    private final List<EndpointInfo> endpoints;
    private int majorVersion;
    private int minorVersion;

    public ServerInfo(String version, List<EndpointInfo> endpoints) {
        this.version = version;
        this.endpoints = endpoints;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)(?:\\.(\\d+))?")
                .matcher(version != null ? version : "");
        if (m.find()) {
            majorVersion = Integer.parseInt(m.group(1));
            minorVersion = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
        }
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public List<EndpointInfo> getEndpoints() {
        return endpoints;
    }

    @Override
    public String toString() {
        return version;
    }
}
