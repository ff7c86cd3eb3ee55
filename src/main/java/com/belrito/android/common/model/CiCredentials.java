/*
 * Immutable holder of sign-in values. They are set once in the constructor and only read back
 * through getters, with no checks, so null or empty values pass through unchanged.
 */
package com.belrito.android.common.model;

/**
 * The credentials the messaging module signs in with: the CI user, the OAuth client and its
 * refresh token, and the CI address.
 */
public class CiCredentials {

    private final String userName;
    private final String clientId;
    private final String clientSecret;
    private final String refreshToken;
    private final String url;

    /**
     * All five parameters are Strings taken in field order; swapping two compiles without
     * complaint, so keep call sites in this order.
     */
    public CiCredentials(String userName, String clientId, String clientSecret, String refreshToken, String url) {
        this.userName = userName;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUrl() {
        return url;
    }
}
