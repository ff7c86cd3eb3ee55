/*
 * A flat read-only reply: seven name, id and number strings plus an optional nested CiDetails, on
 * top of the inherited status, code and message. A miss is reported only through the inherited
 * message. Callers must check that message to tell a found subscriber from an unmatched id before
 * relying on the other fields.
 */
package com.belrito.android.umslibrary.response;

/**
 * One subscriber found by a subscriber lookup, or, with the message "Not Found", an id that
 * matched no subscriber. The CI details give the subscriber's messaging account.
 */
public class SubscriberDetailsResponse extends UMSResponse {

    private String impid;
    private String bwuserid;
    private String firstname;
    private String lastname;
    private String emailAddress;
    private String extension;
    private String primaryphonenumber;
    private CiDetails ciDetails;

    public String getImpid() {
        return impid;
    }

    public String getBwuserid() {
        return bwuserid;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getExtension() {
        return extension;
    }

    public String getPrimaryphonenumber() {
        return primaryphonenumber;
    }

    public CiDetails getCiDetails() {
        return ciDetails;
    }

    /**
     * Static nested and filled along with its parent. getCiDetails returns null when the reply has
     * no CI block, so check it before calling getEmail or getId.
     */
    public static class CiDetails {

        private String email;
        private String id;

        public String getEmail() {
            return email;
        }

        public String getId() {
            return id;
        }
    }
}
