package com.belrito.android.xsilibrary.core;

/**
 * New settings for a user service: whether it is active, and, for services that use them, the
 * number it forwards to (null to leave it), whether a ring splash is played, and the number of
 * rings (-1 to leave it).
 */
public class ServiceSetting {

    private final boolean active;
    private final String phoneNumber;
    private final boolean ringSplash;
    private final int numberOfRings;

    public ServiceSetting(boolean active, String phoneNumber, boolean ringSplash, int numberOfRings) {
        this.active = active;
        this.phoneNumber = phoneNumber;
        this.ringSplash = ringSplash;
        this.numberOfRings = numberOfRings;
    }

    public boolean isActive() {
        return active;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isRingSplash() {
        return ringSplash;
    }

    public int getNumberOfRings() {
        return numberOfRings;
    }
}
