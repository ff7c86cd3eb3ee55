package com.belrito.android.xsilibrary.directory;

import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.errors.XsiException;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener to deliver contacts that have changed or been added/removed.
 */
public interface DirectoryListener {

    /**
     * Delivers one fetched page of contacts together with the search text, the source searched
     * and the total number of matches.
     */
    void onContactsFetched(ArrayList<Contact> updatedList, String searchText, AccountType source, int total);

    /**
     * Delivers all contacts found for the search text, and the sources that were searched.
     */
    void onContactsChanged(ArrayList<Contact> updatedList, List<AccountType> sources, String searchText);

    void onError(XsiException cause);
}
