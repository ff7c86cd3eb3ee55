/*
 * Four separate notifications: a list refresh, results of a named search, the unread total and a
 * general change.
 */
package org.belrito.iris.listeners;

import java.util.ArrayList;

import org.belrito.iris.datamodel.db.MessageBean;

/**
 * Receives the messaging module's conversation refreshes, search results and unread counts.
 */
public interface SearchCallback {

    void onRefreshConversations();

    void onSearchResults(String name, ArrayList<MessageBean> results);

    void onUnreadChanged(int unreadTotal);

    void onDataChanged();
}
