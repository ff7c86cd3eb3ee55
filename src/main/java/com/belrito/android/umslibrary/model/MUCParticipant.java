/*
 * Room member as the participant list returns it, with setters for all four fields but getters
 * only for name and nickname.
 */
package com.belrito.android.umslibrary.model;

/**
 * A room participant: the name shown, the nickname (user id) in the room, the phone id, and the
 * affiliation ("owner", "member" …).
 */
public class MUCParticipant {

    private String firstName;
    private String nickname;
    private String phoneId;
    private String affiliation;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * phoneId and affiliation have setters but no getters in this class.
     */
    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }
}
