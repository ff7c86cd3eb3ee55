/*
 * Holds profile data for a contact as a serializable bean, keyed by the contact id that
 * Contact2.getProfile loads it with. Each of the ten fields has two sets of accessors: the
 * descriptive names, and a second set that matches DAO column names by position, so that, for
 * example, getLocation reads avatarUrl and getContactId reads statusMessage. Because both sets
 * read and write the same storage, a value written through one name is returned by the other.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

public class ContactProfile implements Serializable {
	private String sipUri;
	private String username;
	private String domain;
	/**
	 * Boxed and shared with getIsEnterprise, so both getters may return null.
	 */
	private Boolean visible;
	private String avatarUrl;
	private String phone;
	private String email;
	private String company;
	private String title;
	/**
	 * Holds the contact id by position; Contact2.setProfile copies it into the contact's key, so
	 * changing it through either setter changes the key that setProfile assigns.
	 */
	private String statusMessage;

	public ContactProfile() {
	}

	public ContactProfile(String sipUri,
			String username,
			String domain,
			Boolean visible,
			String avatarUrl,
			String phone,
			String email,
			String company,
			String title,
			String statusMessage) {
		this.sipUri = sipUri;
		this.username = username;
		this.domain = domain;
		this.visible = visible;
		this.avatarUrl = avatarUrl;
		this.phone = phone;
		this.email = email;
		this.company = company;
		this.title = title;
		this.statusMessage = statusMessage;
	}

	public String getSipUri() {
		return this.sipUri;
	}

	public void setSipUri(String sipUri) {
		this.sipUri = sipUri;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDomain() {
		return this.domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Boolean getVisible() {
		return this.visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public String getAvatarUrl() {
		return this.avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCompany() {
		return this.company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatusMessage() {
		return this.statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/*
	 * The accessors below are the names ContactDetailsDao uses. Its constructor fills the fields
	 * by column position, so each pair reads and writes the field of that position.
	 */

	public String getDepartment() {
		return this.sipUri;
	}

	public void setDepartment(String department) {
		this.sipUri = department;
	}

	public String getHiraganaFirstName() {
		return this.username;
	}

	public void setHiraganaFirstName(String hiraganaFirstName) {
		this.username = hiraganaFirstName;
	}

	public String getHiraganaLastName() {
		return this.domain;
	}

	public void setHiraganaLastName(String hiraganaLastName) {
		this.domain = hiraganaLastName;
	}

	public Boolean getIsEnterprise() {
		return this.visible;
	}

	public void setIsEnterprise(Boolean isEnterprise) {
		this.visible = isEnterprise;
	}

	public String getLocation() {
		return this.avatarUrl;
	}

	public void setLocation(String location) {
		this.avatarUrl = location;
	}

	public String getSpEntId() {
		return this.phone;
	}

	public void setSpEntId(String spEntId) {
		this.phone = spEntId;
	}

	public String getUserId() {
		return this.company;
	}

	public void setUserId(String userId) {
		this.company = userId;
	}

	public String getWeb() {
		return this.title;
	}

	public void setWeb(String web) {
		this.title = web;
	}

	public String getContactId() {
		return this.statusMessage;
	}

	/**
	 * Writes statusMessage, the field Contact2.setProfile reads for the contact's key.
	 */
	public void setContactId(String contactId) {
		this.statusMessage = contactId;
	}

	/** The web address is kept in email, the field no other caller uses. */
	public String getWebsite() {
		return this.email;
	}

	public void setWebsite(String website) {
		this.email = website;
	}
}
