/*
 * Shows a sorted list of contacts, taken either from a contact group's members or from a
 * participant list handed in directly, together with their presence, and offers group actions
 * through the options menu or a tablet toolbar. setGroup and setParticipants both refill the
 * shared contacts list, sort it, notify the adapter and start a presence fetch whose results land
 * in presences through onResponse or onFailure. A GroupObserver registered in setupViews and
 * unregistered in onDestroy reloads the group by groupId when the database changes, and the loaded
 * group returns through onDataLoaded into setGroup. Deleting a member sends the trimmed list to
 * replaceGroupMembers, and onRequestCompleted reloads the group.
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.bt.btcloudvoice.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.MembersAdapter;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.GoogleApiManager;
import org.belrito.iris.contacts.NetworkState;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactDetails;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.listeners.GroupDataListener;
import org.belrito.iris.listeners.RefreshListener;
import org.belrito.iris.http.HttpErrorListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.ConfigManager;
import org.belrito.iris.util.ContactComparator;
import org.belrito.iris.util.RecyclerHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that shows the members of a contact group, or a list of participants.
 */
public class GroupMembersFragment extends BaseFragment implements DialogInterface.OnDismissListener,
	                                                              View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, 
	                                                              GroupDataListener<ContactGroup>, 
	                                                              RefreshListener, HttpErrorListener,
	                                                              RecyclerHelper.OnItemClickListener, Callback<PresenceInfoResponse>
{
	/**
	 * Used as the log tag in onRefresh.
	 */
	public static final String TAG = "ab";

	private View rootView;

	/**
	 * The list handed to the adapter; setGroup, setParticipants and onClick change it in place
	 * instead of replacing it, and each change is followed by notifyDataSetChanged.
	 */
	private List<Contact2> contacts = new ArrayList<Contact2>();

	private RecyclerView membersList;
	private MembersAdapter adapter;
	private List<GroupMember> groupMembers;
	private ContactGroup group;

	/**
	 * Key for every loadGroupContacts reload and for replaceGroupMembers; only setGroup assigns
	 * it, so it stays null if no group was ever set.
	 */
	private String groupId;

	private GroupObserver observer;

	private View emptyView;

	private Toolbar toolbar;
	private SwipeRefreshLayout swipeRefresh;


	/**
	 * Set only by setParticipants and never cleared; once true, swipe refresh is disabled, the
	 * title becomes the participant string, getMenuIds returns no actions and onSaveInstanceState
	 * writes participants instead of the group.
	 */
	private boolean participantMode;

	/**
	 * Presence info is backed here, for the duration of life in this fragment.
	 */
	private ArrayList<PresenceBean> presences = new ArrayList<PresenceBean>();
	/**
	 * Kept apart from contacts so onSaveInstanceState can save the participants in participant
	 * mode, and the group otherwise.
	 */
	private ArrayList<Contact2> participants = new ArrayList<Contact2>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only tablets have a toolbar bound.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_group_members, null, false);
		
		// Runs on each view creation, so a recreated view is tracked again.
		Analytics.getInstance().trackScreen("Group Members");

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		setupToolbar();
		// Must come before setupViews: restoring calls setGroup or setParticipants while adapter
		// and emptyView are still null, so only the fields are filled, and setupViews then reads
		// group, contacts and participantMode to build the title, empty view and swipe state.
		restoreState(savedInstanceState);
		setupViews(view);
		initAdapter();
		initListeners();
		initData();
	}


	public void setupViews(View rootView)
	{
		emptyView = rootView.findViewById(R.id.nothingView);

		TextView emptyText = (TextView) rootView.findViewById(R.id.emptyText);
		emptyText.setTextColor(BrandingHelper.resolveColor(getContext(), R.color.SecondaryText));

		ImageView groupsBig = (ImageView) rootView.findViewById(R.id.groups_big);
		AppUtils.tintImage(groupsBig, R.color.SymbolicGray);
		membersList = (RecyclerView) rootView.findViewById(R.id.group_members_list);
		swipeRefresh  = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setRefreshing(false);
		// Participant lists have no group to reload, so pull-to-refresh is switched off.
		if (participantMode)
			swipeRefresh.setEnabled(false);
		// The adapter receives the same contacts and presences lists that the rest of this class
		// mutates.
		adapter = new MembersAdapter(getActivity(), contacts, presences, this);
		adapter.setHasStableIds(true);
		WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(getAppContext());
		membersList.setLayoutManager(linearLayoutManager);
		adapter.setParticipantMode(participantMode);
		membersList.setAdapter(adapter);
		RecyclerHelper.attach(membersList).setOnItemClickListener(this);
		// Example: a group named "Sales" gives "Sales"; no group or an empty name gives the groups
		// string; participant mode then replaces either with the participant string.
		String title = (group != null && !TextUtils.isEmpty(group.getName())) ? group.getName() : getString(R.string.groups);
		title = participantMode ? getString(R.string.participant) : title;
		
		setToolbarTitle(title, null, null, null, null);
		

		// The no-argument Handler binds to the looper of the thread running onViewCreated, so
		// observer callbacks arrive on the UI thread.
		observer = new GroupObserver(new Handler());
		ContactsManager.getInstance().registerContentObserver(observer);

		
		// In participant mode contacts is never null, so the empty view is hidden even for an
		// empty participant list; a group hides it only with at least one member.
		if ((participantMode && contacts != null) || (group != null && group.getMembers() != null && group.getMembers().size() > 0))
			emptyView.setVisibility(View.GONE);
		else
			emptyView.setVisibility(View.VISIBLE);
	}

	private void setupToolbar()
	{
		toolbar = getToolbar();
	}

	@Override
	public void onRefreshStateChanged(boolean refreshing)
	{
		// Lets the menu follow refresh state changes from outside.
		refreshOptionsMenu();
	}

	/**
	 * May run before the views exist (from restoreState), which is why emptyView and adapter are
	 * null-checked. The list returned by fetchPresence fills presences at once; if the request
	 * answers through this Callback, onResponse or onFailure clears and refills it.
	 */
	public void setParticipants(ArrayList<Contact2> participantList)
	{
		participants.clear();
		participants.addAll(participantList);
		this.participantMode = true;
		if (participantList != null)
		{
			if (emptyView != null)
				emptyView.setVisibility(View.GONE);
			contacts.clear();
			if (participantList != null)
				contacts.addAll(participantList);
			
			if (contacts.size() > 0)
				Collections.sort(contacts, new ContactComparator());
			if (adapter != null)
				adapter.notifyDataSetChanged();
			if (contacts.size() > 0 && AppUtils.isPresenceEnabled())
			{
				List<PresenceBean> pres = GoogleApiManager.getInstance().fetchPresence(contacts, this);
				presences.clear();
				presences.addAll(pres);
			}
			refreshOptionsMenu();
		}
	}


	private void refreshOptionsMenu()
	{
		// getResources throws on a detached fragment, so this returns early when no activity is
		// attached.
		if (getActivity() == null)
			return;
		// Tablets own a toolbar menu and prepare it directly; phones invalidate the activity menu
		// so the framework calls onPrepareOptionsMenu again.
		if (getResources().getBoolean(R.bool.isTablet))
			onPrepareOptionsMenu(toolbar.getMenu());
		else
			getActivity().invalidateOptionsMenu();
	}

	/**
	 * Sets the group data set.
	 * 
	 * @param group the group whose members are shown
	 */
	public void setGroup(ContactGroup group)
	{
		// group must be non-null, since getId is called before any check.
		this.groupId = group.getId();
		this.group = group;

		if (group.getMembers() != null && group.getMembers().size() > 0)
		{
			if (emptyView != null)
				emptyView.setVisibility(View.GONE);
			groupMembers = group.getMembers();
			contacts.clear();
			// Members without a Contact are skipped: three members with one lacking a contact give
			// two rows.
			for (GroupMember groupMember : groupMembers)
			{
				Contact2 contact = groupMember.getContact();
				if (contact != null)
				{
					contacts.add(contact);
				}
			}

			if (contacts.size() > 0)
				Collections.sort(contacts, new ContactComparator());
			if (adapter != null)
				adapter.notifyDataSetChanged();
			if (contacts.size() > 0 && AppUtils.isPresenceEnabled())
			{
				List<PresenceBean> pres = GoogleApiManager.getInstance().fetchPresence(contacts, this);
				presences.clear();
				presences.addAll(pres);
			}
		}
		else
		{
			// A group with a null or empty member list clears the rows and shows the empty view.
			contacts.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			if (emptyView != null)
				emptyView.setVisibility(View.VISIBLE);
		}
		refreshOptionsMenu();
	}

	@Override
	public int[] getMenuIds()
	{
		// An empty array leaves no group actions for participant lists or when editing is off.
		if (participantMode || !AppUtils.isGroupEditingAllowed())
			return new int[0];
		return new int[] { R.id.action_mark, R.id.action_user, R.id.action_edit_group };
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// The same conditions as getMenuIds; returning here leaves the items untouched.
		if (participantMode || !AppUtils.isGroupEditingAllowed())
			return;

		MenuItem addUserMenuItem = menu.findItem(R.id.action_user);
		MenuItem broadcastMenuItem = menu.findItem(R.id.action_mark);
		// The item with the action_settings id acts as the new-message entry; its title is set
		// below.
		MenuItem chatMenuItem = menu.findItem(R.id.action_settings);

		addUserMenuItem.setIcon(R.drawable.action_add);
		AppUtils.tintDrawable(addUserMenuItem.getIcon(), R.color.PrimaryText);

		addUserMenuItem.setVisible(true);
		MenuItemCompat.setContentDescription(addUserMenuItem, getString(R.string.add_to_groups));
		// Offline, add-member stays visible but disabled, its icon alpha dropped from 255 to 130
		// to look greyed.
		if (NetworkState.getInstance().isConnected(getActivity()))
		{
			addUserMenuItem.setEnabled(true);
			addUserMenuItem.getIcon().setAlpha(255);
		}
		else
		{
			addUserMenuItem.setEnabled(false);
			addUserMenuItem.getIcon().setAlpha(130);
		}

		List<Contact2> list1 = contacts;
		// When contact details are required, only contacts passing getContactsWithInfo count
		// toward enabling chat.
		if (AppUtils.isContactDetailsRequired())
		{
			list1 = getContactsWithInfo();
		}
		// Chat and broadcast need messaging, IM, editing, a network connection and at least one
		// eligible contact; failing any hides both.
		if(AppUtils.isMessagingEnabled() && ConfigManager.getInstance().isImEnabled() && AppUtils.isGroupEditingAllowed() && list1!=null && list1.size() >0 && NetworkState.getInstance().isConnected(getActivity()))
		{
			chatMenuItem.setVisible(true);
			// Broadcast can be turned off per build through this boolean resource while chat stays
			// visible.
			if(getResources().getBoolean(R.bool.disableBroadcast))
			{
				broadcastMenuItem.setVisible(false);
			}
			else
			{
				broadcastMenuItem.setVisible(true);
				broadcastMenuItem.setTitle(R.string.new_broadcast);
			}
			chatMenuItem.setVisible(true);
			chatMenuItem.setTitle(R.string.notification_new_message);
			
		}
		else
		{
			chatMenuItem.setVisible(false);
			broadcastMenuItem.setVisible(false);
		}
	}


	/**
	 * Returns a new list, empty but never null, of contacts whose details lookup by photo URL and
	 * display name yields a non-empty primary or secondary ID.
	 */
	private ArrayList<Contact2> getContactsWithInfo() 
	{
		ArrayList<Contact2> contactList = new ArrayList<Contact2>();
		for (Contact2 contact:contacts)
		{
			ContactDetails c =AppUtils.findContactDetails(contact.getPhotoUrl(), contact.getDisplayName());
			if(c !=null && (!TextUtils.isEmpty(c.getPrimaryId()) || !TextUtils.isEmpty(c.getSecondaryId())))
				contactList.add(contact);

		}
		return contactList;
	}

	@Override
	protected void setupToolbarMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
		// The menu is prepared right after inflation so the toolbar's item visibility matches
		// current state.
		baseDialogFragment.inflateMenu(toolbar, R.menu.main_menu, onMenuItemClickListener);
		onPrepareOptionsMenu(toolbar.getMenu());
		baseDialogFragment.setNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, (View.OnClickListener) null);
	}

	@Override
	protected boolean onMenuItemSelected(MenuItem menuItem) {
		return onOptionsItemSelected(menuItem);
	}

	@Override
	protected void setNavigationButton(boolean noBackStackPop, int returnId, View.OnClickListener navigationOnClickListener) {
		((HomeScreenActivity) getActivity()).setNavigationState(noBackStackPop, navigationOnClickListener, returnId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// When editing is off every item is consumed here, including ones that would otherwise
		// reach super.
		if (!AppUtils.isGroupEditingAllowed())
			return true;

		switch (item.getItemId())
		{
		// Passes the full contacts list, not the getContactsWithInfo filter that action_settings
		// applies.
		case R.id.action_mark:
			((HomeScreenActivity) getActivity()).launchNewChat(false, contacts, 4);
			return true;

		case R.id.action_user:
			AddMembersDialog addMembersDialog = new AddMembersDialog();
			addMembersDialog.setGroup(group);
			// Dismissing the dialog reaches onDismiss, which reloads the group.
			addMembersDialog.setOnDismissListener(this);
			BaseActivity bActivity = getBaseActivity();
			if (bActivity != null)
			{
				bActivity.getNavigationHelper().showDialog(addMembersDialog, AddMembersDialog.TAG);
			}
			return true;
		case R.id.action_settings:
			List<Contact2> list1 = contacts;
			if (AppUtils.isContactDetailsRequired())
			{
				list1 = getContactsWithInfo();
			}	
			// Example: with a limit of 20, 21 eligible contacts show the error naming 20, while
			// exactly 20 opens the chat.
			if (list1 != null && list1.size() > getMaxGroupSize())
			{
				((BaseActivity) getActivity()).showErrorDialog(getString(R.string.max_limit_group_title), String.format(getString(R.string.max_limit_group_body), String.valueOf(getMaxGroupSize())));
			}
			else
			{
				((HomeScreenActivity) getActivity()).launchNewChat(false, list1, 2);
			}
			return true;
		case R.id.action_edit_group:
			showEditGroupDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDismiss(DialogInterface iface)
	{
		// Reloads after either dialog closes, whether or not anything changed; the result arrives
		// in onDataLoaded.
		ContactsManager.getInstance().loadGroupContacts(groupId, this);
	}

	@Override
	public void onClick(View view)
	{
		// The swipe-delete view's tag carries its Contact2; a contact with neither display name
		// nor SIP URI is ignored.
		if (view.getId() == R.id.swipeDelete)
		{
			if (!AppUtils.isGroupEditingAllowed())
				return;
			Contact2 contact = (Contact2)view.getTag();
			if (contact != null && (!TextUtils.isEmpty(contact.getDisplayName()) || !TextUtils.isEmpty(contact.getSipUri())))
			{
				// Removed locally first, so updateGroupMembers sends the remaining list as the
				// group's new membership.
				contacts.remove(contact);
				Analytics.getInstance().trackGroupMemberRemoved();
				updateGroupMembers();
			}
		}
	}


	@Override
	public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) 
	{
		// Cleared before refilling, so a null or empty body leaves no presence shown.
		presences.clear();
		PresenceInfoResponse tmp =response.body();
		if (tmp != null && tmp.getUsers()!=null &&  tmp.getUsers().size()>0)
		{
			presences.addAll(tmp.getUsers());
		}
		// runOnUiThread keeps the view updates on the UI thread whatever thread delivers the
		// callback.
		runOnUiThread(new Runnable() 
		{

			@Override
			public void run() 
			{
				if (swipeRefresh != null && !participantMode)
				{
					swipeRefresh.setRefreshing(false);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onFailure(Call<PresenceInfoResponse> call, Throwable arg1) 
	{
		// A failed fetch drops all presence, including the list stored when the fetch began.
		presences.clear();
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (swipeRefresh != null && !participantMode)
				{
					swipeRefresh.setRefreshing(false);
				}
				adapter.notifyDataSetChanged();

			}
		});

	}


	@Override
	public void onDataLoaded(final List<ContactGroup> groups)
	{
		// UI thread
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{

				// Only the first loaded group is used; a null, empty or null-first result changes
				// nothing.
				if (groups != null && groups.size() > 0 && groups.get(0) != null)
				{
					setGroup(groups.get(0));
					// The title follows a renamed group, but never overrides the participant
					// title.
					if(!participantMode && !TextUtils.isEmpty(groups.get(0).getName()))
					{
						getTitleView().setText(groups.get(0).getName());
					}
				}
			}
		});
	}

	// contacts updated in db
	class GroupObserver extends ContentObserver
	{

		public GroupObserver(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
		}

		/**
		 * Every database change reloads the group by groupId, and the result comes back through
		 * onDataLoaded.
		 */
		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			// Runs on the Handler passed in at construction.
			super.onChange(selfChange, uri);

			// Skip reloading once the fragment is detached.
			if (getActivity() == null)
				return;

			ContactsManager.getInstance().loadGroupContacts(
			groupId, 
			GroupMembersFragment.this);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in setupViews.
		ContactsManager.getInstance().unregisterContentObserver(observer);
	}

	@Override
	public void onRefresh() 
	{
		Logger.d(TAG, "SyncIssue::getContactStorage in the GroupMembersFragment");
		// The spinner stays on only when a fetch actually starts, and onResponse or onFailure turns
		// it off again. In participant mode the spinner is never driven, since swipe is disabled there.
		if (contacts.size() > 0 && AppUtils.isPresenceEnabled())
		{
			if (!participantMode)
			{
				swipeRefresh.setRefreshing(true);
	    	}
		
			List<PresenceBean> pres = GoogleApiManager.getInstance().fetchPresence(contacts, this);
			presences.clear();
			presences.addAll(pres);
		}
		else if (swipeRefresh != null)
		{
			swipeRefresh.setRefreshing(false);
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(RecyclerView parent, int position, View view) 
	{
		
		Contact2 c = (Contact2) adapter.getItem(position);
		// Only contacts with a local contact ID open details, passed under the "contactId" key.
		if (c == null || TextUtils.isEmpty(c.getContactId()))
				return;

		Bundle bundle = new Bundle();
		bundle.putString("contactId", c.getContactId());
		((HomeScreenActivity)getBaseActivity()).openContactDetails(bundle);


	}

	/**
	 * A progress dialog is shown here; onRequestCompleted hides it and reloads the group.
	 */
	private void updateGroupMembers() 
	{
		AppUtils.showProgress(getActivity(), "");
		// The whole current contacts list is sent as the group's new membership.
		ContactsManager.getInstance().replaceGroupMembers(groupId, contacts, this);
	}


	@Override
	public void onRequestCompleted(int statuscode) 
	{
		// Only codes 200, 300 and 400 are handled; each turns off the spinner, dismisses the
		// progress shown by updateGroupMembers and reloads the group.
		if (statuscode == 200 || statuscode == 300 || statuscode == 400)
		{ 
			runOnUiThread(new Runnable() 
			{

				@Override
				public void run() 
				{
					if (swipeRefresh != null && !participantMode)
					{
						swipeRefresh.setRefreshing(false);
					}
					AppUtils.dismissProgress();
					ContactsManager.getInstance().loadGroupContacts(groupId, GroupMembersFragment.this);
				}
			});
			
		}
	}

	public void initAdapter() {

	}

	public void initListeners() {

	}

	public void initData() {

	}

	private int getMaxGroupSize()
	{
		// Needs an attached activity; the limit comes from an integer resource.
		return getActivity().getResources().getInteger(R.integer.max_limit__group_messaging);
	}


	/**
	 * group must be non-null for its name; the dialog gets the existing group's name and ID with
	 * the new-group flag off, and its dismissal triggers onDismiss to reload.
	 */
	private void showEditGroupDialog()
	{
		EditGroupDialog editDialog = new EditGroupDialog();

		Bundle args = new Bundle();
		args.putBoolean("isNewgroupCreate", false);
		args.putString("groupname", group.getName());
		args.putString("groupid", groupId);
		editDialog.setArguments(args);
		editDialog.setOnDismissListener(this);
		BaseActivity baseActivity = getBaseActivity();
		if (baseActivity != null)
		{
			baseActivity.getNavigationHelper().showDialog(editDialog, getFragmentManager(), EditGroupDialog.TAG);
		}
	}

	@Override
	public void onDialogDismiss() {

	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// At most one of the two keys is written, and restoreState checks the participant key
		// first.
		if(participantMode)
			outState.putSerializable("participantList", participants);
		else if(group != null)
			outState.putSerializable("group", group);
	}
	
	private void restoreState(Bundle savedInstanceState)
	{
		// Restoring happens only when state restore is enabled; restoring participants also turns
		// participantMode back on through setParticipants.
		if(savedInstanceState != null && AppUtils.isStateRestoreEnabled())
		{
			if(savedInstanceState.containsKey("participantList"))
			{
				setParticipants((ArrayList<Contact2>)savedInstanceState.getSerializable("participantList"));
			}
			else if(savedInstanceState.containsKey("group"))
			{
				setGroup((ContactGroup)savedInstanceState.getSerializable("group"));
			}
		}
	}
}
