package com.belrito.android.xsilibrary.address;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.crypto.InputSanitizer;

import java.io.Serializable;

/**
 * Class that encapsulates the different ways endpoints can be addressed.
 */
public class SipAddress implements Serializable {
    /**
     * All fields start as non-null empty strings so hashCode can call hashCode on each without a
     * null check.
     */
    private String number = "";
    private String type = "Other";
    private String conferenceId = "";
    private String user = "";
    private String pin = "";
    private String uri = "";

    public String getNumber() {
        return number;
    }

    /**
     * Stores the sanitized value, so a later get may not return exactly what was passed in.
     */
    public void setNumber(String number) {
        this.number = InputSanitizer.sanitize(number);
    }

    public String getType() {
        return type;
    }

    /**
     * Type is stored unsanitized; a null type makes hashCode throw.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = InputSanitizer.sanitize(conferenceId);
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = InputSanitizer.sanitize(user);
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = InputSanitizer.sanitize(pin);
    }

    public String getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        boolean rc = false;
        if (o != null && o instanceof SipAddress) {
            SipAddress other = (SipAddress) o;
            // Empty and null compare equal here, but hashCode treats them differently only if a
            // setter stores null.
            rc = sameText(number, other.number) && sameText(type, other.type) && sameText(conferenceId, other.conferenceId)
                    && sameText(user, other.user) && sameText(pin, other.pin) && sameText(uri, other.uri);
        }
        return rc;
    }

    private boolean sameText(String s1, String s2) {
        if (TextUtils.isEmpty(s1)) {
            return TextUtils.isEmpty(s2);
        }
        return s1.equals(s2);
    }

    @Override
    public int hashCode() {
        // A plain sum, so swapping the same text between two fields yields the same hash.
        return number.hashCode() + 13 + type.hashCode() + conferenceId.hashCode() + user.hashCode() + pin.hashCode() + uri.hashCode();
    }

    /**
     * Builds the stored URI from the number, the conference id and, except for UVS, the pin.
     */
    public void buildUri() {
        // Unlike getDisplayUri, the number goes in unstripped and user is ignored. Example: number
        // "555", conference "12", pin "9" gives "555;12;9".
        StringBuilder sb = new StringBuilder();
        sb.append(number);
        sb.append(";");
        sb.append(conferenceId);
        // The type check is case-insensitive, so "uvs" also drops the pin.
        if (!TextUtils.isEmpty(pin) && !("UVS".equalsIgnoreCase(type))) {
            sb.append(";");
            sb.append(pin);
        }
        uri = sb.toString();
    }

    /**
     * Returns the number (or the user when there is no number), the conference id and,
     * except for UVS, the pin, separated by semicolons.
     */
    public String getDisplayUri() {
        StringBuilder sb = new StringBuilder();
        // An empty number falls back to user; if both are empty the result starts with ";".
        if (!TextUtils.isEmpty(number)) {
            sb.append(PhoneNumberUtils.stripSeparators(number));
        } else if (!TextUtils.isEmpty(user)) {
            sb.append(user);
        }
        sb.append(";");
        sb.append(conferenceId);
        if (!TextUtils.isEmpty(pin) && !("UVS".equalsIgnoreCase(type))) {
            sb.append(";");
            sb.append(pin);
        }
        return sb.toString();
    }

    private String buildUvsUri() {
        StringBuffer sb = new StringBuffer();
        sb.append("sip:");
        boolean userIdUsed = false;
        if (!TextUtils.isEmpty(number)) {
            sb.append(PhoneNumberUtils.stripSeparators(number));
        } else if (!TextUtils.isEmpty(user)) {
            // Only the part before the first "@" goes before the parameters; the domain is
            // appended after the room id.
            if (user.contains("@")) {
                sb.append(user.substring(0, user.indexOf("@")));
            } else {
                sb.append(user);
            }
            userIdUsed = true;
        }
        sb.append(";roomid=");
        sb.append(conferenceId);

        // If the userId was used, add the domain at the end of the URI.
        // There is no pin field for UVS.
        if (userIdUsed) {
            // Example: user "bob@host" gives "sip:bob;roomid=7@host".
            if (user.contains("@")) {
                sb.append(user.substring(user.indexOf("@")));
            }
        }
        return sb.toString();
    }

    private String buildMeetMeUri() {
        StringBuffer sb = new StringBuffer();
        sb.append("sip:");
        boolean userIdUsed = false;
        if (!TextUtils.isEmpty(number)) {
            sb.append(PhoneNumberUtils.stripSeparators(number));
        } else if (!TextUtils.isEmpty(user)) {
            if (user.contains("@")) {
                sb.append(user.substring(0, user.indexOf("@")));
            } else {
                sb.append(user);
            }
            userIdUsed = true;
        }
        // Unlike the UVS form, empty conference id and pin parameters are left out entirely.
        if (!TextUtils.isEmpty(conferenceId)) {
            sb.append(";confid=");
            sb.append(conferenceId);
        }

        if (!TextUtils.isEmpty(pin)) {
            sb.append(";pin=");
            sb.append(pin);
        }

        // If the userId was used, add the domain at the end of the URI.
        if (userIdUsed) {
            if (user.contains("@")) {
                sb.append(user.substring(user.indexOf("@")));
            }
        }
        return sb.toString();
    }

    private String buildDefaultUri() {
        StringBuffer sb = new StringBuffer();
        // No "sip:" prefix and user is never used; an empty number gives a string starting with
        // ";".
        sb.append(PhoneNumberUtils.stripSeparators(number));
        if (!TextUtils.isEmpty(conferenceId)) {
            sb.append(";");
            sb.append(conferenceId);
            // A "#" is appended only after a trailing digit. Example: number "555", conference
            // "12", pin "34" gives "555;12#;34#".
            if (Character.isDigit(sb.charAt(sb.length() - 1))) {
                sb.append("#");
            }
        }

        if (!TextUtils.isEmpty(pin)) {
            sb.append(";");
            sb.append(pin);
            if (Character.isDigit(sb.charAt(sb.length() - 1))) {
                sb.append("#");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the SIP URI using the SIP address grammar.
     */
    public String toSipUri() {
        // Type comparison ignores case; anything other than UVS or Meet-me takes the default form.
        if ("UVS".equalsIgnoreCase(type)) {
            return buildUvsUri();
        } else if ("Meet-me".equalsIgnoreCase(type)) {
            return buildMeetMeUri();
        } else {
            return buildDefaultUri();
        }
    }

    /**
     * Checks to see if this SipAddress uri matches the specified uri.
     *
     * @param otherUri The URI to match against.
     * @return true if the URIs match; always false for types other than UVS and Meet-me.
     */
    public boolean matchesUri(String otherUri) {
        if ("UVS".equalsIgnoreCase(type)) {
            // Throws NullPointerException when otherUri is null and the type is UVS or Meet-me.
            return otherUri.equals(buildUvsUri());
        } else if ("Meet-me".equalsIgnoreCase(type)) {
            return otherUri.equals(buildMeetMeUri());
        } else {
            return false;
        }
    }
}
