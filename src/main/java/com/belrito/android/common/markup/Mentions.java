/*
 * Holds mention id constants; groupMention(GROUP_ID) gives data-group-type="all".
 */
package com.belrito.android.common.markup;

/**
 * Ids used in message mentions.
 */
public final class Mentions {

    /** The id of a mention of everyone in a group conversation. */
    public static final String GROUP_ID = "all";

    private Mentions() {
    }
}
