/*
 * Loads all groups through ContactsManager. On the loading thread it also fetches the contact's
 * own groups and builds one GroupEntry per group with its checked flag. The finished list is
 * handed to the UI thread and copied into entries, which the adapter shares. A tap flips one entry
 * and sends the complete set of checked groups to updateContactGroups. The result comes back
 * through onRequestCompleted, where only failures are shown.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapters.GroupSelectAdapter;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.http.HttpErrorListener;
import org.belrito.iris.listeners.GroupDataListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.RecyclerHelper;

/**
 * Lists every group with a check box, checked for the groups the contact in "contactData" is in.
 * A tap on a group adds the contact to it or takes it out, and saves the contact's groups.
 */
public class GroupSelectFragment extends BaseFragment implements GroupDataListener<ContactGroup>,
        RecyclerHelper.OnItemClickListener, HttpErrorListener {

    public static final String TAG = "GroupSelectFragment";

    /**
     * Shared by reference with the adapter, so it is changed only on the UI thread and followed by
     * a notify.
     */
    private final ArrayList<GroupEntry> entries = new ArrayList<>();
    private GroupSelectAdapter adapter;
    /**
     * Null when the arguments hold no "contactData". Then no box is checked and taps are ignored.
     */
    private Contact2 contact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_superrecyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contact = getArguments() != null ? (Contact2) getArguments().getSerializable("contactData") : null;
        setToolbarTitle(getString(R.string.add_to_groups), null, null, null, null);
        // The layout's pull-to-refresh container is switched off; groups load only once per view.
        view.findViewById(R.id.swipeContainer).setEnabled(false);
        RecyclerView list = view.findViewById(R.id.recycler_view);
        list.setLayoutManager(new WrapContentLinearLayoutManager(getAppContext()));
        adapter = new GroupSelectAdapter(getActivity(), entries);
        list.setAdapter(adapter);
        RecyclerHelper.attach(list).setOnItemClickListener(this);
        ContactsManager.getInstance().loadGroups(this);
    }

    /**
     * Called on the loading thread.
     */
    @Override
    public void onDataLoaded(List<ContactGroup> groups) {
        // The membership lookup runs here on the loading thread, not on the UI thread.
        List<ContactGroup> contactGroups = contact != null
                ? ContactsManager.getInstance().getGroupsOfContact(contact.getContactId()) : null;
        // Built as a separate list and handed over whole, so the adapter's list is never changed
        // off the UI thread.
        ArrayList<GroupEntry> loaded = new ArrayList<>();
        if (groups != null) {
            for (ContactGroup group : groups) {
                // contains relies on ContactGroup.equals: a group is checked only if it equals one
                // of the contact's groups.
                loaded.add(new GroupEntry(group, contactGroups != null && contactGroups.contains(group)));
            }
        }
        runOnUiThread(() -> showEntries(loaded));
    }

    private void showEntries(List<GroupEntry> loaded) {
        if (getView() == null) {
            return;
        }
        entries.clear();
        entries.addAll(loaded);
        adapter.notifyDataSetChanged();
        // The "nothing" view appears only when there are no groups at all.
        getView().findViewById(R.id.nothingView).setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        if (contact == null) {
            return;
        }
        GroupEntry entry = entries.get(position);
        // The box flips before the server answers. If the save fails, it stays flipped and only a
        // toast reports the failure.
        entry.selected = !entry.selected;
        adapter.notifyItemChanged(position);
        // The request carries the whole checked set after the flip, not just the change. For
        // example, with groups A, B and C where A is checked, tapping C sends [A, C].
        List<ContactGroup> selected = new ArrayList<>();
        for (GroupEntry groupEntry : entries) {
            if (groupEntry.isSelected()) {
                selected.add(groupEntry.getGroup());
            }
        }
        ContactsManager.getInstance().updateContactGroups(ContactsManager.getInstance().toContactInfo(contact), selected, this);
    }

    /**
     * Only a failed save is shown.
     */
    @Override
    public void onRequestCompleted(int statusCode) {
        // Any status other than exactly 200, including other 2xx codes, is reported as a failure.
        if (statusCode != 200) {
            // Uses the application context because the fragment may be detached by the time the
            // answer arrives.
            runOnUiThread(() -> Toast.makeText(AppUtils.getAppContext(), R.string.group_update_failed, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * A group and whether the contact is in it.
     */
    public static class GroupEntry {
        private final ContactGroup group;
        private boolean selected;

        GroupEntry(ContactGroup group, boolean selected) {
            this.group = group;
            this.selected = selected;
        }

        public ContactGroup getGroup() {
            return group;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
