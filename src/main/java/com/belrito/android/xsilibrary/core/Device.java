package com.belrito.android.xsilibrary.core;

import com.belrito.android.xsilibrary.parser.XsiDocument;

/**
 * One of the user's access devices: its type, the credentials it registers with, the
 * credentials of its own server and that server's base URL.
 */
public class Device {

    private final String deviceType;
    private final String authUser;
    private final String authPassword;
    private final String baseUrl;
    private final String username;
    private final String password;

    public Device(XsiDocument device) {
        deviceType = device.text("deviceType");
        authUser = device.text("authUser");
        authPassword = device.text("authPassword");
        baseUrl = device.text("baseUrl");
        username = device.text("userName");
        password = device.text("password");
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getAuthUser() {
        return authUser;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
