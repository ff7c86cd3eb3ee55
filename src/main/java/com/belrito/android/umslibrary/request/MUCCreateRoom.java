/*
 * Built with the default constructor and filled by setters. Any field left unset stays null, and
 * persistent stays false unless setPersistent(true) is called. Nothing in this class reads the
 * fields back.
 */
package com.belrito.android.umslibrary.request;

/**
 * Creates the user's own room, named after the user and reachable by the user's phone id.
 */
public class MUCCreateRoom {

    private String firstName;
    private String lastName;
    private String phoneId;
    private boolean persistent;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
}
