/*
 * A plain mutable holder that MUCRoomConfigResponse wraps and reads or writes through its
 * null-safe delegates. It is not a UMSResponse itself. Booleans left unset are false and strings
 * left unset are null. Every field can be set directly here, including the pin, which the wrapping
 * response cannot set.
 */
package com.belrito.android.umslibrary.response;

/**
 * A room's configuration: who must be approved to join, and the conference the room's call
 * reaches (type, bridge, conference id, dial-in number, pin).
 */
public class MUCRoomSetConfig {

    private boolean joinRequiresApproval;
    private boolean guestClientRequiresApproval;
    /**
     * persistentroom and anonymity have setters but no getters. They can be written into a config
     * but not read back through this class or MUCRoomConfigResponse.
     */
    private boolean persistentroom;
    private String anonymity;
    private String conferenceType;
    private String conferenceId;
    private String bridgeId;
    private String dialInNumber;
    /**
     * This setter is the only way to change the pin, since MUCRoomConfigResponse offers only a
     * getter for it.
     */
    private String securityPin;

    public boolean isJoinRequiresApproval() {
        return joinRequiresApproval;
    }

    public void setJoinRequiresApproval(boolean joinRequiresApproval) {
        this.joinRequiresApproval = joinRequiresApproval;
    }

    public boolean isGuestClientRequiresApproval() {
        return guestClientRequiresApproval;
    }

    public void setGuestClientRequiresApproval(boolean guestClientRequiresApproval) {
        this.guestClientRequiresApproval = guestClientRequiresApproval;
    }

    public void setPersistentroom(boolean persistentroom) {
        this.persistentroom = persistentroom;
    }

    public void setAnonymity(String anonymity) {
        this.anonymity = anonymity;
    }

    public String getConferenceType() {
        return conferenceType;
    }

    public void setConferenceType(String conferenceType) {
        this.conferenceType = conferenceType;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getDialInNumber() {
        return dialInNumber;
    }

    public void setDialInNumber(String dialInNumber) {
        this.dialInNumber = dialInNumber;
    }

    public String getSecurityPin() {
        return securityPin;
    }

    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }
}
