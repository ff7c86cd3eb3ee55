// Stand-in for the SCF messaging/presence SDK (com.cisco.uc), which no registry serves: a
// participant of a conversation.
package com.cisco.uc;

public class Contact {

    private final String contactId;
    private final String email;
    private final String displayName;

    public Contact(String contactId, String email, String displayName) {
        this.contactId = contactId;
        this.email = email;
        this.displayName = displayName;
    }

    public String getContactId() {
        return contactId;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
