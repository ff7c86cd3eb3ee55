/*
 * Holds a postal address for a contact as a serializable bean, with a second set of accessors that
 * map DAO column names onto the same fields by position. Contact2 loads one by contactId, and when
 * an address is set, Contact2 reads its key back through getLabel, which reads the same field as
 * getContactId here. hasValue decides whether the address has any content by looking only at the
 * text fields other than label.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import java.io.Serializable;

public class ContactAddress implements Serializable {
	private String street;
	private String city;
	private String state;
	private String postalCode;
	/**
	 * Shared with getSource and setSource; hasValue ignores it.
	 */
	private Integer type;
	private String country;
	private String region;
	/**
	 * Holds the contact id by position; Contact2.setAddress copies it into the contact's key.
	 */
	private String label;
	private String notes;

	public ContactAddress() {
	}

	public ContactAddress(String street, String city, String state, String postalCode, Integer type, String country, String region, String label, String notes) {
		this.street = street;
		this.city = city;
		this.state = state;
		this.postalCode = postalCode;
		this.type = type;
		this.country = country;
		this.region = region;
		this.label = label;
		this.notes = notes;
	}

	public String getStreet() {
		return this.street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return this.city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return this.state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostalCode() {
		return this.postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public Integer getType() {
		return this.type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getCountry() {
		return this.country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getRegion() {
		return this.region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getNotes() {
		return this.notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	/*
	 * The accessors below are the names ContactAddressDao uses. Its constructor fills the fields
	 * by column position, so each pair reads and writes the field of that position.
	 */

	public Integer getSource() {
		return this.type;
	}

	public void setSource(Integer source) {
		this.type = source;
	}

	public String getStreet1() {
		return this.country;
	}

	public void setStreet1(String street1) {
		this.country = street1;
	}

	public String getStreet2() {
		return this.region;
	}

	public void setStreet2(String street2) {
		this.region = street2;
	}

	public String getContactId() {
		return this.label;
	}

	public void setContactId(String contactId) {
		this.label = contactId;
	}

	/** The second address line is kept in notes, the field no other caller uses. */
	public String getAddressLine2() {
		return this.notes;
	}

	public void setAddressLine2(String addressLine2) {
		this.notes = addressLine2;
	}

	public boolean hasValue() {
		// True when any text field other than label holds a non-empty string, with null and empty
		// both counting as missing. An address with only its contact id and type set reports
		// false. Example: an empty city and a notes value of "Suite 4" give true, because notes
		// carries the second address line.
		return (!TextUtils.isEmpty(this.street)) ||
						(!TextUtils.isEmpty(this.city)) ||
						(!TextUtils.isEmpty(this.state)) ||
						(!TextUtils.isEmpty(this.postalCode)) ||
						(!TextUtils.isEmpty(this.country)) ||
						(!TextUtils.isEmpty(this.region)) ||
						(!TextUtils.isEmpty(this.notes));
	}
}
