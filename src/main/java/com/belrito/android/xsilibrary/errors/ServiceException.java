/*
 * Subclasses set reason and statusCode in their own constructors; the no-argument form leaves
 * statusCode at -1 and reason null.
 */
package com.belrito.android.xsilibrary.errors;

/**
 * Error carrying a status code and a reason.
 */
public class ServiceException extends XsiException {

    protected String reason;
    protected int statusCode = -1;

    public ServiceException() {
    }

    public ServiceException(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReason() {
        return reason;
    }
}
