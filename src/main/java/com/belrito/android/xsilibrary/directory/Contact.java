/*
 * Holds one directory entry: a ContactKey for its address plus many optional text fields that
 * start as null and are set and read one by one. Only the address key is created up front, so
 * setId and the on-call branch of getPrimaryNumber can use it at once. Equality and the hash cover
 * the same six fields (name, manager, pager and the work, mobile and home numbers) and treat null
 * and empty text as equal. Ordering looks at the name alone. getPrimaryNumber picks one number to
 * show, and returns the address key instead while presence says the contact is on call.
 */
package com.belrito.android.xsilibrary.directory;

import android.text.TextUtils;

import com.belrito.android.format.PhoneFormatter;
import com.belrito.android.xsilibrary.core.AccountType;

import java.io.Serializable;

/**
 * Class that encapsulates a contact.
 */
public class Contact implements Serializable, Cloneable, Comparable {

    /**
     * Never null: it is created with the contact, and getAddress hands out this same object rather
     * than a copy, so changes made through that reference alter this contact's key.
     */
    private ContactKey address = new ContactKey();
    /**
     * Used by equals, hashCode and compareName; it may stay null, which compareName treats as
     * empty text.
     */
    private String name;
    private String manager;
    /**
     * getPrimaryNumber tries the work, mobile and home numbers in that order; all three also count
     * for equals and hashCode.
     */
    private String workNumber;
    private String mobileNumber;
    private String homeNumber;
    private String email;
    private String company;
    private String fax;
    private String department;
    private String pager;
    private String assistant;
    private String office;
    private String extension;
    private String title;
    private String website;
    private String photoUrl;
    private String timeZone;
    private String anniversary;
    private String ringtone;
    private String notes;
    private String url;
    private String lastSeen;
    /**
     * Status and statusNote are plain stored text; the presence that isOnCall reads is kept
     * separately in presenceState.
     */
    private String status;
    private String statusNote;

    private String displayName;
    private String nickname;
    private String location;
    private String firstName;
    private String lastName;

    private String avatar;

    /**
     * Stored as given; nothing in this class builds or checks it.
     */
    private String sipUri;
    private AccountType device;

    /**
     * Defaults to 0; only the value 2 makes isOnCall true.
     */
    private int presenceState;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusNote() {
        return statusNote;
    }

    public void setStatusNote(String statusNote) {
        this.statusNote = statusNote;
    }

    /**
     * The id is the contact's address key.
     */
    public void setId(String id) {
        // Writes into the ContactKey object, which a clone shares, so a clone taken earlier sees
        // the new id too.
        address.setKey(id);
    }

    public ContactKey getAddress() {
        return address;
    }

    public String getWorkNumber() {
        return workNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getHomeNumber() {
        return homeNumber;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * While on call it returns the address key as stored and ignores beauty. Otherwise the first
     * of work, mobile and home that is neither null nor empty wins. For example, with work empty
     * and mobile set to 5551234, the mobile number comes back, and it goes through
     * PhoneFormatter.formatNumber only when beauty is true. With none set the result is empty
     * text, not null.
     */
    public String getPrimaryNumber(boolean beauty) {
        if (isOnCall()) {
            return address.getKey();
        }else if (!TextUtils.isEmpty(workNumber)) {
            return beauty ? PhoneFormatter.formatNumber(workNumber) : workNumber;
        } else if (!TextUtils.isEmpty(mobileNumber)) {
            return beauty ? PhoneFormatter.formatNumber(mobileNumber) : mobileNumber;
        } else if (!TextUtils.isEmpty(homeNumber)) {
            return beauty ? PhoneFormatter.formatNumber(homeNumber) : homeNumber;
        }
        return "";
    }

    /**
     * Same as getPrimaryNumber(true), so callers get formatted numbers by default.
     */
    public String getPrimaryNumber() {
        return getPrimaryNumber(true);
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWorkNumber(String number) {
        this.workNumber = number;
    }

    public void setMobileNumber(String number) {
        this.mobileNumber = number;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getFax() {
        return fax;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setHomeNumber(String number) {
        this.homeNumber = number;
    }

    public String getPager() {
        return pager;
    }

    public void setPager(String pager) {
        this.pager = pager;
    }

    public String getAssistant() {
        return assistant;
    }

    public void setAssistant(String assistant) {
        this.assistant = assistant;
    }

    public String getManager() {
        return manager;
    }

    /**
     * Reads only presenceState, which in this class changes only through setPresenceState.
     */
    public boolean isOnCall() {
        return (presenceState == 2);
    }

    public void setPresenceState(int presenceState) {
        this.presenceState = presenceState;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getAnniversary() {
        return anniversary;
    }

    public void setAnniversary(String anniversary) {
        this.anniversary = anniversary;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSipUri() {
        return sipUri;
    }

    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;
    }

    public void setDevice(AccountType device) {
        this.device = device;
    }

    public AccountType getDevice() {
        return device;
    }

    /**
     * Checks if the values in supplied contact are the same as this contact.
     *
     * @param other The contact to compare against.
     * @return true if contact info is the same.
     */
    @Override
    public boolean equals(Object other) {
        // The same instance returns true at once; a null other fails the instanceof test and
        // returns false.
        if (this == other) {
            return true;
        } else if (!(other instanceof Contact)) {
            return false;
        }
        Contact c2 = (Contact) other;
        // Fields such as email, company and the address key take no part, so two entries with
        // different keys can still be equal.
        boolean rc = valuesEqual(name, c2.name) && valuesEqual(mobileNumber, c2.mobileNumber) && valuesEqual(manager, c2.manager)
                && valuesEqual(pager, c2.pager) && valuesEqual(workNumber, c2.workNumber) && valuesEqual(homeNumber, c2.homeNumber);
        return rc;
    }

    /**
     * Null and empty count as the same value; a non-empty s1 must match s2 exactly, including
     * case.
     */
    private boolean valuesEqual(String s1, String s2) {
        return (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2)) || (!TextUtils.isEmpty(s1) && s1.equals(s2));
    }

    /**
     * Returns a hash code value for this contact entity.
     *
     * @return int
     */
    @Override
    public int hashCode() {
        // Worked example: with only name set to Al, the result is 31 * 71 + Al.hashCode(), that is
        // 2201 + 2123 = 4324. Larger values wrap around in int arithmetic.
        int result = 71;

        // The order differs from equals, which does no harm because every contact is hashed in
        // this same order.
        result = combineHash(result, name);
        result = combineHash(result, mobileNumber);
        result = combineHash(result, homeNumber);
        result = combineHash(result, manager);
        result = combineHash(result, pager);
        result = combineHash(result, workNumber);

        return result;
    }

    /**
     * A null or empty value leaves the hash unchanged, as equals treats the two alike.
     */
    private int combineHash(int result, String value) {
        // Example: combining 71 with a null or empty value gives back 71, which matches equals
        // treating such values as equal.
        int rc = result;
        if (!TextUtils.isEmpty(value)) {
            rc = 31 * rc + value.hashCode();
        }
        return rc;
    }

    /**
     * Compares names with String.compareTo, which is case sensitive and goes by char value, so Zoe
     * sorts before adam. A null name counts as empty and sorts first. A null otherContact throws
     * NullPointerException.
     */
    public int compareName(Contact otherContact) {
        String s1 = (name != null) ? name : "";
        String s2 = (otherContact.name != null) ? otherContact.name : "";
        return s1.compareTo(s2);
    }

    @Override
    public int compareTo(Object contact) {
        // Casts without checking, so an argument that is not a Contact throws ClassCastException.
        // Because only the name is compared, it can return 0 for contacts that equals tells apart.
        return compareName((Contact) contact);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares this contact's ContactKey.
        // Cloneable is declared, so the call does not throw.
        return super.clone();
    }

    // Directory fields read and written by the app's contact mapping.

    private String impId;
    /**
     * None of the fields from here down are used by equals, hashCode, ordering or
     * getPrimaryNumber; they are plain stored values.
     */
    private String userId;
    private String conferenceNumber;
    private String conferencePin;
    private String groupId;
    private String street;
    private String addressLine2;
    private String city;
    private String state;
    private String country;
    private String postalCode;
    private String hiraganaFirstName;
    private String hiraganaLastName;
    /**
     * The prefix and the number are kept apart; no method here joins them.
     */
    private String intlPrefix;
    private String intlNumber;
    private String webexGuid;
    private String webexEmail;

    /**
     * Pairs with setDepartment, which sits with the first group of fields.
     */
    public String getDepartment() {
        return department;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    public void setConferenceNumber(String conferenceNumber) {
        this.conferenceNumber = conferenceNumber;
    }

    public String getConferencePin() {
        return conferencePin;
    }

    public void setConferencePin(String conferencePin) {
        this.conferencePin = conferencePin;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getHiraganaFirstName() {
        return hiraganaFirstName;
    }

    public void setHiraganaFirstName(String hiraganaFirstName) {
        this.hiraganaFirstName = hiraganaFirstName;
    }

    public String getHiraganaLastName() {
        return hiraganaLastName;
    }

    public void setHiraganaLastName(String hiraganaLastName) {
        this.hiraganaLastName = hiraganaLastName;
    }

    public String getIntlPrefix() {
        return intlPrefix;
    }

    public void setIntlPrefix(String intlPrefix) {
        this.intlPrefix = intlPrefix;
    }

    public String getIntlNumber() {
        return intlNumber;
    }

    public void setIntlNumber(String intlNumber) {
        this.intlNumber = intlNumber;
    }

    /**
     * Stored and returned unchanged; nothing in this class reads the two values.
     */
    public String getWebexGuid() {
        return webexGuid;
    }

    public void setWebexGuid(String webexGuid) {
        this.webexGuid = webexGuid;
    }

    public String getWebexEmail() {
        return webexEmail;
    }

    public void setWebexEmail(String webexEmail) {
        this.webexEmail = webexEmail;
    }
}
