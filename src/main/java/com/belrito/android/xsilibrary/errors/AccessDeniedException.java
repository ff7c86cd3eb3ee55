package com.belrito.android.xsilibrary.errors;

/**
 * The server knows the user but forbids the request (HTTP 403), e.g. a service that is not
 * assigned.
 */
public class AccessDeniedException extends AuthorizationException {

    private final String reason;

    public AccessDeniedException(String reason) {
        this.reason = reason;
    }

    @Override
    public String getMessage() {
        return reason;
    }
}
