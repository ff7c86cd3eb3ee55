package com.belrito.android.xsilibrary.core;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.parser.XsiDocument;

/**
 * The signed-in user's XSI profile. It is also stored as JSON (Gson), so it keeps plain fields.
 * fac, registrations and portalPasswordChange are the server paths of those profile parts; they
 * carry the user id with its domain.
 */
public class UserProfileData {

    private String userId;
    private String impId;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String ciEmail;
    private String number;
    private String extension;
    private String fac;
    private String registrations;
    private String portalPasswordChange;
    private String passwordExpiresDays;

    private UserProfileData() {
    }

    public UserProfileData(XsiDocument profile) {
        userId = profile.text("userId");
        impId = profile.text("impId");
        firstName = profile.text("firstName");
        lastName = profile.text("lastName");
        emailAddress = profile.text("emailAddress");
        ciEmail = profile.text("ciEmail");
        number = profile.text("number");
        extension = profile.text("extension");
        fac = profile.text("fac");
        registrations = profile.text("registrations");
        portalPasswordChange = profile.text("portalPasswordChange");
        passwordExpiresDays = profile.text("passwordExpiresDays");
    }

    public String getUserId() {
        return userId;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * First and last name with a space between, leaving out an empty part.
     */
    public String getName() {
        if (TextUtils.isEmpty(firstName)) {
            return lastName;
        }
        return TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getCiEmail() {
        return ciEmail;
    }

    public String getOwnPhoneNumber() {
        return number;
    }

    public String getExtension() {
        return extension;
    }

    public String getFac() {
        return fac;
    }

    public String getRegistrations() {
        return registrations;
    }

    public String getPortalPasswordChange() {
        return portalPasswordChange;
    }

    public String getPasswordExpiresDays() {
        return passwordExpiresDays;
    }

    public void setPasswordExpiresDays(String passwordExpiresDays) {
        this.passwordExpiresDays = passwordExpiresDays;
    }
}
