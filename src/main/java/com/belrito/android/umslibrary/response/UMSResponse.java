/*
 * Base of the reply types in this package except DynamicBrandingResponse. They inherit status, the
 * top-level code and message from it and add their own fields.
 */
package com.belrito.android.umslibrary.response;

/**
 * The envelope of every messaging server reply. The result is in status; a few errors carry
 * their code and message at the top level instead.
 */
public class UMSResponse {

    private Status status;
    private int code;
    private String message;

    public Status getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * A status or top-level code of 400 or more is an error.
     */
    public boolean isErrorResponse() {
        // Either code can make a reply an error. A status code of 200 with a top-level code of 401
        // is an error. A missing status with a top-level code of 0 is not, so an empty reply
        // counts as success.
        return (status != null && status.getCode() >= 400) || code >= 400;
    }

    /**
     * The result of a request. A changelog also gives the time of its latest entry.
     */
    public static class Status {

        private int code;
        private String message;
        private long latestTime;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public long getLatestTime() {
            return latestTime;
        }
    }
}
