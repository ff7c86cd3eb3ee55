/*
 * The four push-kind flags are final and fixed by the constructor. The token, app id and version
 * strings are set afterwards through setters and stay null until then. There are no getters, so
 * the object only carries values outward.
 */
package com.belrito.android.umslibrary.request;

/**
 * Registers this device for push: the push token and app, the device and client versions, and
 * which kinds of push (rooms, messaging, moderated My Room, personal assistant) it wants.
 */
public class DeviceRegistrationRequest {

    private String token;
    private String appId;
    private String deviceType;
    private String clientVersion;
    private String deviceVersion;
    private final boolean chatRoom;
    private final boolean messaging;
    private final boolean moderatedMyRoom;
    private final boolean personalAssistant;

    /**
     * The flags go in the order chat room, messaging, moderated My Room, personal assistant. They
     * are four booleans in a row, so a swapped pair still compiles.
     */
    public DeviceRegistrationRequest(boolean chatRoom, boolean messaging, boolean moderatedMyRoom, boolean personalAssistant) {
        this.chatRoom = chatRoom;
        this.messaging = messaging;
        this.moderatedMyRoom = moderatedMyRoom;
        this.personalAssistant = personalAssistant;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }
}
