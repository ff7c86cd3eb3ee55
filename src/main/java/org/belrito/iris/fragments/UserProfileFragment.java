/*
 * Builds the profile screen as a list of two-line label and value rows. onCreateView inflates a
 * plain list layout. onViewCreated then reads the XSI session's profile and the "contactId"
 * argument, passes each value through addRow, and hands the surviving rows to a SimpleAdapter.
 * When no value survives, for instance with no profile and no argument, the list's empty view
 * shows instead.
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

import com.belrito.android.xsilibrary.core.UserProfileData;
import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.contacts.XsiSessionManager;

/**
 * The signed-in user's profile: the contact id it is opened with ("contactId", the IM address or
 * the user id) and the fields of the XSI profile.
 */
public class UserProfileFragment extends BaseFragment {

    public static final String TAG = "UserProfileFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.my_profile), null, null, null, null);
        // Rows appear in call order: name, contact id, then the other profile fields. With no
        // profile held, only the contact id row can appear.
        List<Map<String, String>> rows = new ArrayList<>();
        UserProfileData profile = XsiSessionManager.getInstance().getUserProfile();
        if (profile != null) {
            addRow(rows, R.string.profile_name, profile.getName());
        }
        addRow(rows, R.string.profile_contact_id, getArguments() != null ? getArguments().getString("contactId") : null);
        if (profile != null) {
            addRow(rows, R.string.profile_user_id, profile.getUserId());
            addRow(rows, R.string.profile_email, profile.getEmailAddress());
            addRow(rows, R.string.profile_phone, profile.getOwnPhoneNumber());
            addRow(rows, R.string.profile_extension, profile.getExtension());
        }
        ListView list = view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.emptyText));
        // The keys "label" and "value" must match those addRow puts, so that each maps to one of
        // the platform layout's two text lines.
        list.setAdapter(new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"label", "value"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /**
     * Adds a row only for a non-empty value, so a null or "" field leaves no blank line. The label
     * is looked up from its string resource at that moment.
     */
    private void addRow(List<Map<String, String>> rows, int labelRes, String value) {
        if (!TextUtils.isEmpty(value)) {
            Map<String, String> row = new HashMap<>();
            row.put("label", getString(labelRes));
            row.put("value", value);
            rows.add(row);
        }
    }
}
