package com.belrito.android.xsilibrary.errors;

/**
 * No usable credentials: the session has no user id or password to send.
 */
public class AuthenticationException extends AuthorizationException {

    private final String reason;

    public AuthenticationException(String reason) {
        this.reason = reason;
    }

    @Override
    public String getMessage() {
        return reason;
    }
}
