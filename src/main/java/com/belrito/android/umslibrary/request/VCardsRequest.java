/*
 * Entries are added one at a time through add onto a list that starts empty. The list keeps
 * insertion order and is never exposed.
 */
package com.belrito.android.umslibrary.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for vCards by jid. Each jid carries the time stamp of the copy already held (0 for none),
 * so the server sends only newer vCards.
 */
public class VCardsRequest {

    private final List<Entry> vcards = new ArrayList<>();

    /**
     * Adding the same jid twice gives two entries, because nothing here merges duplicates. Passing
     * ts 0 asks for the full vCard.
     */
    public void add(String jid, long ts) {
        vcards.add(new Entry(jid, ts));
    }

    private static class Entry {

        private final String jid;
        private final long ts;

        Entry(String jid, long ts) {
            this.jid = jid;
            this.ts = ts;
        }
    }
}
