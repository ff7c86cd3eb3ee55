/*
 * Lists the stored BroadWorks Anywhere numbers and opens AddLocationFragment through
 * HomeScreenActivity, with the tapped number to edit one or with null to add one. The numbers are
 * kept in one user preference under AnyWhereLocationFragment.KEY_LOCATIONS as a newline-joined
 * string; getLocations splits it, and onResume refills the adapter from it on each return, so a
 * number saved on the location screen shows up here.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The numbers saved as BroadWorks Anywhere locations. A tap edits one, the button adds one; both
 * open AddLocationFragment.
 */
public class AnyWhereListFragment extends BaseFragment {

    public static final String TAG = "AnyWhereListFragment";

    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_anywhere_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.anywhere_locations), null, null, null, null);
        // Starts empty; the rows are filled in onResume.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = view.findViewById(R.id.list);
        // Shows the empty text while the adapter has no rows.
        list.setEmptyView(view.findViewById(R.id.emptyText));
        list.setAdapter(adapter);
        // Passes the tapped row's number, which the location screen then edits.
        list.setOnItemClickListener((parent, row, position, id) -> openLocation(adapter.getItem(position)));
        // Null tells the location screen to add a new number.
        view.findViewById(R.id.anywhereAddLocation).setOnClickListener(v -> openLocation(null));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every return, so a location just saved shows up.
        adapter.clear();
        adapter.addAll(getLocations());
    }

    private void openLocation(String number) {
        ((HomeScreenActivity) requireActivity()).showAddLocationFragment(number, getParentFragmentManager());
    }

    /**
     * The saved locations, stored one number per line.
     */
    static List<String> getLocations() {
        // Defaults to "", so before any save the list is empty.
        String stored = PreferenceUtil.getUserString(AnyWhereLocationFragment.KEY_LOCATIONS, "");
        List<String> locations = new ArrayList<>();
        if (!TextUtils.isEmpty(stored)) {
            // For example "0111\n0222" gives [0111, 0222]; split drops trailing empty strings, so
            // a trailing newline adds no blank row.
            locations.addAll(Arrays.asList(stored.split("\n")));
        }
        // A new ArrayList every call, so callers may change it; AnyWhereLocationFragment edits it
        // before storing it back.
        return locations;
    }
}
