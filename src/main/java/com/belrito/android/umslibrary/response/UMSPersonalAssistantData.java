/*
 * Adds five private fields to the envelope. Left unset, expirationDate is 0, both flags are false
 * and the strings are null.
 */
package com.belrito.android.umslibrary.response;

/**
 * The user's personal assistant settings: the presence it answers for, until when, the number
 * calls go to, and how the user is alerted.
 */
public class UMSPersonalAssistantData extends UMSResponse {

    private String presence;
    private long expirationDate;
    private String attendantNumber;
    private boolean ringSplash;
    private boolean alertMeFirst;
}
