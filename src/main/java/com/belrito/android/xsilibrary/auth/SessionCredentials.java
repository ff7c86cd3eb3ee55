/*
 * Serializable holder for an access token and a refresh token, with plain getters and setters;
 * both stay null until set.
 */
package com.belrito.android.xsilibrary.auth;

import java.io.Serializable;

public class SessionCredentials implements Serializable {
    private String accessToken;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
