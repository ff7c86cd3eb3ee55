/*
 * Holds one contact's membership of a group, keeping the group id, the contact's private id and a
 * uid; getContact turns that id into a Contact2 through the DaoSession set on the member. The
 * session is the only link to the database, so a member built with a constructor or read back from
 * serialization resolves no contact until setDaoSession is called.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * A contact's membership of a group. The contact is named by its private id and is looked up in
 * the database when a group member is asked for it.
 */
public class GroupMember implements Serializable {
	private Integer uid;
	private String groupId;
	private String contactId;
	/**
	 * Transient, so it is never serialized; a deserialized member has a null session and
	 * getContact returns null until a session is set again.
	 */
	private transient DaoSession daoSession;

	public GroupMember() {
	}

	public GroupMember(Integer uid, String groupId, String contactId) {
		this.uid = uid;
		this.groupId = groupId;
		this.contactId = contactId;
	}

	public void setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
	}

	public Integer getUid() {
		return this.uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public String getGroupId() {
		return this.groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/** The private id of the member's contact. */
	public String getContactId() {
		return this.contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	/** The member's contact, or null when it is not stored or the member was not loaded. */
	public Contact2 getContact() {
		if (this.daoSession == null) {
			return null;
		}
		// Runs a new lookup on every call; nothing is cached, so two calls read the database
		// twice.
		return this.daoSession.getContactDao().loadByPrivateId(this.contactId);
	}
}
