/*
 * Immutable holder of one XSI login. XsiRequestManager reads it to build request URLs, sign each
 * request in with basic authentication and configure its RestClient.
 */
package com.belrito.android.xsilibrary;

import java.io.Serializable;

/**
 * What an XSI session signs in with: the user, the password, and where the server is. The server
 * root is the scheme and host part (e.g. "https://xsp.example.com"); the actions path is where
 * the XSI actions live on it (e.g. "/xsi-actions").
 */
public class LoginInfo implements Serializable {

    /**
     * Inserted unencoded as a URL path segment by XsiRequestManager and used as the basic-auth
     * user; if empty, isReady returns false.
     */
    private final String userId;
    private final String password;
    private final String serverRoot;
    /**
     * Returned by getServerHost. XsiRequestManager strips its leading and trailing slashes, and
     * treats null as no path at all.
     */
    private final String actionsPath;
    /**
     * Passed to RestClient each time XsiRequestManager creates or resets its client.
     */
    private final boolean ignoreSslErrors;

    /**
     * @param tokenType the stored login's token type; the XSI requests send the password with
     *                  basic authentication whatever it is
     */
    public LoginInfo(String userId, String password, int tokenType, String serverRoot,
                     String actionsPath, boolean ignoreSslErrors) {
        this.userId = userId;
        this.password = password;
        this.serverRoot = serverRoot;
        this.actionsPath = actionsPath;
        this.ignoreSslErrors = ignoreSslErrors;
    }

    /**
     * A plain password login.
     */
    public LoginInfo(String userId, String password, String serverRoot, String actionsPath,
                     boolean ignoreSslErrors) {
        this(userId, password, -1, serverRoot, actionsPath, ignoreSslErrors);
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public String getServerRoot() {
        return serverRoot;
    }

    /**
     * The actions path on the server host.
     */
    public String getServerHost() {
        return actionsPath;
    }

    public boolean isIgnoreSslErrors() {
        return ignoreSslErrors;
    }
}
