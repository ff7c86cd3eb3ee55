/*
 * Wraps an optional MUCRoomSetConfig and delegates to it. The getters are null-safe and never
 * create the config: with none present, booleans read false and strings read null. The setters go
 * through config(), which creates an empty MUCRoomSetConfig on first use. So setting one field on
 * a reply without a config makes getConfig non-null, with every other field at its default.
 */
package com.belrito.android.umslibrary.response;

/**
 * A room's configuration as the server keeps it. The accessors read and change that config; a
 * reply without one reads as empty.
 */
public class MUCRoomConfigResponse extends UMSResponse {

    private MUCRoomSetConfig config;

    public MUCRoomSetConfig getConfig() {
        return config;
    }

    /**
     * Lazy creation used only by the setters. The getters test config for null directly, so
     * reading never creates one.
     */
    private MUCRoomSetConfig config() {
        if (config == null) {
            config = new MUCRoomSetConfig();
        }
        return config;
    }

    public boolean isJoinRequiresApproval() {
        return config != null && config.isJoinRequiresApproval();
    }

    public boolean isGuestClientRequiresApproval() {
        return config != null && config.isGuestClientRequiresApproval();
    }

    public String getConferenceType() {
        return config != null ? config.getConferenceType() : null;
    }

    public void setConferenceType(String conferenceType) {
        config().setConferenceType(conferenceType);
    }

    public String getConferenceId() {
        return config != null ? config.getConferenceId() : null;
    }

    public void setConferenceId(String conferenceId) {
        config().setConferenceId(conferenceId);
    }

    public String getBridgeId() {
        return config != null ? config.getBridgeId() : null;
    }

    public void setBridgeId(String bridgeId) {
        config().setBridgeId(bridgeId);
    }

    public String getDialInNumber() {
        return config != null ? config.getDialInNumber() : null;
    }

    public void setDialInNumber(String dialInNumber) {
        config().setDialInNumber(dialInNumber);
    }

    /**
     * There is no matching setter on this class, so the pin can only be changed on the
     * MUCRoomSetConfig itself, reached through a non-null getConfig().
     */
    public String getSecurityPin() {
        return config != null ? config.getSecurityPin() : null;
    }
}
