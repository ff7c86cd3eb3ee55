/*
 * Compares contacts, or group members through their contact, by a lower-cased name key. The key
 * puts the first and last name in the order the global sort setting gives, and falls back to the
 * display name when both names are blank.
 */
package org.belrito.iris.util;

import java.util.Comparator;
import java.util.Locale;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.GroupMember;

/**
 * Orders stored contacts, or group members by their contacts, by name, first name first or last
 * name first as the sort setting says, ignoring case.
 */
public class ContactComparator implements Comparator<Object> {

    @Override
    public int compare(Object one, Object two) {
        return sortKey(contactOf(one)).compareTo(sortKey(contactOf(two)));
    }

    private static Contact2 contactOf(Object item) {
        // Anything that is not a GroupMember is cast to Contact2, so other types throw
        // ClassCastException; a null item or a member with no contact gets an empty key and sorts
        // first.
        return item instanceof GroupMember ? ((GroupMember) item).getContact() : (Contact2) item;
    }

    private static String sortKey(Contact2 contact) {
        if (contact == null) {
            return "";
        }
        String first = contact.getFirstName() == null ? "" : contact.getFirstName();
        String last = contact.getLastName() == null ? "" : contact.getLastName();
        String key = AppUtils.sortFirstNameFirst ? first + " " + last : last + " " + first;
        // With both names missing the key is a single space, e.g. null and null give " ", which
        // trims to empty, so the display name is used instead.
        if (key.trim().isEmpty() && contact.getDisplayName() != null) {
            key = contact.getDisplayName();
        }
        return key.trim().toLowerCase(Locale.getDefault());
    }
}
