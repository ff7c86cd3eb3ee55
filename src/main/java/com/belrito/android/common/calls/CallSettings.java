/*
 * Process-wide holder of calling settings. It stores the own number and the server release that
 * the session code sets. Everything else is answered live, by asking DialOptions, the UC
 * configuration of CallController and the XSI session. The single instance is created eagerly, so
 * getInstance never returns null.
 */
package com.belrito.android.common.calls;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.dialing.DialOptions;
import com.belrito.android.xsilibrary.core.ServerInfo;

import org.belrito.iris.contacts.XsiSessionManager;

/**
 * The account's calling settings as the session last learned them.
 */
public final class CallSettings {

    private static final CallSettings instance = new CallSettings();

    private String ownPhoneNumber;
    /**
     * Null until its setter is called; the version check below treats that as not above 20.
     */
    private ServerInfo broadWorksVersion;

    private CallSettings() {
    }

    public static CallSettings getInstance() {
        return instance;
    }

    /**
     * 0 call-through, 1 callback, 2 native, 3 VoIP; -1 or 4 when none is chosen.
     */
    public int getOutgoingCallOption() {
        return DialOptions.getCurrentOption();
    }

    public String getOwnPhoneNumber() {
        return ownPhoneNumber;
    }

    public void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
    }

    /**
     * Whether the account may place calls over the mobile network.
     */
    public boolean hasMobility() {
        // Read from the configuration CallController loaded last, which is a default
        // UCConfiguration until a load succeeds.
        return CallController.getInstance().getUCConfiguration().isCellularCallingEnabled();
    }

    public void setBroadWorksVersion(ServerInfo broadWorksVersion) {
        this.broadWorksVersion = broadWorksVersion;
    }

    /**
     * False while the server's release is unknown.
     */
    public boolean isBroadWorksVersionAbove20() {
        // Strictly above: major version 20 itself gives false, 21 gives true.
        return broadWorksVersion != null && broadWorksVersion.getMajorVersion() > 20;
    }

    /**
     * The user's voice messaging service is known once the session has read its configuration.
     */
    public boolean isVoiceMessagingEnabled() {
        XsiSessionManager session = XsiSessionManager.getInstance();
        // False both before the session exists and before its voice messaging config has been
        // read.
        return session != null && session.getVoiceMessagingConfig() != null;
    }
}
