package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.LoginCredentials;
import com.bt.btcloudvoice.R;
import com.google.android.gms.common.api.GoogleApiClient;

import d.a.n;
import d.a.z;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.adapters.ItemAdapter;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.contacts.BwksManager;
import org.belrito.iris.contacts.CallHistoryManager;
import org.belrito.iris.contacts.ContactLookup;
import org.belrito.iris.contacts.ErrorLogManager;
import org.belrito.iris.contacts.MucInfoHelper;
import org.belrito.iris.contacts.NetworkState;
import org.belrito.iris.datamodel.NavLink;
import org.belrito.iris.events.EventListener;
import org.belrito.iris.fragments.AppearanceFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.DetailFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.http.FileUploadManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.voicemail.VisualVoiceMailFragment;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        ActivityListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ItemAdapter.ItemClickListener, EventListener {

    private static final String TAG = "HomeScreenActivity";
    private static final String KEY_LAST_OUTGOING_CALL_OPTION = "lastOutgoingCallOption";
    private AppInitializer appController;
    MenuItem searchMenuItem;
    private Intent groupChatIntent;
    private Dialog dialog;
    private Intent pendingIntent;

    private Toolbar toolBar;
    private Toolbar secondaryToolBar;
    private RelativeLayout emptyStateLayout;
    private ImageView profileImageView;
    private ArrayList<NavLink> menuItems;
    private ItemAdapter adapter;
    private RecyclerView alphaIndexList;
    private DrawerLayout drawerLayout;


    private MenuCheckedChangeListener onCheckedChangeListener;

    private GoogleApiClient googleApiClient;
    private Handler handler = new Handler();
    private boolean callSettingsLoaded;
    private SettingsObserver contactsObserver;
    private long lastActionTime = 0;

    private boolean pendingRefresh;
    private List<BroadcastReceiver> registerReceivers = new ArrayList<>();
    private int currentPosition = 0;
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

    private Runnable delayedRunnable;

    class SettingsObserver extends ContentObserver {
        SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // Each change arrives with a URI and only three URI forms are handled here; any
                // other URI is ignored. Whatever the branch, the finally block clears
                // pendingIntent after every change, so a stored intent is used at most once.
                if (uri.toString().equalsIgnoreCase("observer:callsettingsCompleted")) {
                    // When call settings finish, this flag is set and the progress dialog is
                    // closed. The deep link is then taken from pendingIntent if one was stored,
                    // otherwise from the launch intent.
                    callSettingsLoaded = true;
                    AppUtils.dismissProgressDialog();
                    Intent intentToUse = pendingIntent != null? pendingIntent : getIntent();
                    handleDeepLink(intentToUse);
                    // After the completion event, contactsObserver is removed from BwksManager, so
                    // this branch does not repeat for later events.
                    BwksManager.getInstance().unregisterObserver(contactsObserver);

                    // This NavLink is only a probe for indexOf, and the lookup depends on how
                    // NavLink equality is defined. A result of -1 means the VoIP item is absent
                    // and nothing is changed.
                    NavLink outgoingCallItem = new NavLink(getResources().getInteger(R.integer.menu_use_voip), 0, 0);
                    int itemPosition = menuItems.indexOf(outgoingCallItem);
                    if (itemPosition != -1) {
                        NavLink link = menuItems.get(itemPosition);
                        // VoIP counts as on only when the calling module has VoIP enabled and the
                        // outgoing call option equals 3. The presence list is refreshed only when
                        // this value differs from the item's current checked state.
                        boolean hasVoip = CallingModuleManager.getInstance().isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;
                        if (link.isChecked() != hasVoip) {
                            link.setChecked(hasVoip);
                            postUpdatePresence();
                        }
                    }

                } else if (uri.toString().equalsIgnoreCase("content://com.android.contacts")) {
                    ContactLookup.getInstance().refresh();
                } else if (uri.toString().equals(getString(R.string.vcardupdate))
                        || uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                    // The adapter is created later, so vCard and room list updates that arrive
                    // before it exists are dropped.
                    if (adapter != null) {
                        updateRoomButtons();
                        postUpdatePresence();
                    }
                }
            } catch (Exception exception) {
                Logger.error(TAG, exception.getMessage(), exception);
            } finally {
                pendingIntent = null;
            }
        }
    }

    public void showConferenceParticipants(Bundle bundle,FragmentManager fragmentManager){
        Logger.e(TAG, "Launching Conference Participant Fragment");
        ConferenceParticipantsFragment composeFragment = new ConferenceParticipantsFragment();
        composeFragment.setArguments(bundle);
        FragmentTransaction transaction;
        // With a null manager, the activity's own manager is used. Committing with state loss lets
        // the transaction run even after the activity state has been saved.
        if(fragmentManager == null)
            transaction= getSupportFragmentManager().beginTransaction();
        else
            transaction= fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,
                R.anim.slide_in_left,R.anim.slide_out_right);
        transaction.replace(R.id.content_frame,composeFragment,ConferenceParticipantsFragment.TAG);
        transaction.addToBackStack(ConferenceParticipantsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void refreshRecentCalls(boolean try_refresh){
        Fragment fragment;
        // The fragment to inspect depends on the layout. On the recent calls landing page it is in
        // menu_frame. On a tablet it is looked up by tag in the common dialog's manager. Otherwise
        // it is in content_frame. Call logs are requested only when that fragment is a
        // CallHistoryFragment.
        if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS)
            fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        else if (getResources().getBoolean(R.bool.isTablet)) {
            FragmentManager fragmentManager = getCommonDialogFragmentManager();
            fragment = fragmentManager != null ? fragmentManager.findFragmentByTag(CallHistoryFragment.TAG) : null;
        } else {
            fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }

        if(fragment instanceof org.belrito.iris.fragments.CallHistoryFragment){
            CallHistoryManager.getInstance().requestCallLogs(try_refresh);
        }
    }

    public boolean isNoDialogShowing() {
        CommonDialogFragment dialogFragment = (CommonDialogFragment)
                getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        // This returns true when there is no dialog fragment, when it has no dialog, or when its
        // dialog is hidden.
        return dialogFragment == null || dialogFragment.getDialog() == null
                || !dialogFragment.getDialog().isShowing();
    }


    /**
     * Registers a local broadcast receiver and tracks it for later unregistration.
     *
     * @param receiver The receiver to be registered.
     * @param filter The filter to determine for which messages the receiver has to be called.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver,
                                       IntentFilter filter) {
        Logger.d(TAG, "Added " + receiver.getClass().getName());
        // Unregistering first means that registering the same receiver twice leaves only one
        // registration and one tracked entry.
        unregisterLocalReceiver(receiver); // Eventually unregister first.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        registerReceivers.add(receiver);
    }

    /**
     * Unregisters a receiver which has been registered previously with
     * {@link #registerLocalReceiver(BroadcastReceiver, IntentFilter)}.
     *
     * @param receiver The receiver to be unregistered.
     */
    private void unregisterLocalReceiver(BroadcastReceiver receiver) {
        if (registerReceivers.contains(receiver)) {
            try {
                Logger.d(TAG, "Removed " + receiver.getClass().getName());
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (Exception exception) {
                Logger.error(TAG, "Error while unregister local receiver", exception);
            }
            // The receiver is dropped from tracking even if unregistering threw, so a second call
            // does nothing.
            registerReceivers.remove(receiver);
        }
    }

    /**
     * Registers a receiver, which is tracked for easier unregistration.
     *
     * @param receiver The receiver to be registered.
     * @param filter The filter to determine for which messages the receiver have to be called.
     */
    private void registerReceiverTracked(BroadcastReceiver receiver, IntentFilter filter) {
        Logger.d(TAG, "Added " + receiver.getClass().getName());
        unregisterReceiverTracked(receiver); // Eventually unregister first.
        registerReceiver(receiver, filter);
        registerReceivers.add(receiver);
    }

    /**
     * Unregisters a receiver which has been registered with {@link #registerReceiverTracked}.
     *
     * @param receiver The receiver to be unregistered.
     */
    private void unregisterReceiverTracked(BroadcastReceiver receiver) {
        if (registerReceivers.contains(receiver)) {
            try {
                Logger.d(TAG, "Removed " + receiver.getClass().getName());
                unregisterReceiver(receiver);
            } catch (Exception exception) {
                Logger.error(TAG, "Error while unregister receiver", exception);
            }
            registerReceivers.remove(receiver);
        }
    }

    @Override
    public void onItemClick(int position) {
        View view = alphaIndexList.getChildAt(position);
        // Position 0 and position -1 are ignored, as are disabled items.
        if (position == 0) {
            return;
        } else if (position != -1) {
            NavLink buttonView = menuItems.get(position);
            NavLink navLink = menuItems.get(position);
            if (!navLink.isEnabled()) {
                return;
            }
            if (navLink.getId() == getResources().getInteger(R.integer.menu_use_voip)) {
                // For the VoIP item, the click toggles the switch through the listener when one
                // exists. Without a listener, a click on a row that has a switch view is consumed,
                // and the drawer stays open.
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.applySwitchState(buttonView, !buttonView.isChecked());
                    return;
                }
                View slideSwitch = view.findViewById(R.id.slideswitch);

                if (slideSwitch != null) {
                    Rect rectSwitch = new Rect();
                    slideSwitch.getHitRect(rectSwitch);
                    return;
                }
            }else if (navLink.getId() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
                return;
            }
            drawerLayout.closeDrawers();

            if(position<0)return;
            int itemId = menuItems.get(position).getId();

            // On a tablet, special notification items open in the common dialog, which receives
            // the item id and its list position. Every other item opens as a feature.
            if (getResources().getBoolean(R.bool.isTablet) && isSpecialNotificationCode(itemId)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", itemId);
                bundle.putInt("position", position);
                showCommonDialog(bundle);

            } else {
               openFeature(position, itemId, null, null);
            }

        }
    }

    public void setCurrentPosition(int currentPosition){
        this.currentPosition = currentPosition;
    }

    public int getCurrentPosition(){
        return currentPosition;
    }

    public void postRefreshRecentCalls() {
        runOnUiThread(() -> refreshRecentCallsList());
    }

    private void refreshRecentCallsList() {
        if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {

           org.belrito.iris.fragments.CallHistoryFragment callHistoryFragment = (org.belrito.iris.fragments.CallHistoryFragment)
                    getSupportFragmentManager().findFragmentByTag(CallHistoryFragment.TAG);
            if (callHistoryFragment != null) {
                callHistoryFragment.clearCallLogs();
                callHistoryFragment.loadCallLogs();
            }
        }
    }
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    private void postUpdatePresence() {
        runOnUiThread(() -> updatePresenceList());
    }

    private void updatePresenceList() {
        if (adapter != null) {
            Logger.e(TAG, "Updating the presence");
            // Clearing the recycled view pool makes every row bind into a fresh view instead of
            // reusing old holders.
            alphaIndexList.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();

        }
    }

    private void handleGuestIntent() {
        if (groupChatIntent != null) {
            // An invite accept or reject is handled on its own, and the intent is consumed. This
            // early return also skips processPendingInvites.
            if (groupChatIntent.hasExtra("mucAcceptGcJoinInviteNotification")
                    || groupChatIntent.hasExtra("mucRejectGcJoinInviteNotification")) {
                MucInfoHelper.getInstance().handleInviteIntent(this, groupChatIntent);
                groupChatIntent = null;
                return;
            }

            processGuestIntent();
        }
        MucInfoHelper.getInstance().processPendingInvites();
    }


    private void refreshPhoneNumberFragment(FragmentManager fragmentManager) {
        PhoneNumberFragment fragment = (PhoneNumberFragment) fragmentManager.
                findFragmentByTag("PhoneNumberFragment");
        if (fragment != null && fragment.getView() != null) {
            fragment.refreshView(fragment.getView());
        }
    }

    public void setGuestIntent(Intent intent) {
        Logger.d(TAG, "setGuestIntent " + intent);
        groupChatIntent = intent;
    }

    /**
     * Saves the fragments above the root of the back stack and pops back to the root.
     */
    private void popBackStackToRoot() {
        // Nothing happens unless back stack restoring is enabled and the entry at findingIndex
        // holds a top-level fragment. On a tablet, the first entry of the activity stack is kept,
        // the rest are saved and popped, and the common dialog is shown. On a phone, the stack
        // lives in the visible common dialog's child manager. That stack is saved and popped
        // completely, the dialog is dismissed, and the saved fragments are rebuilt on the
        // activity's manager.
        if (AppUtils.shouldRestoreBackStack()) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                final int findingIndex = 1;
                if (!canSaveBackStack(findingIndex, getSupportFragmentManager())) return;
                saveBackStackFragments(findingIndex, getSupportFragmentManager());
                while (getSupportFragmentManager().getBackStackEntryCount() > findingIndex) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
                showCommonDialog((Bundle) null);
            } else {
                final int findingIndex = 0;
                CommonDialogFragment commonDialogFragment = (CommonDialogFragment)
                        getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
                if (commonDialogFragment == null || commonDialogFragment.getDialog() == null
                        || !commonDialogFragment.getDialog().isShowing()) {
                    // A phone with no visible common dialog has no stack to save.
                    return;
                }
                FragmentManager fragmentManager = commonDialogFragment.getChildFragmentManager();
                if (!canSaveBackStack(findingIndex, fragmentManager)) return;
                saveBackStackFragments(findingIndex, fragmentManager);
                while (fragmentManager.getBackStackEntryCount() > findingIndex) {
                    fragmentManager.popBackStackImmediate();
                }
                commonDialogFragment.getDialog().dismiss();
                restoreBackStackFragments(getSupportFragmentManager());
            }
        }
    }

    private boolean canSaveBackStack(int findingIndex, FragmentManager fragmentManager) {
        // A stack whose entry count is at or below findingIndex cannot be saved. With findingIndex
        // 1, for example, at least two entries are needed.
        if (fragmentManager.getBackStackEntryCount() > findingIndex) {
            FragmentManager.BackStackEntry backStackEntry
                    = fragmentManager.getBackStackEntryAt(findingIndex);
            Fragment fragment
                    = fragmentManager.findFragmentByTag(backStackEntry.getName());
            if (!isTopLevelFragment(fragment)) return false;
        } else return false;
        return true;
    }

    private void saveBackStackFragments(int findingIndex, FragmentManager fragmentManager) {
        // Only the most recent save is kept. The LinkedHashMap preserves back-stack order, so
        // restoring re-adds the fragments in the order they were stacked.
        savedFragmentStates.clear();
        for (int i = findingIndex; i < fragmentManager.getBackStackEntryCount(); i++) {
            String tag = fragmentManager.getBackStackEntryAt(i).getName();
            // Fragments are found by the back-stack entry name, so a fragment is saved only when
            // its tag equals that name. Entries whose lookup fails are skipped.
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                savedFragmentStates.put(fragment, fragmentManager.saveFragmentInstanceState(fragment));
            }
        }
    }

    public void restoreBackStackFragments(FragmentManager fragmentManager) {
        if (savedFragmentStates.size() > 0) {
            for (Map.Entry<Fragment, Fragment.SavedState> stateEntry : savedFragmentStates.entrySet()) {
                try {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Each fragment is rebuilt as a new instance of the same class, with the same
                    // arguments and its saved state. It is tagged and stacked under its simple
                    // class name, which keeps the tag and entry name equal for a later save.
                    Fragment fragment = Fragment.instantiate(this,
                            stateEntry.getKey().getClass().getName(),
                            stateEntry.getKey().getArguments());
                    fragment.setInitialSavedState(stateEntry.getValue());
                    transaction.replace(R.id.content_frame, fragment,
                            fragment.getClass().getSimpleName());
                    transaction.addToBackStack(fragment.getClass().getSimpleName());
                    transaction.commitAllowingStateLoss();
                } catch (Fragment.InstantiationException e) {
                    Logger.d(TAG, "InstantiationException");
                }
            }
        }
    }

    private boolean isTopLevelFragment(Fragment fragment) {
        if (fragment instanceof FavoritesFragment || fragment instanceof GroupsFragment
                || fragment instanceof DirectoryFragment || fragment instanceof DialPadFragment
                || fragment instanceof CallForwardFragment
                || fragment instanceof PersonalAssistantFragment
                || fragment instanceof DetailFragment
                || fragment instanceof WebCallSettingsFragment
                || fragment instanceof CallHistoryFragment) {
            return true;
        } else if (fragment instanceof VisualVoiceMailFragment) {
            // The voicemail fragment is top-level only while visual voicemail is enabled.
            return CallingModuleManager.getInstance().isVisualVoicemailEnabled();
        } else {
            ConfigDetailsBean configDetailsBean = getConfigDetails();
            if (configDetailsBean != null) {
                LinkBean linkBean = configDetailsBean.getLinkBean();
                // A support links fragment is top-level only when the config has a link whose type
                // is not "direct". Without config details, no other fragment is top-level.
                return fragment instanceof SupportLinksFragment && linkBean != null && !linkBean.getType().equals("direct");
            } else {
                return false;
            }
        }
    }


    private void refreshMenuIcons() {
        if (menuItems != null) {
            for (NavLink navLink : menuItems) {
                // Voicemail and support links are enabled only while the network is connected.
                if (navLink.getId() == getResources().getInteger(R.integer.menu_voicemail)
                        || navLink.getId() == getResources().getInteger(R.integer.menu_support_link_id)
                        || navLink.getId() == getResources().getInteger(R.integer.menu_support_link_id)) {
                    boolean connected = NetworkState.getInstance().isConnected(this);
                    navLink.setEnabled(connected);
                }
            }
        }
    }

    /*************************************************************************************
     * Launch Appearance Fragment
     **************************************************************************************/
    public void showAppearanceFragment(FragmentManager fragmentManager){
        Logger.e(TAG, "Launching Appearance Fragment");
        AppearanceFragment appearanceFragment= new AppearanceFragment();
        getNavigator().showFragment(appearanceFragment, AppearanceFragment.TAG);
    }

    /**
     * Applies the appearance, using this activity in the default mode and the
     * application context otherwise.
     */
    private void applyAppearanceMode() {
        Context context;
        int mode = PreferenceUtil.getGlobalInt("key_appearance_mode", 0);
        // In mode 0 the appearance is applied to this activity. Any other mode applies it to the
        // application context.
        if(mode == 0)
            context = this;
        else context = AppUtils.getAppContext();
        AppUtils.applyAppearance(context, AppUtils.getAppearance(context));
    }

    public boolean isMenuEnabled() {
        // A pending refresh keeps the menu enabled even on the messaging landing page. Without
        // one, the menu is disabled only on that page.
        if(pendingRefresh)
            return true;
        return getLandingPageType() != DeploymentModel.TargetType.MESSAGING;
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
        if (pendingRefresh) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (fragment != null && fragment instanceof MessagesFragment) {
                ((MessagesFragment) fragment).onPendingRefresh();
            }
        }
    }


    public class HomeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "Received message during network state change");
            NetworkState.getInstance();
            NetworkInfo networkInfo = NetworkState.getNetworkInfo(context);

            boolean connected;
            if (networkInfo != null && networkInfo.isConnected()) {
                // check for network type
                String wifi = NetworkState.getInstance().isWifi(context) ? "Wifi" : "Mobile";
                Logger.d(TAG, "Connected to the network, Connected to " + wifi + " Network");
                connected = true;

                // A fast login is attempted only when the stored LOGIN_STATUS is 101. The
                // credentials are read on the IO scheduler, and a failure signs the user out.
                if(PreferenceUtil.getInt("LOGIN_STATUS", -1) == 101){
                appController.getCredentials()
                        .flatMap(credentials -> startFastLogin(credentials))
                        .subscribeOn(appController.ioScheduler())
                        .subscribe(
                        success -> onFastLoginStarted(success),
                        throwable -> onFastLoginFailed(throwable));
                }

                // The empty state layout is hidden while connected and shown while offline.
                emptyStateLayout.setVisibility(View.GONE);

                ErrorLogManager.getInstance().onNetworkConnected();
                FileUploadManager.onNetworkConnected();
            } else {
                connected = false;
                emptyStateLayout.setVisibility(View.VISIBLE);
            }
            // The refresh is posted to the handler, so it runs on the handler's looper after
            // onReceive returns.
            handler.post(() -> refreshAfterNetworkChange(connected));
        }

        private d.a.s<Boolean> startFastLogin(LoginCredentials credentials) throws Exception {
            doFastLogin(credentials);
            return n.just(Boolean.valueOf(true));
        }

        private static void onFastLoginStarted(Boolean success) throws Exception {
            Logger.d(TAG, "Trying to do fastlogin.");
        }

        private void onFastLoginFailed(Throwable throwable) throws Exception {
            Logger.e(TAG, "Either username or password is empty,so launching the LoginActivity");
            signOut(false);
        }

        private void refreshAfterNetworkChange(boolean connected) {
            refreshFragments(getSupportFragmentManager(), connected);
            refreshMenuIcons();
            postUpdatePresence();
        }
    }





    @Override
    public void onEvent() {

    }



    public void scheduleDelayedRunnable() {
        // The runnable runs once, 20000 ms (20 s) after this call.
        handler.postDelayed(delayedRunnable, 20000);
    }

    private static void ignoreResult(Object obj) throws Exception {
        // do nothing
    }

    public class MenuCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        public void onSwitchOn(View view) {
            // The view's tag holds the item's index in menuItems. It must be an Integer, or the
            // unboxing cast fails.
            int tag = (Integer) view.getTag(R.id.preference_slideswitch);
            NavLink clickedNavItem = menuItems.get(tag);
            applySwitchState(clickedNavItem,true);
        }

        public void onSwitchOff(View view) {
            int tag = (Integer) view.getTag(R.id.preference_slideswitch);
            NavLink clickedNavItem = menuItems.get(tag);
            applySwitchState(clickedNavItem,false);
        }

        private void applySwitchState(final NavLink clickedNavItem, final boolean isOn) {
            // The progress dialog opened here is closed by onOptionApplied once the option has
            // been updated off the main thread.
            AppUtils.showProgressDialog(HomeScreenActivity.this,"");
            d.a.w.a((z<Object>) emitter -> {
                updateOutgoingCallOption(isOn,clickedNavItem,emitter);
            }).
                    b(appController.backgroundScheduler()).
                    a(d.a.a.b.a_2.a()).a((d.a.d.g<Object>) o -> onOptionApplied(o));
        }

        private static void updateOutgoingCallOption(boolean isOn, NavLink clickedNavItem, d.a.x<Object> emitter) throws Exception {
            int newOutgoingCallOption;
            if (isOn) {
                // Switching on remembers the current option before setting it to 3. Switching off
                // restores the remembered option, or BwksManager's default when none was stored.
                PreferenceUtil.putInt(KEY_LAST_OUTGOING_CALL_OPTION,
                        CallSettings.getInstance().getOutgoingCallOption());
                newOutgoingCallOption = 3;
            } else {
                newOutgoingCallOption = PreferenceUtil.getInt(KEY_LAST_OUTGOING_CALL_OPTION,
                        BwksManager.getInstance().getDefaultOutgoingCallOption());
            }

            AppUtils.setOutgoingCallOption(newOutgoingCallOption);

            // The new option is stored first, then the calling module updates its call settings,
            // and then request 207 is sent.
            CallingModuleManager.getInstance().updateCallSettings();

            BwksManager.Request serverObject
                    = BwksManager.getInstance().createRequest(207);
            BwksManager.getInstance().sendRequest(serverObject);
            if (!isOn) {
                // Option 3 is cleared only when switching off.
                BwksManager.getInstance().clearCallOption(3);
            }

            // The checked state is read back from the resulting settings instead of copying isOn.
            // The item therefore shows VoIP only if it really took effect.
            boolean checked = CallingModuleManager.getInstance().isVoipEnabled()
                    && CallSettings.getInstance().getOutgoingCallOption()
                    == 3;
            Logger.d(TAG, "Outgoing Call Option :" + checked);
            clickedNavItem.setChecked(checked);
            emitter.a(true);
        }


        private void onOptionApplied(Object o) throws Exception {
            // Only the VoIP row is redrawn, and its position is found by id instead of the clicked
            // index.
            int itemPosition = adapter.getPositionById(getResources()
                    .getInteger(R.integer.menu_use_voip));
            adapter.notifyItemChanged(itemPosition);
            AppUtils.dismissProgressDialog();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                onSwitchOn(buttonView);
            } else {
                onSwitchOff(buttonView);

            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }
}
