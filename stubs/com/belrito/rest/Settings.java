// Stand-in for the outside HTTP transport library com.belrito.rest (no registry serves it).
package com.belrito.rest;

/**
 * Where and how a Manager sends its requests. Authentication: 0 and 2 send the user name and
 * password as HTTP Basic, 3 sends the password as a Bearer token.
 */
public class Settings {

    String domain;
    String userName;
    String password;
    String userAgent;
    boolean sslEnabled;
    int responseType;
    boolean ignoreSslErrors;
    int authentication;
    int requestTimeout;
    boolean reuseConnection;

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    /**
     * Only plain DNS resolution of the domain is done here.
     */
    public void setServiceDiscoveryType(int type) {
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    public void setAuthentication(int authentication) {
        this.authentication = authentication;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setReuseConnection(boolean reuseConnection) {
        this.reuseConnection = reuseConnection;
    }
}
