/*
 * Fixes the status code at 401 and sets the reason through the inherited fields.
 */
package com.belrito.android.xsilibrary.errors;

/**
 * Error with status code 401.
 */
public class UnauthorizedException extends ServiceException {

    public UnauthorizedException() {
        statusCode = 401;
        reason = "Unauthorized";
    }
}
