/*
 * A contact group entity with id, name, sort order and a member list. If a session was given
 * through setDaoSession, the member list is loaded lazily: the first getMembers call queries
 * GroupMemberDao by this group's id and caches the result. Identity is the id alone, which keeps
 * equals and hashCode consistent for use in sets and map keys.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.List;

/**
 * A contact group. Two groups are equal when their ids are; the members are loaded from the
 * database on first use when the group came from there.
 */
public class ContactGroup implements Serializable {
	private String id;
	private String name;
	private Integer sortOrder;
	private List<GroupMember> members;
	/**
	 * Transient, so a deserialized group has no session. Its getMembers then returns only what the
	 * members field held, which is null if it was never loaded or set.
	 */
	private transient DaoSession daoSession;

	public ContactGroup() {
	}

	public ContactGroup(String id) {
		this.id = id;
	}

	public ContactGroup(String id, String name, Integer sortOrder) {
		this.id = id;
		this.name = name;
		this.sortOrder = sortOrder;
	}

	public void setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSortOrder() {
		return this.sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public List<GroupMember> getMembers() {
		// With no session, or once members is set, the field is returned as is. A group that was
		// never given a session and never had its members set returns null.
		if (this.members == null && this.daoSession != null) {
			// The query runs outside the lock (a thread in a transaction may want this group).
			List<GroupMember> membersNew = this.daoSession.getGroupMemberDao().queryByGroupId(this.id);
			synchronized (this) {
				// Two threads can both run the query. The first to take the lock keeps its list
				// and the other result is dropped, so an already-set list, including one from
				// setMembers, is never overwritten.
				if (this.members == null) {
					this.members = membersNew;
				}
			}
		}
		return this.members;
	}

	public synchronized void setMembers(List<GroupMember> members) {
		this.members = members;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ContactGroup)) {
			return false;
		}
		String otherId = ((ContactGroup) other).id;
		// Two groups with null ids are equal. Name, sort order and members are ignored.
		return this.id == null ? otherId == null : this.id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return this.id == null ? 0 : this.id.hashCode();
	}
}
