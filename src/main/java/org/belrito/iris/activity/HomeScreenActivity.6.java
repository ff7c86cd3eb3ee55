package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.bt.btcloudvoice.R;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.adapters.ItemAdapter;
import org.belrito.iris.contacts.NetworkState;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.NavLink;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactDetailFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.FeatureFragment;
import org.belrito.iris.fragments.GroupMembersFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.ListFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.ModalFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.SecondaryFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.events.EventListener;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.repository.ScfModuleManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigManager;

/** Main activity screen. It holds the side menu items and the screens opened from them,
 *  each of which is handled by its own fragment. */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener
        , View.OnClickListener, SearchView.OnQueryTextListener, ActivityListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ItemAdapter.ItemClickListener, EventListener, View.OnLongClickListener {

    private static final String TAG = "HomeScreenActivity";

    private Toolbar toolbar;

    private ItemAdapter menuAdapter;

    MenuItem searchMenuItem;

    private Dialog dialog;

    private String pendingUserId;

    private boolean deferLaunch;

    private Handler handler = new Handler();

    private Toolbar secondaryToolbar;

    private MenuCheckedChangeListener checkedChangeListener;

    private ArrayList<NavLink> buildSideMenuItems(Context context, int resArray) {
        Resources res = context.getResources();
        TypedArray array = res.obtainTypedArray(resArray);
        ArrayList<NavLink> items = new ArrayList<>();
        try {
            HashMap<Integer, ArrayList<NavLink>> groupingItems = new HashMap<>();
            for (int i = 0; i < array.length(); i++) {
                NavLink row;
                TypedValue value = new TypedValue();
                array.getValue(i, value);
                row = createSideMenuItem(context, value.resourceId);
                // In limited menu mode, rows whose action id is at or below the landing page's
                // limit id are skipped entirely, apart from directory, dial pad and the second
                // divider. This relies on the action ids being ordered in the resource to match
                // the menu layout.
                if(AppUtils.isLimitedMenuMode()) {
                    int targetLimit = getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW ? R.integer.menu_divider_id_2
                            : getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD ? R.integer.menu_dialpad_id
                            : R.integer.menu_call_history_id;
                    if (row.getActionId() <= res.getInteger(targetLimit) && row.getActionId() != res.getInteger(R.integer.menu_directory_id) && row.getActionId() != res.getInteger(R.integer.menu_dialpad_id)
                            && row.getActionId() != res.getInteger(R.integer.menu_divider_id_2))
                        continue;
                }
                // The row is added first and then removed if its feature is off, so the grouping
                // step below can use list membership to tell surviving rows apart.
                items.add(row);
                if (row.getActionId() == getResources().getInteger(R.integer.menu_favorites_id)) {
                    if (!ConfigManager.getInstance().isContactListEnabled()) {
                        items.remove(row);
                    }
                } else if (row.getActionId() == getResources().getInteger(R.integer.menu_groups_id)) {
                    if (!ConfigManager.getInstance().isContactListEnabled()) {
                        items.remove(row);
                    }
                } else if (row.getActionId() == getResources().getInteger(R.integer.menu_use_voip)) {
                    if (!AppUtils.isVoipEnabled()) {
                        Logger.d(TAG, "VOIP not enabled, removing VOIP option from side menu");
                        items.remove(row);
                    } else {
                        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
                        // The use-VoIP toggle only makes sense when the user can choose between
                        // VoIP and another calling mode. With no config details, or VoIP as the
                        // only mode, the row is removed.
                        boolean isVoLTECallSupport = configDetailsBean != null ? !configDetailsBean.isOnlyVoIPCallingModeSupported() && configDetailsBean.isCallVoipEnabled() : false;
                        if (!isVoLTECallSupport) {
                            Logger.d(TAG, "VOIP is the only dialing options, So removed the use-voip UI");
                            items.remove(row);
                        }

                        boolean useVoip = CallingModuleManager.getInstance().isVoipAvailable()
                                && CallSettings.getInstance().getOutgoingCallOption() == 3;
                        Logger.d(TAG, "Outgoing Call Option :" + useVoip);
                        // setChecked still runs on a row that was just removed; it has no effect
                        // on the menu, since the row is no longer in the list.
                        row.setChecked(useVoip);
                    }
                } else if ((row.getActionId() == getResources().getInteger(R.integer.menu_dialpad_id))) {
                    // The dial pad row is hidden when the dial pad is itself the landing page,
                    // because that screen is already the main content.
                    if (!isDialpadEnabled()
                            || getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD) {
                        items.remove(row);
                    } else {
                        row.setEnabled(!CallingModuleManager.getInstance().isDialpadDisabled());
                    }
                } else if (row.getActionId() == getResources().getInteger(R.integer.menu_voicemail)) {
                    if(!AppUtils.isVoicemailEnabled()) {
                        items.remove(row);
                    } else {
                        // Voicemail needs the network, so the row stays visible but is disabled
                        // while offline.
                        row.setEnabled(NetworkState.getInstance().isConnected(this));
                    }
                } else if (row.getActionId() == getResources().getInteger(R.integer.menu_message_id)
                        || row.getActionId() == getResources().getInteger(R.integer.menu_divider_id_1)) {
                    if(!AppUtils.isMessagingEnabled() || getLandingPageType() == DeploymentModel.TargetType.MESSAGING) {
                        items.remove(row);
                    }
                }
				else if (row.getActionId() == res.getInteger(R.integer.menu_call_history_id)){
					if(getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS || !AppUtils.isCallHistoryEnabled()) {
						items.remove(row);
					}
				} else if(row.getActionId() == res.getInteger(R.integer.menu_help_id)){
                    // An empty help URL string means there is no help page to open, so the row is
                    // removed.
                    if(TextUtils.isEmpty(getString(R.string.helpURL))) {
                        items.remove(row);
                    }
                }

                // Members are recorded per group only if they are still in the list after the
                // feature checks, so a group's list can end up empty even though it has rows in
                // the resource.
                if (row.getGroupId() != 0) {
                    ArrayList<NavLink> subItems = groupingItems.get(row.getGroupId());
                    if (subItems == null) {
                        subItems = new ArrayList<>();
                        if (items.contains(row)) {
                            subItems.add(row);
                        }
                        groupingItems.put(row.getGroupId(), subItems);
                    } else {
                        if (items.contains(row)) {
                            subItems.add(row);
                        }
                    }
                }
            }

            for (Integer groupId : groupingItems.keySet()) {
                ArrayList<NavLink> groupItem = groupingItems.get(groupId);
                if (groupItem == null || groupItem.size() == 0) {
                    // Each group header is matched by value here, so a header whose members were
                    // all removed or skipped above is dropped from the menu; a group with at least
                    // one surviving member keeps its header.
                    items.remove(new NavLink(groupId, 0, 0));
                }
            }
			
			// Placeholder entry at the top of the menu
            items.add(0, new NavLink(0, 0, 0));

        } catch (Exception e) {
            Logger.error(TAG, "Exception while getting slider items", e);
        } finally {
            // TypedArray instances are pooled and must be recycled once, whether or not reading
            // succeeded.
            array.recycle();
        }

        return items;
    }

    /**
     * <p> This method provide a side menu instance which is having info id and display name.</p>
     *
     * @param context context of activity or fragment.
     * @param resId   resource id
     * @return - instance of side menu.
     */
    private NavLink createSideMenuItem(Context context, int resId) {
        NavLink row = null;
        Resources res = context.getResources();
        TypedArray array = res.obtainTypedArray(resId);
        try {
            // The indexes of the fields inside each item array come from integer resources, so the
            // item arrays and these index resources must stay in step.
            row = new NavLink(array.getInt(res.getInteger(R.integer.actionId), 0),
                    array.getResourceId(res.getInteger(R.integer.string), 0),
                    array.getResourceId(res.getInteger(R.integer.drawable), 0));
            // The action hint and group id are optional trailing entries; arrays with only three
            // entries leave them at their defaults.
            if (array.length() > 3) {
                row.setActionHint(array.getResourceId(res.getInteger(R.integer.actionHint), 0));
            }
            if (array.length() > 4) {
                // The group id entry is a reference to an integer resource, not a literal value,
                // so it is resolved through getInteger.
                row.setGroupId(res.getInteger(array.getResourceId(res.getInteger(R.integer.groupId), 0)));
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception while getting slider items", e);
        } finally {
            array.recycle();
        }
        // Returns null if building the row threw; the caller then fails on the null row and its
        // own catch stops the whole menu build.
        return row;
    }


    public void launchMainFragment(Bundle arguments, FragmentManager fragmentManager) {
        // Fragment transactions are not started while the launch is deferred; the call is dropped,
        // not queued.
        if (deferLaunch) {
            Logger.d(TAG, "Can't launch app is in background");
            return;
        }
        FragmentManager childFragMgr = fragmentManager;

        // On tablets, unless messaging is the landing page, chats are shown inside the split view.
        // If the split view is missing or currently shows the messages list, the whole request is
        // wrapped under "details" and sent to the split view instead.
        if(getResources().getBoolean(R.bool.isTablet) && getLandingPageType() != DeploymentModel.TargetType.MESSAGING) {
            SplitViewFragment secondaryFragment =
                    (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (secondaryFragment == null || secondaryFragment.isShowingFragment(MessagesFragment.TAG)) {
                Bundle messageArguments = new Bundle();
                messageArguments.putBundle("details", arguments);
                messageArguments.putInt("fragmentId", 2008);
                showSplitView(messageArguments);
                return;
            }

            // Arguments without a fragment id are tagged and sent to the split view; only
            // arguments that already carry an id go on to the modal fragment below.
            if(arguments.getInt("fragmentId", -1) == -1) {
                arguments.putInt("fragmentId", 2009);
                showSplitView(arguments);
                return;
            }
        }

        if (fragmentManager == null) {
            childFragMgr = getSupportFragmentManager();
        }

        MessagesFragment frag = (MessagesFragment) childFragMgr.findFragmentByTag(MessagesFragment.TAG);
        if (frag != null) {
            // Tells the messages list that a chat is now open before the chat fragment replaces
            // the content.
            frag.setChatOpened(true);
        }


        try {
            // Removes any earlier chat entry so that opening a chat again never stacks a second
            // modal on the back stack.
            childFragMgr.popBackStack(ModalFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            //Fragment not found so nothing to remove
        }


        // Collapsing the search view keeps the toolbar from staying in search mode over the new
        // chat.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        FragmentTransaction ft = childFragMgr.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        Fragment messageFragment = new ModalFragment();
        messageFragment.setArguments(arguments);
        // On phones the back stack is trimmed back to the landing screen and messages, so Back
        // from a chat returns there.
        if(!getResources().getBoolean(R.bool.isTablet)) {
            popBackStackExceptCurrent();
        }
        ft.replace(R.id.content_frame, messageFragment, ModalFragment.TAG);
        ft.addToBackStack(ModalFragment.TAG);
        ft.commitAllowingStateLoss();
        // On tablets a chat opened with "remove_view" closes the common dialog that launched it.
        if(getResources().getBoolean(R.bool.isTablet) && arguments.getBoolean("remove_view", false)) {
            CommonDialogFragment commonDialogFragment =
                    (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
            if (commonDialogFragment != null) {
                commonDialogFragment.dismiss();
            }
        }
    }

    /**
     * Pops every back stack entry except the landing page fragment and the messages list. An
     * unknown landing page type leaves only the messages entry protected.
     */
    public void popBackStackExceptCurrent() {
        DeploymentModel.TargetType targetType = getLandingPageType();
        String startFragmentTag;
        switch (targetType) {
            case RECENT_CALLS:
                startFragmentTag = CallHistoryFragment.TAG;
                break;

            case DIAL_PAD:
                startFragmentTag = DialPadFragment.TAG;
                break;

            case MESSAGING:
                startFragmentTag = MessagesFragment.TAG;
                break;

            case WEB_VIEW:
                startFragmentTag = PrimaryWebFragment.TAG;
                break;

            default:
                startFragmentTag = null;
                break;
        }
        // The entry count is read again on each pass, but popBackStack is asynchronous, so the
        // stack does not shrink inside this loop.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(i);
            // Assumes every back stack entry was added with a name; an unnamed entry would make
            // getName return null.
            if(!(backStackEntry.getName().equalsIgnoreCase(startFragmentTag) || backStackEntry.getName().equalsIgnoreCase(MessagesFragment.TAG))) {
                getSupportFragmentManager().popBackStack(backStackEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public void openMessage(MessageBean recentChat) {
        openMessageWithOptions(recentChat, false, 0);
    }

    public void openMessageWithLaunchMode(MessageBean recentChat, int launchMode) {
        openMessageWithOptions(recentChat, false, launchMode);
    }

    public void openMessageWithOptions(MessageBean recentChat, boolean isJoinRequest, int launchMode) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("message", recentChat);
        arguments.putString("queryString", pendingUserId);
        // On tablets the chat is asked to close the common dialog once it opens; see
        // launchMainFragment.
        arguments.putBoolean("remove_view", getResources().getBoolean(R.bool.isTablet));
        arguments.putInt("launch_mode", launchMode);
        // Only join requests carry an action string; other launches leave it absent.
        if (isJoinRequest)
            arguments.putString("actionString", "join");
        launchMainFragment(arguments, null);
    }

    public void launchUserProfile() {
        // Does nothing if no user profile is loaded yet.
        if (XsiSessionManager.getInstance().getUserProfile() != null) {
            Logger.e(TAG, "Launching User Profile Screen");
            Fragment userProfileFragment = new UserProfileFragment();
            Bundle arguments = new Bundle();
            String contactId = XsiSessionManager.getInstance().getUserProfile().getImpId();
            // Falls back to the user id when the profile has no IMP id, so the profile screen
            // always gets a contact id.
            arguments.putString("contactId", TextUtils.isEmpty(contactId) ?
                    XsiSessionManager.getInstance().getUserProfile().getUserId() : contactId);
            userProfileFragment.setArguments(arguments);
            getFragmentNavigator().pushFragment(userProfileFragment, UserProfileFragment.TAG);
        }
    }

    private void launchFeatureFragment() {
        // Both the feature menu flag and the access permission must hold; otherwise the call does
        // nothing.
        if (AppUtils.isFeatureMenuEnabled() && AppUtils.isFeatureAccessAllowed()) {
            Fragment featureFragment = new FeatureFragment();
            getFragmentNavigator().pushFragment(featureFragment, FeatureFragment.TAG);
        }
    }

    private void launchSecondaryFragment() {
        Fragment featureFragment = new SecondaryFragment();
        getFragmentNavigator().pushFragment(featureFragment, SecondaryFragment.TAG);
    }

    public void launchChatWithShareText(boolean launchFromFab, List<?> members, int chatType, String shareText) {
        Fragment chatFragment = new ChatFragment();
        Bundle arguments = new Bundle();
        if (launchFromFab)
            arguments.putBoolean(getString(R.string.from_fab), launchFromFab);
        arguments.putInt("chat_type", chatType);
        // Initialize Members List
        if ((members != null) && members.size() > 0)
            arguments.putSerializable("members", (Serializable) members);

        arguments.putString("shared_text", shareText);
        chatFragment.setArguments(arguments);
        getFragmentNavigator().pushFragment(chatFragment, ChatFragment.TAG);
    }

    public void launchChatWithConversation(boolean launchFromFab, int chatType, String conversationId) {
        Fragment chatFragment = new ChatFragment();
        Bundle arguments = new Bundle();
        if (launchFromFab)
            arguments.putBoolean(getString(R.string.from_fab), launchFromFab);
        arguments.putInt("chat_type", chatType);
        arguments.putString("conversation_id", conversationId);
        chatFragment.setArguments(arguments);
        getFragmentNavigator().pushFragment(chatFragment, ChatFragment.TAG);
    }


    /**
     * Launches a new chat without shared text.
     *
     * @param launchFromFab whether the chat is opened from the floating action button
     */
    public void launchNewChat(boolean launchFromFab, List<?> members, int chatType) {
        Logger.e(TAG, "Launching new chat window without share text");
        // Collapses any open search action view before the new chat is pushed.
        toolbar.collapseActionView();
        launchChatWithShareText(launchFromFab, members, chatType, null);
    }

    public void openContactDetails(Bundle arguments) {
        if (arguments != null) {
            // Tapping one's own contact opens the user profile instead of a contact card. The
            // username must not be null here.
            if(HttpManager.getInstance().getUsername().equalsIgnoreCase(arguments.getString("contactId"))) {
                launchUserProfile();
                return;
            }
            arguments.putBoolean("nativeContact", false);
            // With "contentView" set, the details open as content: in the common dialog, or as a
            // pushed screen when recent calls is the landing page. Otherwise a detail dialog is
            // shown.
            if (arguments.getBoolean("contentView", false)) {
                if (getLandingPageType() != DeploymentModel.TargetType.RECENT_CALLS) {
                    arguments.putInt("fragmentId", 2010);
                    showCommonDialog(arguments);
                } else {
                    showContactProfileFragment(arguments, null);
                }
            } else {
                showContactDetailDialog(arguments);
            }
        }
    }

    public void openContactProfileLater(Bundle arguments) {
        // Posted to the main thread so the profile opens after the current event or transaction
        // has finished.
        handler.post(() -> launchContactProfile(arguments));
    }

    private void launchContactProfile(Bundle arguments) {
        Logger.e(TAG, "Launching Contact Profile Screen");
        if (arguments != null) {
            arguments.putBoolean("nativeContact", true);
            if (arguments.getBoolean("contentView", false)) {
                if (getLandingPageType() != DeploymentModel.TargetType.RECENT_CALLS) {
                    arguments.putInt("fragmentId", 2011);
                    showCommonDialog(arguments);
                } else {
                    showNativeContactFragment(arguments, null);
                }
            } else showContactDetailDialog(arguments);
        }
    }

    private void showContactDetailDialog(Bundle arguments) {
        Logger.e(TAG, "Launching Contact Profile Screen");
        Fragment contactDetailFragment = new ContactDetailDialogFragment();
        contactDetailFragment.setArguments(arguments);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Added without a container, as a dialog fragment, so it sits over the current content
        // instead of replacing it.
        ft.add(contactDetailFragment, "ContactDetailDialogFragment");
        ft.commitAllowingStateLoss();
    }

    public void showContactProfileFragment(Bundle arguments, FragmentManager fragmentManager) {
        if (arguments != null) {
            FragmentManager childFragMgr = fragmentManager;
            if (fragmentManager == null) {
                childFragMgr = getSupportFragmentManager();
            }
            try {
                // Both the contact detail and list screens are popped first, so switching between
                // contacts never stacks detail screens.
                childFragMgr.popBackStack(ContactDetailFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                childFragMgr.popBackStack(ListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
                // Fragment  not found And nothing to remove
            }
            Logger.e(TAG, "Launching Contact Profile Screen");
            Fragment contactDetailFragment = new ContactDetailFragment();
            contactDetailFragment.setArguments(arguments);
            FragmentTransaction ft = childFragMgr.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            ft.replace(R.id.content_frame, contactDetailFragment, ContactDetailFragment.TAG);
            ft.addToBackStack(ContactDetailFragment.TAG);
            ft.commitAllowingStateLoss();
        }
    }

    public void showNativeContactFragment(Bundle arguments, FragmentManager fragmentManager) {
        FragmentManager childFragMgr = fragmentManager;
        if (fragmentManager == null) {
            childFragMgr = getSupportFragmentManager();
        }
        try {
            childFragMgr.popBackStack(ListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            childFragMgr.popBackStack(ContactDetailFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            // Fragment  not found And nothing to remove
        }
        Logger.e(TAG, "Launching Contact Details Screen for Native contacts");
        Fragment contactDetailFragment = new ListFragment();
        contactDetailFragment.setArguments(arguments);
        FragmentTransaction ft = childFragMgr.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content_frame, contactDetailFragment, ListFragment.TAG);
        ft.addToBackStack(ListFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    public void showCommonDialog(Bundle arguments) {
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        // A dialog that is already showing is dismissed and the call repeats, and the repeat
        // creates a fresh dialog with the new arguments.
        if (commonDialogFragment != null && commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
            if (commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
                commonDialogFragment.getDialog().dismiss();
                showCommonDialog(arguments);
            } else {
                // The inner check repeats the outer one, so this branch is never reached.
                commonDialogFragment.updateArguments(arguments);
            }
        } else {
            Logger.e(TAG, "Launching MainDialogFragment");
            Fragment mainDialogFragment = new CommonDialogFragment();
            mainDialogFragment.setArguments(arguments);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Added under a fixed tag so that showCommonDialog, dismissCommonDialog and
            // getCommonDialogFragmentManager can find it again.
            ft.add(mainDialogFragment, "CommonDialogFragment");
            ft.commitAllowingStateLoss();
        }
    }

    public void dismissCommonDialog() {
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null) {
            commonDialogFragment.dismiss();
        }
    }

    /**
     * Returns null when no common dialog exists; callers must then fall back to the activity's
     * manager.
     */
    public FragmentManager getCommonDialogFragmentManager() {
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null) {
            return commonDialogFragment.getChildFragmentManager();
        } else {
            return null;
        }
    }

    /**
     * Only tablets whose landing page is not messaging use the split view; everywhere else this
     * returns null.
     */
    private FragmentManager getSplitViewChildFragmentManager() {
        if(getLandingPageType() != DeploymentModel.TargetType.MESSAGING && getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment commonDialogFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if(commonDialogFragment != null) {
                return commonDialogFragment.getChildFragmentManager();
            }
        }
        return null;
    }

    public void launchGroupMember(FragmentManager fragmentManager, ContactGroup contactGroup) {
        Logger.e(TAG, "Launching Group Member from group data");
        GroupMembersFragment groupMembersFragment = new GroupMembersFragment();
        groupMembersFragment.setGroup(contactGroup);
        FragmentTransaction ft;
        // Slide animations are applied only when the activity's own manager is used, not inside a
        // given child manager.
        if (fragmentManager == null) {
            ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            ft = fragmentManager.beginTransaction();
        }
        ft.replace(R.id.content_frame, groupMembersFragment, GroupMembersFragment.TAG);
        ft.addToBackStack(GroupMembersFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    public void launchGroupMemberList(ArrayList<Contact2> contact2s, FragmentManager fragmentManager) {
        Logger.e(TAG, "Launching Group Member from Member List");
        GroupMembersFragment groupMembersFragment = new GroupMembersFragment();
        groupMembersFragment.setMembers(contact2s);
        FragmentTransaction ft;
        if (fragmentManager == null) {
            ft = getSupportFragmentManager().beginTransaction();
        } else {
            ft = fragmentManager.beginTransaction();
        }
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content_frame, groupMembersFragment, GroupMembersFragment.TAG);
        ft.addToBackStack(GroupMembersFragment.TAG);
        ft.commitAllowingStateLoss();
    }
    public void launchHubScreen(FragmentManager fragmentManager){
        Logger.e(TAG,"Launching Hub Screen");
        HubFragment hubFragment = new HubFragment();
        FragmentManager childFragmentManager =  fragmentManager;
        if(childFragmentManager == null)
        {
            childFragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,R.anim.slide_in_left,R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame,hubFragment,HubFragment.TAG);
        fragmentTransaction.addToBackStack(HubFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
        // Runs right after the commit; the hub fragment may not be attached yet, because commits
        // are asynchronous.
        clearAccessibilityImportant();
    }


    public void launchScfNotificationScreen(FragmentManager fragmentManager) {
        Logger.e(TAG, "Launching SCF Notification Screen");
        ScfModuleManager.getInstance().showFragment("", fragmentManager);
    }
}
