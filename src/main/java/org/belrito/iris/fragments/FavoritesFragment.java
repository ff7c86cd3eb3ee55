/*
 * Asks ContactsManager to load the favourite contacts with this fragment as listener. The result
 * arrives in onDataLoaded on the loading thread and is passed to the UI thread. There it fills two
 * lists kept in the same order: the Contact2 objects and the adapter's display names. A tapped
 * row's position indexes the contact list. openContact packs that contact into a Bundle for the
 * activity's details screen.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.listeners.GroupDataListener;

/**
 * The user's favourite contacts from the local database. A tap opens the contact's details.
 */
public class FavoritesFragment extends BaseFragment implements GroupDataListener<Contact2> {

    public static final String TAG = "FavoritesFragment";

    /**
     * Index-aligned with the adapter rows, so a row position picks its contact directly.
     */
    private final List<Contact2> favorites = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.favorites), null, null, null, null);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.emptyText));
        list.setAdapter(adapter);
        // Relies on the two lists matching; for example, tapping row 2 opens favorites.get(2).
        list.setOnItemClickListener((parent, row, position, id) -> openContact(favorites.get(position)));
        ContactsManager.getInstance().loadFavoriteContacts(this);
    }

    /**
     * Called on the loading thread.
     */
    @Override
    public void onDataLoaded(List<Contact2> data) {
        runOnUiThread(() -> showFavorites(data));
    }

    private void showFavorites(List<Contact2> data) {
        // Results that arrive before the adapter exists or after the view is gone are dropped.
        if (adapter == null || getView() == null) {
            return;
        }
        favorites.clear();
        adapter.clear();
        // A null result leaves both lists empty, so the list shows its empty view.
        if (data != null) {
            favorites.addAll(data);
            for (Contact2 contact : data) {
                adapter.add(contact.getDisplayName());
            }
        }
    }

    private void openContact(Contact2 contact) {
        Bundle args = new Bundle();
        args.putSerializable("contactData", contact);
        args.putString("contactId", contact.getContactId());
        // The flag comes from the isTablet boolean resource, so it depends on the device
        // configuration and not on the contact.
        args.putBoolean("contentView", getResources().getBoolean(R.bool.isTablet));
        ((HomeScreenActivity) requireActivity()).openContactDetails(args);
    }
}
