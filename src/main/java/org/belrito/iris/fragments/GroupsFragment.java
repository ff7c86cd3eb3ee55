/*
 * Shows contact groups in a RecyclerView and keeps them current. onViewCreated builds the views,
 * registers a GroupsObserver with ContactsManager and requests the first list, which onDataLoaded
 * copies into the shared groups list on the UI thread before notifying GroupsAdapter. Dialog
 * dismissal, content-change notifications and finished delete or sync requests each request the
 * list again. The delete and edit buttons on swiped rows arrive in onClick, while a row tap opens
 * that group's members through HomeScreenActivity. The add action's enabled state follows the
 * network state.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bt.btcloudvoice.R;
import com.belrito.android.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.GroupsAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.NetworkState;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.http.HttpErrorListener;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.GroupDataListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.ContactComparator;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RecyclerHelper;

/**
 * Lists contact groups and lets the user add, edit, delete and open them. Every reload goes
 * through ContactsManager.loadGroups, which reports back through onDataLoaded, so any
 * path that changes group data ends by calling it.
 */
public class GroupsFragment extends BaseFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, GroupDataListener<ContactGroup>, HttpErrorListener,
        RecyclerHelper.OnItemClickListener {

    public static final String TAG = "ac";

    private View rootView;
    private RecyclerView groupsList;
    private GroupsAdapter adapter;
    /**
     * The list handed to GroupsAdapter in initViews; onDataLoaded clears and refills this same
     * object instead of assigning a new one.
     */
    private List<ContactGroup> groups;

    private View emptyView;

    /**
     * Registered with ContactsManager in initViews and unregistered in onDestroy; a change
     * notification makes it reload the groups.
     */
    private GroupsObserver observer;

    private MenuItem addItem;
    private SwipeRefreshLayout swipeRefresh;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled only on phones; on tablets refreshOptionsMenu prepares the
        // toolbar's menu directly instead.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root is not attached here and the fragment framework
        // adds it to the container.
        rootView = inflater.inflate(R.layout.fragment_groups, null, false);

        Analytics.getInstance().trackScreen("Groups");

        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // initViews must run before registerForUpdates, because onDataLoaded writes to groups,
        // adapter and emptyView, which initViews creates.
        initViews(v);
        initState();

        initHandlers();

        registerForUpdates();
    }

    public void initViews(View parent) {
        setupToolbar();

        emptyView = parent.findViewById(R.id.nothingView);

        ((TextView) parent.findViewById(R.id.emptyText))
                .setTextColor(BrandingHelper.resolveColor(getContext(), R.color.SecondaryText));
        AppUtils.tintImage((ImageView) parent.findViewById(R.id.groups_big), R.color.SymbolicGray);

        groups = new ArrayList<>();
        adapter = new GroupsAdapter(getActivity(), groups, this);
        // With stable ids, RecyclerView matches rows across notifyDataSetChanged calls by
        // GroupsAdapter's item ids.
        adapter.setHasStableIds(true);

        groupsList = (RecyclerView) parent.findViewById(R.id.groups_list);
        RecyclerView.LayoutManager manager = new WrapContentLinearLayoutManager(getAppContext());
        groupsList.setLayoutManager(manager);

        swipeRefresh = (SwipeRefreshLayout) parent.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(this);
        // The spinner starts off; onRefresh turns it on, and GroupsObserver.onChange or
        // onRequestCompleted turns it off.
        swipeRefresh.setRefreshing(false);

        groupsList.setAdapter(adapter);
        // Row taps come back to onItemClick with the adapter position of the tapped row.
        RecyclerHelper.attach(groupsList).setOnItemClickListener(this);

        // The no-argument Handler binds to the looper of the thread running initViews, so the
        // observer's onChange is delivered on that thread.
        observer = new GroupsObserver(new Handler());
        ContactsManager.getInstance().registerContentObserver(observer);
    }

    private void setupToolbar() {
        toolbar = getToolbar();

        setToolbarTitle(getString(R.string.groups), null, null, null, null);
    }

    public void registerForUpdates() {
        // onDataLoaded posts its work with runOnUiThread, so this callback may arrive on any
        // thread.
        ContactsManager.getInstance().loadGroups(this);
    }

    @Override
    public void onRefreshStateChanged(boolean success) {
        // The success flag is not used; any refresh state change re-evaluates the add action
        // against the current network state.
        refreshOptionsMenu();
    }

    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            // On tablets this fragment has no options menu, so its toolbar menu is prepared by
            // calling onPrepareOptionsMenu directly; on phones invalidateOptionsMenu makes the
            // framework call it again.
            if (getResources().getBoolean(R.bool.isTablet) && toolbar != null) {
                onPrepareOptionsMenu(toolbar.getMenu());
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * The add action is offered only when AppUtils.isGroupEditingAllowed() allows it. Otherwise an empty
     * array means no actions.
     */
    @Override
    public int[] getMenuIds() {
        if(AppUtils.isGroupEditingAllowed()) {
            return new int[]{R.id.action_add};
        }
        return new int[0];
    }

    @Override
    protected void setupToolbarMenu(final Toolbar toolbar, final BaseDialogFragment menuHelper,
                                    final Toolbar.OnMenuItemClickListener menuItemClickListener) {
        // The menu must be inflated before onPrepareOptionsMenu, which looks up action_add in it.
        menuHelper.inflateMenu(toolbar, R.menu.main_menu, menuItemClickListener);

        onPrepareOptionsMenu(toolbar.getMenu());

        menuHelper.setNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem addGroup = menu.findItem(R.id.action_add);
        MenuItemCompat.setContentDescription(addGroup, getString(R.string.add_group));
        // Offline the add action is disabled and its icon is drawn at alpha 130 out of 255 so it
        // looks dimmed; online it is enabled and fully opaque at 255.
        if (NetworkState.getInstance().isConnected(getActivity())) {
            addGroup.setEnabled(true);
            addGroup.getIcon().setAlpha(255);
        } else {
            addGroup.setEnabled(false);
            addGroup.getIcon().setAlpha(130);
        }
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        // Toolbar menu clicks share onOptionsItemSelected with the options menu, so phone and
        // tablet reach the same handler.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void setNavigationButton(boolean show, int iconRes, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(show, listener, iconRes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add action is handled here; any other id goes to the superclass.
        if (item.getItemId() == R.id.action_add) {
            showGroupDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens EditGroupDialog with isNewgroupCreate set to true and no name or id, unlike the edit
     * path in onClick. onDismiss reloads the list once it closes, and nothing is shown when there
     * is no BaseActivity.
     */
    public void showGroupDialog() {
        EditGroupDialog dialog = new EditGroupDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isNewgroupCreate", true);
        dialog.setArguments(bundle);
        dialog.setOnDismissListener(this);
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.getNavigationHelper().showDialog(dialog, getFragmentManager(), EditGroupDialog.TAG);
        }
    }

    public void initState() {
    }

    @Override
    public void onDataLoaded(final List<ContactGroup> groups) {
        Logger.d(TAG, "GroupsFragment onQueryCompleted : " + groups);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty result clears the list, notifies the adapter and shows the empty
                // view. A non-empty result hides the empty view and replaces the contents.
                if (groups != null && groups.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    if (adapter != null) {
                        GroupsFragment.this.groups.clear();
                        //clean the cache
                        IrisApp irisApp = (IrisApp) getAppContext();
                        CallLogDatabase callLogDatabase = irisApp.getDatabase();
                        // The cache is cleared only when IrisApp has a database.
                        if (callLogDatabase != null) {
                            callLogDatabase.clearCache();
                        }

                        // sort the members
                        for (ContactGroup group : groups) {
                            if (group.getMembers() != null) {
                                // Each group's member list is sorted in place with
                                // ContactComparator, so the lists passed in are reordered too;
                                // groups whose member list is null are skipped.
                                Collections.sort(group.getMembers(), new ContactComparator());
                            }
                        }

                        // Refilling the list object that was given to the adapter, then calling
                        // notifyDataSetChanged, redraws every row from the new data.
                        GroupsFragment.this.groups.addAll(groups);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (GroupsFragment.this.groups != null) {
                        GroupsFragment.this.groups.clear();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViews, so a destroyed fragment stops receiving group
        // change notifications.
        ContactsManager.getInstance().unregisterContentObserver(observer);
        ((HomeScreenActivity) getActivity()).setNavigationState(false, null, -1);
        ((HomeScreenActivity) getActivity()).setAccessibilityImportant();
    }

    public void initHandlers() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipeDelete:

                // The delete button's tag is read as the row's ContactGroup; a null tag does
                // nothing.
                final ContactGroup deleteGroup = (ContactGroup) v.getTag();
                if (deleteGroup != null) {
                    final String groupId = deleteGroup.getId();

                    // A group with a null or empty member list is deleted at once. A group with
                    // members asks first, in a message built from its name and member count; for
                    // example, three members give the count string "3".
                    if (!((deleteGroup.getMembers() != null) && (deleteGroup.getMembers().size() > 0))) {
                        deleteGroup(groupId);

                    } else {
                        String msg = String.format(getString(R.string.delete_group_body),
                                deleteGroup.getName(),
                                String.valueOf(deleteGroup.getMembers().size()));
                        confirmDelete(
                                getString(R.string.delete_group),
                                msg,
                                groupId);
                    }
                }
                break;

            case R.id.swipeEdit:
                final ContactGroup editGroup = (ContactGroup) v.getTag();
                if (editGroup != null) {

                    // Opens the same dialog as showGroupDialog, but with isNewgroupCreate set to
                    // false and the group's name and id, so the dialog works on an existing group.
                    // onDismiss reloads the list afterwards.
                    EditGroupDialog dialog = new EditGroupDialog();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isNewgroupCreate", false);
                    bundle.putString("groupname", editGroup.getName());
                    bundle.putString("groupid", editGroup.getId());
                    dialog.setArguments(bundle);
                    dialog.setOnDismissListener(this);
                    BaseActivity activity = getBaseActivity();
                    if (activity != null) {
                        activity.getNavigationHelper().showDialog(dialog, getFragmentManager(), EditGroupDialog.TAG);
                    }

                }
                break;
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reloads after any dismissal, whether the dialog saved a change or was cancelled.
        ContactsManager.getInstance().loadGroups(this);
    }

    @Override
    public void onRefresh() {
        Logger.d(TAG, "SyncIssue::getContactStorage in the GroupsFragment");
        // The spinner turned on here is turned off by GroupsObserver.onChange or
        // onRequestCompleted. The sync is passed the last contact sync time stored in
        // PreferenceUtil.
        swipeRefresh.setRefreshing(true);

        HttpManager.getInstance().syncContactStorage(PreferenceUtil.getLastContactSyncTime());
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        // Only rows whose group has a non-empty id open the members screen; other taps are
        // ignored.
        ContactGroup groupDataItem = (ContactGroup) adapter.getItem(position);
        if (groupDataItem != null && !TextUtils.isEmpty(groupDataItem.getId())) {
            Logger.d(TAG, "Group Id::" + groupDataItem.getId());
            (((HomeScreenActivity) getActivity()))
                    .launchGroupMember(getFragmentManager(), groupDataItem);
        }
    }

    @Override
    public void onDestroyView() {
        if (addItem != null) {
           addItem.setVisible(false);
        }
        super.onDestroyView();
    }

    class GroupsObserver extends ContentObserver {

        public GroupsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // This overload only calls super; the two-argument overload below does the reload.
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            Logger.d(TAG, "GroupsFragment onChange called : " + uri);

            super.onChange(selfChange, uri);

            // With no activity the fragment is detached, so the notification is dropped.
            if (getActivity() == null) {
                return;
            }

            // Stops any pull-to-refresh spinner, then reloads, so a sync that ends in a content
            // change clears the spinner.
            swipeRefresh.setRefreshing(false);
            ContactsManager.getInstance().loadGroups(GroupsFragment.this);
        }
    }

    private void confirmDelete(String title, String message, final String groupId) {

        AppUtils.showAlertDialog(getActivity(),
                title,
                message,
                getString(R.string.delete),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Only the positive Delete button deletes; Cancel closes the dialog and
                        // nothing else happens.
                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {

                            deleteGroup(groupId);
                        }
                    }
                });
    }

    private void deleteGroup(String groupId) {
        // The progress dialog shown here is dismissed in onRequestCompleted, which ContactsManager
        // reaches because this fragment is passed as the listener.
        AppUtils.showProgress(getActivity(), "");
        ContactsManager.getInstance().deleteGroup(groupId, this);
    }

    @Override
    public void onRequestCompleted(int resultCode) {
        // Only result codes 200, 300 and 400 lead to this update; any other code is ignored here.
        // On those codes the spinner and progress dialog are cleared and the groups reloaded on
        // the UI thread.
        if(resultCode == 200 || resultCode == 300 || resultCode == 400) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                    AppUtils.dismissProgress();
                    ContactsManager.getInstance().loadGroups(GroupsFragment.this);
                }
            });
        }
    }

}
