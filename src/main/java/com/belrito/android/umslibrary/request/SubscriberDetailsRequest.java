/*
 * The id set and its SearchType are fixed together at construction, so one request holds ids of a
 * single kind. The set is stored by reference, not copied.
 */
package com.belrito.android.umslibrary.request;

import java.util.Set;

/**
 * Looks up subscribers by a set of ids of one kind: e-mail addresses, IMP ids or user ids.
 */
public class SubscriberDetailsRequest {

    /**
     * Only these three kinds exist, so ids of another sort need their own request type.
     */
    public enum SearchType {
        EMAIL,
        IMP,
        USERID
    }

    private final Set<String> ids;
    private final SearchType searchType;

    public SubscriberDetailsRequest(Set<String> ids, SearchType searchType) {
        this.ids = ids;
        this.searchType = searchType;
    }
}
