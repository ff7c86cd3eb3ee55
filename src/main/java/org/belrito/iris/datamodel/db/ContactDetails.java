/*
 * A serializable holder for one contact's messaging details: five persisted fields are filled by
 * the full constructor or the setters, while userId and bridgeId are filled only through setOwner.
 * getChatId and getSecondaryId both read jid, so they always return the same value. getPrimaryId
 * and getBridgeId return null until setOwner has run on this instance.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * The messaging details of a stored contact, kept in the PRESENCE table under the contact's id:
 * its chat address (jid), its Webex ids and the name its presence shows. The lookups of
 * CallLogDatabase add the contact's user id and work number, which live in the contact's row.
 */
public class ContactDetails implements Serializable {
	private String contactId;
	private String jid;
	private String webexGuid;
	private String webexEmail;
	private String displayName;
	/**
	 * Both fields are transient, so Java serialization skips them; a deserialized copy returns
	 * null from getPrimaryId and getBridgeId until setOwner is called on it again.
	 */
	private transient String userId;
	private transient String bridgeId;

	/**
	 * Leaves every field null.
	 */
	public ContactDetails() {
	}

	public ContactDetails(String contactId, String jid, String webexGuid, String webexEmail,
			String displayName) {
		this.contactId = contactId;
		this.jid = jid;
		this.webexGuid = webexGuid;
		this.webexEmail = webexEmail;
		this.displayName = displayName;
	}

	public String getContactId() {
		return this.contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getJid() {
		return this.jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getWebexGuid() {
		return this.webexGuid;
	}

	public void setWebexGuid(String webexGuid) {
		this.webexGuid = webexGuid;
	}

	public String getWebexEmail() {
		return this.webexEmail;
	}

	public void setWebexEmail(String webexEmail) {
		this.webexEmail = webexEmail;
	}

	/** The name the contact's presence shows, or null when none is stored. */
	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** The address a chat with the contact is opened on. */
	public String getChatId() {
		return this.jid;
	}

	/** The contact's user id, set by the database lookups. */
	public String getPrimaryId() {
		return this.userId;
	}

	/** The contact's chat address, the id messages are sent to when there is no user id. */
	public String getSecondaryId() {
		return this.jid;
	}

	/** The number the contact's conference bridge is reached on, set by the database lookups. */
	public String getBridgeId() {
		return this.bridgeId;
	}

	/**
	 * Package-private, so only code in this package can set these two. Both are replaced together,
	 * and a null argument clears that field.
	 */
	void setOwner(String userId, String bridgeId) {
		this.userId = userId;
		this.bridgeId = bridgeId;
	}
}
