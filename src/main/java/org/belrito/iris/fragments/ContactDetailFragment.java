/*
 * Builds a two-line list of label and value rows for one contact and dials a number when its row
 * is tapped. The arguments are read once, in onViewCreated. A serialized contact wins, and
 * "contactId" is looked up through ContactsManager only when there is none. Each row is a map
 * whose "dial" key holds a number only for phone rows, which lets the click listener tell dialable
 * rows from the rest. Rows with an empty value are never added, so list positions always index the
 * maps directly.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.Nullable;

import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.DialManager;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactPhoneNumber;

/**
 * A contact's details: the contact given as "contactData", or found by "contactId". Its numbers
 * are listed and a tap calls one; the call given as "callLog", if any, is shown first.
 */
public class ContactDetailFragment extends BaseFragment {

    public static final String TAG = "ContactDetailFragment";

    /**
     * Backs the adapter: one map per shown row, with keys "label", "value" and "dial". A ListView
     * position indexes straight into it.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments every lookup below returns null, so the screen shows only the generic
        // title and the empty view.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Contact2 contact = (Contact2) args.getSerializable("contactData");
        if (contact == null && !TextUtils.isEmpty(args.getString("contactId"))) {
            contact = ContactsManager.getInstance().findContact(args.getString("contactId"));
        }
        // Cleared because the view can be created again on the same fragment instance, and the
        // field would otherwise keep the old rows and add duplicates.
        rows.clear();
        CallLogEntry callLog = (CallLogEntry) args.getSerializable("callLog");
        if (callLog != null) {
            // The last-call row gets no dial number, so tapping it does nothing.
            addRow(getString(R.string.last_call), callLog.getDisplayAddress(), null);
        }
        if (contact != null) {
            setToolbarTitle(contact.getDisplayName(), null, null, null, null);
            if (contact.getPhoneNumbers() != null) {
                for (ContactPhoneNumber number : contact.getPhoneNumbers()) {
                    addRow(number.getTypeName(), number.getNumber(), number.getNumber());
                }
            }
            // The email row comes last and is never dialable. addRow skips it when the contact has
            // no email.
            addRow(getString(R.string.profile_email), contact.getEmail(), null);
        } else {
            setToolbarTitle(getString(R.string.contact_details), null, null, null, null);
        }
        ListView list = view.findViewById(R.id.list);
        // When no row was added, the emptyText view is shown in place of the list.
        list.setEmptyView(view.findViewById(R.id.emptyText));
        list.setAdapter(new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"label", "value"}, new int[]{android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener((parent, row, position, id) -> {
            // Rows for the last call or the email hold a null "dial", so the empty check below
            // ignores taps on them.
            String number = rows.get(position).get("dial");
            if (!TextUtils.isEmpty(number)) {
                // Passes call type 1, the same value the dial pad uses for a voice call.
                DialManager.getInstance().dialNumber(requireActivity(), number, 1);
            }
        });
    }

    private void addRow(String label, String value, String dialNumber) {
        // For example, a contact with two numbers and no email gives two rows, or three when
        // "callLog" is also given.
        if (!TextUtils.isEmpty(value)) {
            Map<String, String> row = new HashMap<>();
            row.put("label", label);
            row.put("value", value);
            row.put("dial", dialNumber);
            rows.add(row);
        }
    }
}
