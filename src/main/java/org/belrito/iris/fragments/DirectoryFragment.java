/*
 * Keeps one search per screen and merges its answers as they arrive. setSearchText resets the
 * per-directory map and starts a ContactsManager search with this fragment as the listener. Each
 * callback copies its contacts and passes them to the main thread, where answers for a different
 * text are dropped and the rest are stored under their directory. The contacts used for taps, the
 * adapter's rows and the list shown are rebuilt together, so a tapped position always maps to the
 * contact it shows.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.listeners.SearchListener;

/**
 * Directory search. The text typed in the activity's search field comes in through
 * setSearchText; ContactsManager searches the local contacts and the enabled directories, and the
 * directories' matches (the local ones until a directory answers) are listed with their number. A
 * tap opens the contact's details.
 */
public class DirectoryFragment extends BaseFragment implements SearchListener {

    public static final String TAG = "DirectoryFragment";

    /**
     * The search session this screen uses in ContactsManager (a remote search).
     */
    private static final int SEARCH_TYPE = 1;

    /**
     * Parallel to rows, indexed by list position, so the click listener can find the tapped
     * contact.
     */
    private final List<Contact> results = new ArrayList<>();
    /** The search's matches by directory; the local contacts' under null. */
    private final Map<AccountType, List<Contact>> found = new LinkedHashMap<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter adapter;
    private TextView emptyText;
    /**
     * Never null, because setSearchText maps null to an empty string. Starting empty makes the
     * hint show before any search.
     */
    private String searchText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.directory), null, null, null, null);
        adapter = new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "number"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView list = view.findViewById(R.id.list);
        emptyText = view.findViewById(R.id.emptyText);
        list.setEmptyView(emptyText);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> openContact(results.get(position)));
        // Makes the empty text match a search text kept from before the view was created again.
        updateEmptyTopText(searchText);
    }

    /**
     * Starts a search for the text; an empty text clears the list.
     */
    public void setSearchText(String text) {
        // For example, "  ann " becomes "ann".
        searchText = text == null ? "" : text.trim();
        // Cleared before the new search, so directories from an older search do not mix into its
        // list.
        found.clear();
        if (TextUtils.isEmpty(searchText)) {
            // An empty list makes the empty view show the search hint.
            showResults(new ArrayList<>());
        } else {
            ContactsManager.getInstance().searchContacts(SEARCH_TYPE, searchText, this);
        }
    }

    /**
     * Runs the current search again.
     */
    public void refreshContent() {
        // Clears the merged answers and asks every source again.
        setSearchText(searchText);
    }

    /**
     * The text shown while nothing is listed: a hint before a search, "no results" after one.
     */
    public void updateEmptyTopText(String text) {
        if (emptyText != null) {
            emptyText.setText(TextUtils.isEmpty(text) ? getString(R.string.directory_search_hint)
                    : getString(R.string.directory_no_results, text));
        }
    }

    /**
     * While the search field has the focus the empty text is hidden, so it does not sit under the
     * keyboard.
     */
    public void updateEmptyViews(boolean hasFocus) {
        if (emptyText != null) {
            // Also hidden whenever there are results, since the list itself is shown then.
            emptyText.setVisibility(hasFocus || !results.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onContactsFound(ArrayList<Contact> contacts, String text) {
        // Local matches are stored under the null key.
        postResults(null, contacts, text);
    }

    @Override
    public void onSearchUpdated(ArrayList<Contact> contacts, String text, AccountType source, int totalCount) {
        postResults(source, contacts, text);
    }

    /**
     * Each directory's matches came with its update; the enterprise directory and the others
     * complete apart.
     */
    @Override
    public void onSearchCompleted(ArrayList<Contact> contacts, List<AccountType> sources, String text) {
    }

    @Override
    public void onError(XsiException cause) {
        // A failed search leaves the list as it is and only resets the empty text, on the main
        // thread.
        runOnUiThread(() -> updateEmptyTopText(searchText));
    }

    /**
     * Lists the directories' matches so far, or the local ones until a directory answers. Results
     * of an older search are dropped.
     */
    private void postResults(AccountType source, ArrayList<Contact> contacts, String text) {
        // A null list is ignored, but an empty one is stored and can empty the list.
        if (contacts == null) {
            return;
        }
        // Copied on the calling thread, so the stored page is a list this fragment owns.
        final List<Contact> page = new ArrayList<>(contacts);
        runOnUiThread(() -> {
            // For example, the user types "an" and then "ann". A late answer for "an" is dropped
            // because searchText is now "ann". Case is ignored in the comparison.
            if (!searchText.equalsIgnoreCase(text)) {
                return;
            }
            found.put(source, page);
            List<Contact> shown = new ArrayList<>();
            for (Map.Entry<AccountType, List<Contact>> directory : found.entrySet()) {
                if (directory.getKey() != null) {
                    shown.addAll(directory.getValue());
                }
            }
            // When only the local answer has arrived, found is {null: local} and the local page is
            // shown. Once directory A answers, found is {null: local, A: a}, so only A's matches
            // are listed and the local ones drop out. Directories appear in the order they
            // answered.
            showResults(found.size() == 1 && found.containsKey(null) ? page : shown);
        });
    }

    private void showResults(List<Contact> contacts) {
        // Before the view exists nothing is stored. refreshContent runs the search again.
        if (adapter == null || getView() == null) {
            return;
        }
        results.clear();
        results.addAll(contacts);
        rows.clear();
        for (Contact contact : contacts) {
            Map<String, String> row = new HashMap<>();
            row.put("name", contact.getDisplayName());
            // The second line shows the contact's primary number.
            row.put("number", contact.getPrimaryNumber());
            rows.add(row);
        }
        adapter.notifyDataSetChanged();
        updateEmptyTopText(searchText);
    }

    private void openContact(Contact contact) {
        Bundle args = new Bundle();
        // Converted through ContactsManager into the object the details screen reads under
        // "contactData".
        args.putSerializable("contactData", ContactsManager.getInstance().resolveContact(contact));
        // Tells the activity whether to open the details in its content view; the value comes from
        // the isTablet resource.
        args.putBoolean("contentView", getResources().getBoolean(R.bool.isTablet));
        ((HomeScreenActivity) requireActivity()).openContactDetails(args);
    }
}
