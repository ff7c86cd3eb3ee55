/*
 * Adapts DirectoryListener to search-specific names through two default methods. An implementation
 * therefore writes only the three search callbacks and onError.
 */
package org.belrito.iris.listeners;

import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.android.xsilibrary.directory.DirectoryListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact search across several sources. Local matches come first through onContactsFound;
 * each directory source then reports through onSearchUpdated and the end of the search through
 * onSearchCompleted. It is handed to the directory search as a DirectoryListener, whose two
 * callbacks are these under their directory names; failures arrive through onError.
 */
public interface SearchListener extends DirectoryListener {

    void onContactsFound(ArrayList<Contact> contacts, String searchText);

    void onSearchUpdated(ArrayList<Contact> contacts, String searchText, AccountType source, int totalCount);

    void onSearchCompleted(ArrayList<Contact> contacts, List<AccountType> sources, String searchText);

    /**
     * The directory passes the search text in the parameter named source and the total in status;
     * both are forwarded as they are. SearchApi.searchContacts calls this once per page.
     */
    @Override
    default void onContactsFetched(ArrayList<Contact> updatedList, String source, AccountType contactType, int status) {
        onSearchUpdated(updatedList, source, contactType, status);
    }

    /**
     * The directory's deletedList argument carries the sources that were searched and is passed on
     * as sources.
     */
    @Override
    default void onContactsChanged(ArrayList<Contact> updatedList, List<AccountType> deletedList, String source) {
        onSearchCompleted(updatedList, deletedList, source);
    }
}
