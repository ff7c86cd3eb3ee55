/*
 * Model of one call. The id and direction are fixed at construction, while CallController fills in
 * names, kind flags, hold, mute, video and start time as the SIP line reports them. Setters
 * replace null text with an empty string, so readers never check for null. A few setters keep
 * related flags consistent: a room name sets the room flag, remote hold needs hold, and dropping
 * video drops the remote picture. Conference participants are kept in a Vector and handed out as
 * copies.
 */
package com.belrito.android.common.calls;

import com.belrito.android.xsilibrary.directory.Contact;

import java.util.Vector;

/**
 * One call the module holds: who it is with, what kind it is and the state the SIP line last
 * reported for it. Text fields are never null.
 */
public class Call {

    private final int id;
    private final boolean incoming;
    private final String originalDialedNumber;
    private String displayName = "";
    private String displayNumber = "";
    /**
     * An empty array rather than null, matching the setter's null rule.
     */
    private String[] alternativeNumbers = new String[0];
    private String roomCallName = "";
    private boolean conference;
    private boolean testCall;
    private boolean roomCall;
    private boolean fac;
    private boolean calling;
    private boolean accepted;
    private boolean onHold;
    private boolean remoteHold;
    private boolean muted;
    private boolean video;
    private boolean remoteVideoAvailable;
    private long startTime;
    /**
     * A Vector, so each addition and the copy taken by readers are synchronized on the list
     * itself.
     */
    private final Vector<Contact> participants = new Vector<>();

    public Call(int id, String number, boolean incoming) {
        this.id = id;
        this.incoming = incoming;
        // The dialed number is also the first display number; e.g. new Call(5, null, false) has
        // both as the empty string.
        this.originalDialedNumber = number != null ? number : "";
        this.displayNumber = this.originalDialedNumber;
    }

    public int getId() {
        return id;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public String getOriginalDialedNumber() {
        return originalDialedNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName != null ? displayName : "";
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber != null ? displayNumber : "";
    }

    public String[] getAlternativeNumbers() {
        return alternativeNumbers;
    }

    public void setAlternativeNumbers(String[] alternativeNumbers) {
        // A null array becomes empty, so callers can loop over getAlternativeNumbers without a
        // check; a non-null array is kept as given, not copied.
        this.alternativeNumbers = alternativeNumbers != null ? alternativeNumbers : new String[0];
    }

    public String getRoomCallName() {
        return roomCallName;
    }

    /**
     * A room name makes this a room call.
     */
    public void setRoomCallName(String roomCallName) {
        this.roomCallName = roomCallName != null ? roomCallName : "";
        // Derived here, so room status can't disagree with the name; passing null or an empty name
        // clears it.
        this.roomCall = !this.roomCallName.isEmpty();
    }

    public boolean isRoomCall() {
        return roomCall;
    }

    public boolean isConference() {
        return conference;
    }

    public void setConference(boolean conference) {
        this.conference = conference;
    }

    public boolean isTestCall() {
        return testCall;
    }

    public void setTestCall(boolean testCall) {
        this.testCall = testCall;
    }

    /**
     * True for a call that dials a feature access code, such as call park.
     */
    public boolean isFAC() {
        return fac;
    }

    public void setFAC(boolean fac) {
        this.fac = fac;
    }

    /**
     * Ringing, not yet answered.
     */
    public boolean isCalling() {
        return calling;
    }

    public void setCalling(boolean calling) {
        this.calling = calling;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * True when either side holds the call; isRemoteHold tells which.
     */
    public boolean isOnHold() {
        return onHold;
    }

    public void setOnHold(boolean onHold, boolean remoteHold) {
        this.onHold = onHold;
        // Remote hold counts only while held: setOnHold(false, true) leaves both flags false,
        // while setOnHold(true, true) sets both.
        this.remoteHold = onHold && remoteHold;
    }

    public boolean isRemoteHold() {
        return remoteHold;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isVideo() {
        return video;
    }

    /**
     * Leaving video also means no remote picture.
     */
    public void setVideo(boolean video) {
        this.video = video;
        if (!video) {
            // setVideo(true) leaves the remote flag as it was; only setRemoteVideoAvailable turns
            // it on.
            remoteVideoAvailable = false;
        }
    }

    public boolean isRemoteVideoAvailable() {
        return remoteVideoAvailable;
    }

    public void setRemoteVideoAvailable(boolean remoteVideoAvailable) {
        this.remoteVideoAvailable = remoteVideoAvailable;
    }

    /**
     * When the call was answered, in milliseconds since the epoch; 0 before that.
     */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void addParticipant(Contact participant) {
        // Duplicates are not checked; each merge adds the parties it joined.
        participants.add(participant);
    }

    /**
     * The other parties of a conference, each with the name and number it had as a call.
     */
    public Vector<Contact> getRemoteContactInfosList() {
        // A copy, so callers can iterate or change it without touching the call's own list.
        return new Vector<>(participants);
    }
}
