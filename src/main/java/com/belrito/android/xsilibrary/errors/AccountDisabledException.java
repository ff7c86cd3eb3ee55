package com.belrito.android.xsilibrary.errors;

/**
 * Unauthorized error reporting a disabled account.
 */
public class AccountDisabledException extends UnauthorizedException {

    /**
     * Keeps the 401 status and only replaces the reason.
     */
    public AccountDisabledException() {
        statusCode = 401;
        reason = "Account Disabled.";
    }
}
