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
     * Delivers a fetched contact list together with its source, account type and status.
     */
    void onContactsFetched(ArrayList<Contact> updatedList, String source, AccountType contactType, int status);

    /**
     * Delivers changed contacts and deleted account types for one source.
     */
    void onContactsChanged(ArrayList<Contact> updatedList, List<AccountType> deletedList, String source);

    void onError(XsiException cause);
}
