// Stand-in for com.belrito.voipclient.XsiSettings of the SIP phone stack (a device; no registry
// serves it).
package com.belrito.voipclient;

/**
 * The XSI account the client may use for call control beside SIP.
 */
public class XsiSettings {

    final String serverUrl;
    final String userName;
    final String password;

    public XsiSettings(String serverUrl, String userName, String password) {
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.password = password;
    }
}
