/*
 * A number picker for the call in progress. The "type" argument picks the toolbar title and is
 * passed unchanged to the dial pad and to DialPadFragment.placeCall. Recent calls are read on a
 * plain background thread and returned to the UI thread. There they fill two index-aligned lists:
 * the CallLogEntry objects and the adapter's name/number rows. Tapping a row places the call and
 * pops the picker; closeHistory pops it without a call.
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

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.contacts.CallHistoryManager;
import org.belrito.iris.datamodel.db.CallLogEntry;

/**
 * Picks the number for an action on the call in progress ("type": 1 a new call, 2 a transfer, 3
 * a call to add to the conference) from the recent calls, or opens the dial pad for it. Closing
 * it brings the call screen back.
 */
public class HistoryFragment extends BaseFragment {

    public static final String TAG = "HistoryFragment";

    private final List<CallLogEntry> entries = new ArrayList<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter adapter;
    /**
     * Expected to be 1, 2 or 3. Any other value gets the new call title but is still passed on as
     * it is.
     */
    private int sipType;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments or a missing key both give 1, a new call.
        sipType = getArguments() != null ? getArguments().getInt("type", 1) : 1;
        setToolbarTitle(getString(sipType == 2 ? R.string.transfer_call : sipType == 3 ? R.string.add_to_conference
                : R.string.new_call), null, null, null, null);
        // Each row map's "name" and "number" keys fill the two text lines of the built-in two-line
        // item.
        adapter = new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "number"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView list = view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.emptyText));
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> pick(entries.get(position).getDisplayAddress()));
        view.findViewById(R.id.callPickerDialPad).setOnClickListener(v ->
                ((HomeScreenActivity) requireActivity()).showDialpadFragment(sipType, 1, getParentFragmentManager()));
        // This thread is not tied to the fragment's lifecycle; showCallLogs checks whether the
        // view still exists.
        new Thread(() -> {
            List<CallLogEntry> callLogs = CallHistoryManager.getInstance().getCallLogs();
            runOnUiThread(() -> showCallLogs(callLogs));
        }).start();
    }

    private void showCallLogs(List<CallLogEntry> callLogs) {
        if (adapter == null || getView() == null) {
            return;
        }
        entries.clear();
        rows.clear();
        if (callLogs != null) {
            for (CallLogEntry entry : callLogs) {
                // Entries without an address are skipped because there is nothing to call. Both
                // lists skip them together, so positions still match.
                if (TextUtils.isEmpty(entry.getDisplayAddress())) {
                    continue;
                }
                Map<String, String> row = new HashMap<>();
                row.put("name", entry.getDisplayName());
                row.put("number", entry.getDisplayAddress());
                rows.add(row);
                entries.add(entry);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void pick(String number) {
        // Passes the type the picker was opened with, so a transfer picker places a transfer.
        DialPadFragment.placeCall(requireActivity(), sipType, number, 1);
        getParentFragmentManager().popBackStack();
    }

    /**
     * Leaves the picker without a number and goes back to the call in progress.
     */
    public void closeHistory() {
        getParentFragmentManager().popBackStack();
        // The call screen comes back only if a call is still active. Otherwise the user sees
        // whatever lies under the picker.
        if (CallingModuleManager.getInstance().isCallInProgress()) {
            CallingModuleManager.getInstance().showCallView();
        }
    }
}
