/*
 * udid and vcard are filled by separate setters, and either one left unset stays null.
 */
package com.belrito.android.umslibrary.request;

/**
 * Publishes the user's vCard (Base64 vCard XML) from the device with the given client id.
 */
public class SetVCardRequest {

    private String udid;
    private String vcard;

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setVcard(String vcard) {
        this.vcard = vcard;
    }
}
