/*
 * Groups the lists that make up one batch of contact data (contacts, Favorite accounts and contact
 * groups), each stored and returned as the same reference with no null handling.
 */
package org.belrito.iris.datamodel.db;

import java.util.List;

import com.belrito.android.umslibrary.model.Favorite;

public class ContactBundle {
	private List<Contact2> contacts;
	private List<Favorite> accounts;
	private List<ContactGroup> groups;

	public List<Contact2> getContacts() {
		return this.contacts;
	}

	public void setContacts(List<Contact2> contacts) {
		this.contacts = contacts;
	}

	public List<Favorite> getAccounts() {
		return this.accounts;
	}

	public void setAccounts(List<Favorite> accounts) {
		this.accounts = accounts;
	}

	public List<ContactGroup> getGroups() {
		return this.groups;
	}

	public void setGroups(List<ContactGroup> groups) {
		this.groups = groups;
	}
}
