package com.belrito.android.xsilibrary.errors;

/**
 * The XSI session is no longer valid: the server refused its credentials earlier, so requests are
 * not sent until the session is reset. Callers report it with code -2, as they do AuthorizationException.
 */
public class SessionException extends AuthorizationException {

    private final String reason;

    public SessionException(String reason) {
        this.reason = reason;
    }

    @Override
    public String getMessage() {
        return reason;
    }
}
