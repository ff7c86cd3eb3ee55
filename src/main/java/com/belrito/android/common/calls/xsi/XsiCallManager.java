/*
 * Builds XSI connection settings from the current session's login details, through one static
 * factory on a class that can't be instantiated.
 */
package com.belrito.android.common.calls.xsi;

import com.belrito.android.xsilibrary.LoginInfo;
import com.belrito.voipclient.XsiSettings;

import org.belrito.iris.contacts.XsiSessionManager;

/**
 * XSI call control as the SIP client sees it.
 */
public final class XsiCallManager {

    private XsiCallManager() {
    }

    /**
     * The signed-in user's XSI account; null fields while nobody is signed in.
     */
    public static XsiSettings createXsiSettings() {
        XsiSessionManager session = XsiSessionManager.getInstance();
        // A missing session and a session without login info both fall through to the all-null
        // settings below.
        LoginInfo loginInfo = session != null ? session.getLoginInfo() : null;
        if (loginInfo == null) {
            // Callers always get an object, never null, and must check its fields instead.
            return new XsiSettings(null, null, null);
        }
        return new XsiSettings(loginInfo.getServerRoot(), loginInfo.getUserId(), loginInfo.getPassword());
    }
}
