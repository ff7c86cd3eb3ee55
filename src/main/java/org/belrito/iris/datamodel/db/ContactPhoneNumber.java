/*
 * Holds one phone number of a contact as a serializable bean and turns its integer type code into
 * a string name. Contact2.getPhoneNumbers keeps only entries whose number field is non-empty, so
 * that field decides whether an entry is kept in a contact's list at all.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

public class ContactPhoneNumber implements Serializable {
	private String number;
	private String displayNumber;
	private String normalizedNumber;
	private String rawNumber;
	private Integer sortOrder;
	/**
	 * Integer code read by getTypeName; null, 7, -1 and any code the switch does not list all map
	 * to null.
	 */
	private Integer type;
	private Boolean primary;
	private String countryCode;
	private String extension;

	public ContactPhoneNumber() {
	}

	public ContactPhoneNumber(String number, String displayNumber, String normalizedNumber, String rawNumber, Integer sortOrder, Integer type, Boolean primary, String countryCode, String extension) {
		this.number = number;
		this.displayNumber = displayNumber;
		this.normalizedNumber = normalizedNumber;
		this.rawNumber = rawNumber;
		this.sortOrder = sortOrder;
		this.type = type;
		this.primary = primary;
		this.countryCode = countryCode;
		this.extension = extension;
	}

	public String getNumber() {
		return this.number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDisplayNumber() {
		return this.displayNumber;
	}

	public void setDisplayNumber(String displayNumber) {
		this.displayNumber = displayNumber;
	}

	public String getNormalizedNumber() {
		return this.normalizedNumber;
	}

	public void setNormalizedNumber(String normalizedNumber) {
		this.normalizedNumber = normalizedNumber;
	}

	public String getRawNumber() {
		return this.rawNumber;
	}

	public void setRawNumber(String rawNumber) {
		this.rawNumber = rawNumber;
	}

	public Integer getSortOrder() {
		return this.sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public Integer getType() {
		return this.type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Boolean getPrimary() {
		return this.primary;
	}

	public void setPrimary(Boolean primary) {
		this.primary = primary;
	}

	public String getCountryCode() {
		return this.countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getExtension() {
		return this.extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getTypeName() {
		// switch on the Integer unboxes it, so a null type is checked first and returns null.
		if (this.type == null) {
			return null;
		}
		// Codes 3 and 6 share one name, and a caller cannot tell apart the null returned for 7,
		// for -1 or by the final return. Example: type 8 returns "mobile_phone", while type 12
		// matches no case and reaches the final return null.
		switch (this.type) {
			case 0:
				return "home_phone";
			case 1:
				return "jid";
			case 2:
				return "work_phone";
			case 3:
			case 6:
				return "conference_number";
			case 4:
				return "extension_number";
			case 5:
				return "bw_userid";
			case 7:
				return null;
			case 8:
				return "mobile_phone";
			case 9:
				return "pager";
			case -1:
				return null;
		}
		return null;
	}

}
