/*
 * A mutable bean with a setter for each value and no constructor arguments. Every field is null,
 * or 0 for the type, until it is set. It is Serializable so it can be passed or stored whole.
 */
package org.belrito.iris.datamodel;

import java.io.Serializable;

/**
 * What the contact details screen shows for a caller found in the phone book, or for a number
 * with no contact: the number, the phone book id and name, the contact type and the photo.
 */
public class ContactDetails implements Serializable {

    private String phoneNumber;
    private String contactId;
    private String displayName;
    /**
     * 0 until set, which is not the phone book type 2.
     */
    private int contactType;
    private String photoUri;
    private String unavailableNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 2 marks a phone book contact.
     */
    public int getContactType() {
        return contactType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * The dialable number of a caller with no contact; empty when the caller withheld it.
     */
    public String getUnavailableNumber() {
        return unavailableNumber;
    }

    public void setUnavailableNumber(String unavailableNumber) {
        this.unavailableNumber = unavailableNumber;
    }
}
