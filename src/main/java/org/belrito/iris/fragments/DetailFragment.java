/*
 * Builds the settings list as two parallel lists: one row map and one Runnable per entry at the
 * same index, so a tap at position n runs actions.get(n). refresh rebuilds both from preferences
 * and system state. It runs when the view is created, after the call control toggle, after a Do
 * Not Disturb change has reached the server, and when the activity calls it on the result of
 * request 1020. Screens open through the activity with the fragment manager that holds this list;
 * inside the tablet dialog, that is the dialog's child manager.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The settings list. Each row opens one settings screen through the activity, in the fragment
 * manager this list is shown in; the Do Not Disturb row switches that XSI service. "Call from" is
 * offered when the arguments say so ("KEY_BUNDLE_LAUNCH_CALL_FROM"); the notifications row opens
 * the system's notification settings for the app with request 1020, after which the activity
 * calls refresh().
 */
public class DetailFragment extends BaseFragment {

    public static final String TAG = "DetailFragment";

    /**
     * The call forwarding service opened from this list, as the side menu opens it.
     */
    private static final int CALL_FORWARD_ALWAYS = 201;

    /**
     * rows and actions must grow in step. addRow is the only place that adds to either, which
     * keeps each label at the same index as its action.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();
    private SimpleAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.settings), null, null, null, null);
        adapter = new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"label", "value"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView list = view.findViewById(R.id.list);
        list.setAdapter(adapter);
        // The position indexes actions directly, so this relies on addRow keeping the two lists
        // aligned.
        list.setOnItemClickListener((parent, row, position, id) -> actions.get(position).run());
        refresh();
    }

    /**
     * Builds the rows again, so values that changed elsewhere are shown.
     */
    public void refresh() {
        // A null adapter means the view does not exist yet, so an early call from the activity
        // does nothing. onViewCreated runs refresh itself once the adapter is set.
        if (adapter == null) {
            return;
        }
        final HomeScreenActivity activity = (HomeScreenActivity) requireActivity();
        // This is the manager this fragment was added to, so each screen opened from a row is
        // shown through that same manager.
        final FragmentManager fragmentManager = getParentFragmentManager();
        rows.clear();
        actions.clear();
        addRow(R.string.dialing_service, null, () -> activity.showDialingServiceFragment(fragmentManager));
        // The row exists only when the flag is true. When it is absent, every later position
        // shifts by one, and the matching actions shift with them.
        if (getArguments() != null && getArguments().getBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", false)) {
            addRow(R.string.call_from, null, () -> activity.showCallFromFragment(fragmentManager));
        }
        addRow(R.string.call_forwarding, null, () -> activity.showCallForwardFragment(CALL_FORWARD_ALWAYS, fragmentManager));
        // The stored value is read at build time and captured, and a tap asks for its opposite.
        // For example, a preference of false shows "off", and a tap calls setDoNotDisturb(true).
        final boolean doNotDisturb = PreferenceUtil.getUserBoolean("donotdisturb", false);
        addRow(R.string.internal_status_dnd, getString(doNotDisturb ? R.string.on : R.string.off),
                () -> setDoNotDisturb(!doNotDisturb));
        addRow(R.string.broadworks_anywhere, null, () -> activity.showAnyWhereFragment(fragmentManager));
        addRow(R.string.my_room, null, () -> activity.showMeetingFragment(fragmentManager));
        addRow(R.string.call_settings, null, () -> activity.showWebCallSettingsFragment(fragmentManager));
        // This row and the change password row use method references that take no fragment
        // manager, unlike the other rows.
        addRow(R.string.phone_number, PreferenceUtil.getUserPhoneNumber(null), activity::showPhoneNumberFragment);
        addRow(R.string.appearance, null, () -> activity.showAppearanceFragment(fragmentManager));
        addRow(R.string.change_password, null, activity::showChangePasswordFragment);
        if (AppUtils.isXsiWidgetAvailable()) {
            final boolean callControl = PreferenceUtil.getUserBoolean("call_control_notification", false);
            addRow(R.string.call_control_notification, getString(callControl ? R.string.on : R.string.off),
                    () -> toggleCallControlNotification(!callControl));
        }
        // Read again on each refresh, because the user can change it in the system settings opened
        // from the last row.
        boolean notificationsOn = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled();
        addRow(R.string.notifications, getString(notificationsOn ? R.string.on : R.string.off), this::openNotificationSettings);
        // Needed because the adapter holds this same rows list and only learns of the rebuilt
        // contents through this call.
        adapter.notifyDataSetChanged();
    }

    private void addRow(int labelRes, String value, Runnable action) {
        Map<String, String> row = new HashMap<>();
        // A null value leaves the second line blank, because SimpleAdapter binds null data as an
        // empty string.
        row.put("label", getString(labelRes));
        row.put("value", value);
        rows.add(row);
        actions.add(action);
    }

    /**
     * The call control notification is shown for a signed-in user while this is on, as the
     * activity sends it when the widget is available.
     */
    private void toggleCallControlNotification(boolean enabled) {
        // The preference is written before refresh, which reads it back to show the new value.
        PreferenceUtil.setUserBoolean("call_control_notification", enabled);
        AppUtils.sendWidgetEvent(requireContext(), enabled ? "notification_signin" : "notification_signout");
        refresh();
    }

    /**
     * Switches the user's Do Not Disturb service on the XSI server; once it took, the home screen
     * is told and the row shows the new value.
     */
    private void setDoNotDisturb(boolean active) {
        // The application context is captured because the thread can outlive this fragment.
        final Context context = requireContext().getApplicationContext();
        new Thread(() -> {
            try {
                // A blocking server call, which is why it runs off the main thread. On
                // XsiException nothing is broadcast, the error is only logged, and the row keeps
                // its old value.
                XsiSessionManager.getInstance().updateServiceSetting("DoNotDisturb", String.valueOf(active));
                // The action string comes from a resource, so a receiver must register for the
                // same string to hear the change.
                Intent changed = new Intent(context.getString(R.string.call_fwd_donotdisturb));
                changed.putExtra("donotdisturb_value", active);
                LocalBroadcastManager.getInstance(context).sendBroadcast(changed);
                // refresh touches the adapter, so it runs on the main thread. It rereads the
                // "donotdisturb" preference, which this method does not write itself.
                runOnUiThread(this::refresh);
            } catch (XsiException e) {
                Logger.error(TAG, "Unable to switch Do Not Disturb", e);
            }
        }).start();
    }

    private void openNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
        // Started by the activity, so the result comes back to it under 1020.
        requireActivity().startActivityForResult(intent, 1020);
    }
}
