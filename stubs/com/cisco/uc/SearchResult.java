// Stand-in for the SCF messaging/presence SDK (com.cisco.uc), which no registry serves: one hit of a
// message search, naming a message or conversation id and a second id to try.
package com.cisco.uc;

public class SearchResult {

    private final String itemId;
    private final String secondaryId;

    public SearchResult(String itemId, String secondaryId) {
        this.itemId = itemId;
        this.secondaryId = secondaryId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getSecondaryId() {
        return secondaryId;
    }
}
