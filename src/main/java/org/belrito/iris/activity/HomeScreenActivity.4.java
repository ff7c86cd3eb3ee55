package org.belrito.iris.activity;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.common.util.Capabilities;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.bt.btcloudvoice.R;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.belrito.iris.adapters.ItemAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ModalFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.ListFragment;
import org.belrito.iris.fragments.HistoryFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.ContactDetailFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.events.SessionState;
import org.belrito.iris.events.EventListener;
import org.belrito.iris.contacts.BwksManager;
import org.belrito.iris.contacts.ConfigManager;
import org.belrito.iris.contacts.DialManager;
import org.belrito.iris.contacts.GoogleApiManager;
import org.belrito.iris.contacts.NetworkState;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.repository.ScfModuleManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RuntimeSettingsLogger;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        ActivityListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ItemAdapter.ItemClickListener, EventListener {
    private static final String TAG = "HomeScreenActivity";

    private static final String AUTOMATIC_UPDATE_TAG = "AutomaticUpdateCheck";

    private static final String INTENT_EXTRA_KEY_FRAGMENT_ID = "fragmentId";
    private static final int INVALID_FRAGMENT_ID = -1;

    private Handler handler = new Handler();

    private boolean callEnded = false;

    private SessionState locationListener;

    private Toolbar toolbar;

    private Toolbar secondaryToolbar;

    private DrawerLayout drawerLayout;

    private PresenceManager.PresenceNotification presenceListener;

    private HomeBroadcastReceiver connectionReceiver = new HomeBroadcastReceiver();

    private boolean isRestarting = false;

    private Intent pendingIntent;

    private boolean isStopping;

    private boolean deferLaunch;

    private ItemAdapter menuAdapter;

    private String currentTitle = null;
    private SettingsObserver contactsObserver;
    private boolean pendingRefresh;

    private View rootView;

    private Dialog dialog;
    private Intent deferredIntent;
    private Intent missedCallIntent;
    private Runnable deferredTask;
    private Runnable delayedRunnable;

    private AppInitializer appController;

    private RelativeLayout emptyStateLayout;

    private TextView callRoomLabel;

    private TextView emptyMessageText;

    MenuItem searchMenuItem;

    private Intent groupChatIntent;

    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

    private BroadcastReceiver callReceiver;

    private BroadcastReceiver callReceiver2;

    private BroadcastReceiver presenceReceiver;

    private BroadcastReceiver backStackReceiver;

    private BroadcastReceiver dialogReceiver;

    public void configureSearchMenu(Menu searchMenuItem) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = searchMenuItem.findItem(R.id.action_search);
        AppUtils.tintDrawable(searchItem.getIcon(), R.color.PrimaryText);
        AppUtils.tintDrawableResource(R.drawable.action_top_nav_arrow, R.color.PrimaryText);
        MenuItemCompat.setContentDescription(searchItem, getString(R.string.ctd_searchButton));
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Logger.e(TAG, "Setting visibility of FAB button to invisible based on search option expansion");


                SearchView searchView = (SearchView) item.getActionView();
                searchView.setOnQueryTextListener(HomeScreenActivity.this);

                FragmentManager manager = getCommonDialogFragmentManager();
                if (manager == null) {
                    manager = getSplitViewChildFragmentManager();
                }

                // The search target is resolved from the common dialog manager, then the split
                // view child manager, then the activity manager.
                FragmentManager finalFragmentManager = manager == null ? getSupportFragmentManager() : manager;
                final Fragment mainFragment =
                        finalFragmentManager.findFragmentById(R.id.menu_frame);
                if (mainFragment instanceof MessagesFragment) {
                    ((MessagesFragment) mainFragment).setSearchActive(false);
                }

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Logger.e(TAG, "Setting visibility of FAB button to visible based on search option expansion");

                FragmentManager manager = getCommonDialogFragmentManager();
                if (manager == null) {
                    manager = getSplitViewChildFragmentManager();
                }
                if (manager == null) {
                    manager = getSupportFragmentManager();
                }
                final Fragment fragment = manager.findFragmentById(R.id.content_frame);
                if (fragment instanceof DirectoryFragment) {
                    updateTabletLayout(getResources().getBoolean(R.bool.isTablet));
                } else if (fragment instanceof MessagesFragment) {
                    ((MessagesFragment) fragment).setSearchActive(true);
                    // Collapsing is posted so it runs after the current collapse callback returns,
                    // rather than re-entering the toolbar's action view handling.
                    new Handler().post(this::collapsePrimaryToolbar);
                }

                final Fragment mainFragment = manager.findFragmentById(R.id.menu_frame);
                if (mainFragment instanceof MessagesFragment) {
                    ((MessagesFragment) mainFragment).setSearchActive(true);
                    // The cast on null selects the configureNavigation overload that takes a
                    // View.OnClickListener.
                    configureNavigation(false, (View.OnClickListener) null, INVALID_FRAGMENT_ID);
                    new Handler().post(this::collapseSecondaryToolbar);
                }

                return true;
            }

            private void collapsePrimaryToolbar() {
                toolbar.collapseActionView();
            }

            private void collapseSecondaryToolbar() {
                secondaryToolbar.collapseActionView();
                secondaryToolbar.findViewById(R.id.toolbar_cancel).setVisibility(View.GONE);
            }
        });

        SearchView searchView = (SearchView) searchMenuItem.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                FragmentManager manager = getCommonDialogFragmentManager();
                // Unlike the expand and collapse listeners, focus changes skip the split view
                // child manager.
                FragmentManager finalFragmentManager = manager == null ? getSupportFragmentManager() : manager;
                final Fragment fragment = finalFragmentManager.findFragmentById(R.id.content_frame);
                if (fragment != null) {
                    if (fragment instanceof DirectoryFragment) {
                        ((DirectoryFragment) fragment).updateEmptyViews(hasFocus);
                    }
                }
            }
        });
        if (searchManager != null && getComponentName() != null) {
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));
        }

        // The search field is always shown expanded instead of as an icon.
        searchView.setIconifiedByDefault(false);

        // This reference is refreshed again in onPrepareOptionsMenu. onBackPressed uses it to
        // collapse an open search before any other back handling.
        this.searchMenuItem = searchMenuItem.findItem(R.id.action_search);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.searchMenuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are refused while isRestarting is set.
        if (isRestarting) {
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Back handling order: an open split view is dismissed first (collapsed first on phone
        // layout), then the drawer, then an expanded search, then fragment-specific handling, and
        // finally the default back behaviour.
        SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        if (fragment != null && fragment.isAdded()) {
            if (!AppUtils.isTabletLayout()) {
                fragment.collapse();
            }
            fragment.dismiss();

            return;
        }


        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            Logger.e(TAG, "Closing the Navigation Drawer");
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            Logger.e(TAG, "Closing the Expanded SearchView");
            searchMenuItem.collapseActionView();
            return;
        }

        final Fragment mainFragment =
                getSupportFragmentManager().findFragmentById(R.id.menu_frame);



        if (isContentFragmentGone()) {

            if (mainFragment instanceof MessagesFragment || mainFragment instanceof PrimaryWebFragment
                    || mainFragment instanceof CallHistoryFragment || mainFragment instanceof DialPadFragment) {
                // Back from one of the top-level screens moves the app to the background
                if (mainFragment instanceof PrimaryWebFragment && ((PrimaryWebFragment) mainFragment).canGoBack()) {
                    Logger.d(TAG, "handel landing web page back navigation");
                    return;
                }
                Logger.e(TAG, " Move the task containing this activity to the back of the activity stack");
                moveTaskToBack(true);
                return;
            }
        } else {

            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);

            if (f != null) {

                if (f instanceof ModalFragment) {
                    // Need to close full screen search view
                    if (mainFragment instanceof MessagesFragment) {
                        ((MessagesFragment) mainFragment).dismissSearch(true);
                    }
                } else if (f instanceof ContactDetailFragment || f instanceof ListFragment) {

                    if (mainFragment instanceof CallHistoryFragment) {

                        CallHistoryFragment callHistoryFragment = (CallHistoryFragment) mainFragment;
                        callHistoryFragment.clearSelection();
                        callHistoryFragment.clearSelectedPosition(
                                true);
                    }
                } else if (f instanceof HistoryFragment) {
                    ((HistoryFragment) f).closeHistory();
                    return;
                } else if (f instanceof ConferenceParticipantsFragment) {
                    ((ConferenceParticipantsFragment) f).closeFragment();
                    return;
                }
            }
        }
        // Pending transactions are flushed first so the back stack the default handler sees is
        // current. Any exception from the default handler, such as a state-loss error, is
        // swallowed.
        try {
            getSupportFragmentManager().executePendingTransactions();
            super.onBackPressed();
        } catch (Exception ignored) {

        }
    }

    private static void logRuntimeSettings() {
        RuntimeSettingsLogger.log(XsiSessionManager.getInstance().getAppName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppUtils.isPresenceSupported()) {
            ScfModuleManager.getInstance().addPresenceListener(presenceListener);
            subscribePresence();
        }

        // An activity started for a voice call is marked as having ended its call when it resumes.
        if ("action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
            callEnded = true;
            Logger.d(AUTOMATIC_UPDATE_TAG, "From - onResume()");
        }

        // deferLaunch is set only in onPause, so this branch runs on every resume that follows a
        // pause, not on the first resume after creation.
        if (deferLaunch) {
            deferLaunch = false;
            // If the top fragment is gone, the navigation drawer needs to be enabled
            if (isContentFragmentGone()) {
                // Enable the drawer
                setNavigationVisible(true, null, INVALID_FRAGMENT_ID);
            }

            CallingModuleManager.getInstance().reinitializeCalls();

            if (CallingModuleManager.isManagerInitialized()) {
                CallingModuleManager.getInstance().getCallUiHelper(this).resume();
                CallingModuleManager.getInstance().resumeCallUi();
            }

            // Reload config each time the app comes to the foreground
            ConfigManager.getInstance().reloadConfig();

            Fragment historyFragment =
                    getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
            // The tablet layout is reset only when history is visible and no call is in progress,
            // so an active call keeps its layout.
            if (historyFragment != null && historyFragment.isVisible()) {
                if (!CallingModuleManager.getInstance().isCallInProgress()) {
                    // Update the tablet layout if there is no call
                    updateTabletLayout(false);
                }
            }

            if (getCallHelper().isReady()) {
                // Reset landing page if required
                resetToLandingPage();
            }
            if (AppUtils.shouldCancelHttp()) {
                cancelHttpRequests();
            }

            if (missedCallIntent != null) {
                Logger.d(TAG, "Process mMissedCallIntent");
                CallingModuleManager.getInstance().getCallUiHelper(this).handleIntent(missedCallIntent);
                missedCallIntent = null;
            }

            scheduleTimeout();

            if (appController != null) {
                appController.onActivityResumed(this);
            }

        } else {
            // When deferLaunch is false (first resume after create, before any pause), the heavy
            // resume work is posted instead of run inline, so it executes after onResume returns
            // and only if the activity is not finishing by then.
            handler.post(this::runDeferredResume);
        }

        //To Show a View if Internet is not available
        if (null != emptyStateLayout) {
            if (NetworkState.getInstance().isConnected(this)) {
                emptyStateLayout.setVisibility(View.GONE);
            } else {
                emptyStateLayout.setVisibility(View.VISIBLE);
            }
        }

        if (AppUtils.isGeoLocationSupported()) {
            boolean disableGeoLocation = getResources().getBoolean(R.bool.disableGeoLocation);
            boolean isAutomaticLocationEnabled = GoogleApiManager.getInstance()
                    .getMode() == GoogleApiManager.LocationMode.AUTOMATIC_LOCATION;
            PreferenceUtil.setBooleanValue("disableGeoLocation", disableGeoLocation);
            // A resource flag that disables geolocation forces automatic location mode back to
            // manual. The flag is also stored in preferences on every resume.
            if (disableGeoLocation && isAutomaticLocationEnabled) {
                GoogleApiManager.getInstance().setMode(GoogleApiManager.LocationMode.MANUAL_LOCATION);
            }
        }
    }

    private void runDeferredResume() {
        // The posted task can run after finish() was called, so it does nothing in that case.
        if (isFinishing()) {
            return;
        }

        if (CallingModuleManager.isManagerInitialized()) {
            if (CallingModuleManager.getInstance().isVoipEnabled()) {
                CallSettings.getInstance().getOutgoingCallOption();
            }
            CallingModuleManager.getInstance().getCallUiHelper(this).resume();
            CallingModuleManager.getInstance().resumeCallUi();
        }
        CallingModuleManager.getInstance().startCallUiThread(this);
        scheduleUiReady();
    }

    private void scheduleUiReady() {
        // Posting to the root view delays the call pull and widget update until after the view has
        // been laid out.
        rootView.post(this::onUiLoaded);
    }

    private void onUiLoaded() {
        Logger.d(TAG, "After UI get loaded");
        if (AppUtils.shouldCancelHttp()) {
            cancelHttpRequests();
        }
        requestCallPull(true);

        //Update Xsi Widget
        updateXsiWidget(this);
    }

    @Override
    protected void onPause() {

        if (AppUtils.isPresenceSupported()) {
            ScfModuleManager.getInstance().removePresenceListener(presenceListener);
        }

        if (CallingModuleManager.isManagerInitialized()) {
            CallingModuleManager.getInstance().getCallUiHelper(this).pause();
        }

        super.onPause();
        DialManager.getInstance().dismissDialog();

        // Marks the next onResume as a resume after pause (see onResume).
        deferLaunch = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        handler.post(this::runPostResumeTasks);
    }

    private void runPostResumeTasks() {
        if (isFinishing()) {
            return;
        }

        if (CallingModuleManager.isManagerInitialized()) {
            CallingModuleManager.getInstance().getCallUiHelper(this).postResume();
        }
        Call911Manager.checkEmergencyCalling(this);
        checkTokenExpiry();

        // The deferred launch intent is replayed only once the activity has not been paused since
        // its last resume. A clone is routed so that routing cannot alter the stored intent, and
        // the stored intent is kept for later replays.
        if (deferredIntent != null && !deferLaunch) {
            // Intent.clone returns Object, hence the cast.
            Intent intent = (Intent) deferredIntent.clone();
            routeLaunchIntent(intent);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiverTracked(connectionReceiver);
        } catch (Exception e) {
            Logger.logException(TAG, e.getMessage(), e);
        }

        AppUtils.onStopped();
        // The time the app went to the background is stored in milliseconds since the epoch.
        PreferenceUtil.getInstance().setUserLong("BACKGROUND_START_TIME", System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "HomeScreenActivity onDestroy Started");


        try {
            // Handler.hasCallbacks exists only from API 29. Older versions remove the callbacks
            // directly, which does nothing if none are queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (handler.hasCallbacks(delayedRunnable)) {
                    handler.removeCallbacks(delayedRunnable);
                }
            } else {
                handler.removeCallbacks(delayedRunnable);
            }

        } catch (Exception ignored) {

        }


        if (CallingModuleManager.isManagerInitialized()) {
            CallingModuleManager.getInstance().release(isStopping);
        }

        super.onDestroy();
        removeDeferredTask(deferredTask);

        Logger.d(TAG, "HomeScreenActivity onDestroy Completed");

        try {
            if (null != contactsObserver) {
                // The content resolver observer is unregistered only when contacts permission is
                // held. The BWKS observer is always unregistered.
                if (Capabilities.hasContactsPermission()) {
                    getContentResolver().unregisterContentObserver(contactsObserver);
                }

                BwksManager.getInstance().unregisterObserver(contactsObserver);
            }
        } catch (Exception e) {
            Logger.logException(TAG, "Error while unregister observer", e);
        }

        unregisterLocalReceiver(callReceiver2);
        unregisterLocalReceiver(callReceiver);
        unregisterLocalReceiver(dialogReceiver);
        unregisterLocalReceiver(presenceReceiver);
        unregisterReceiverTracked(backStackReceiver);
        // The connection receiver was already unregistered in onStop. Unlike onStop, this call is
        // not wrapped in a try.
        unregisterReceiverTracked(connectionReceiver);

        if (clipChangedListener != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(clipChangedListener);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        UCConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();
        boolean isWxcEnabled = ucConfiguration.isWxcEnabled();
        // The meeting invite menu is shown only on the "more" shortcut when WXC is enabled. The
        // guest join link item is shown only when a link is configured.
        if (isWxcEnabled && v.getId() == R.id.shortcut_more_layout) {
            menuInflater.inflate(R.menu.send_meeting_invite_menu, menu);
            if (!TextUtils.isEmpty(ucConfiguration.getGuestJoinLink())) {
                menu.findItem(R.id.copyGuestJoinLink).setVisible(true);
            } else {
                menu.findItem(R.id.copyGuestJoinLink).setVisible(false);
            }
        }
        if (v.getId() == R.id.callRoomId || v instanceof WebView
                || v.getId() == R.id.slider) {
            menuInflater.inflate(R.menu.dialing_service_menu, menu);
        }
        String callingNumber = null;
        if (v.getId() == R.id.slider) {
            callingNumber = (String) v.getTag(R.id.data);
        }
        // Set up listener on each menu item
        for (int i = 0, N = menu.size(); i < N; i++) {
            menu.getItem(i).setOnMenuItemClickListener(this);
            // Only the slider carries a calling number, so only its items get an intent holding
            // it.
            if (!TextUtils.isEmpty(callingNumber)) {
                Intent intent = new Intent();
                intent.putExtra("callingNumber", callingNumber);
                menu.getItem(i).setIntent(intent);
            }
        }
    }


    public void setSearchExpanded(boolean expanded) {
        FragmentManager manager = getSplitViewChildFragmentManager();
        FragmentManager finalFragmentManager = manager == null ? getSupportFragmentManager() : manager;
        Fragment fragment = finalFragmentManager.findFragmentById(R.id.menu_frame);
        if (fragment instanceof MessagesFragment) {
            ((MessagesFragment) fragment).setSearchActive(expanded);
        }
    }

    public void showMessages() {
        showMessagesFragment(null, null);
    }

    public void showMessagesFragment(Bundle bundle, FragmentManager manager) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING) {
            popBackStackToTag(MessagesFragment.TAG);
        }

        // On tablets a non-messaging landing page opens messages inside the split view, unless the
        // caller already chose a fragment id. The id written here is carried by the bundle into
        // showSplitView, and the method returns without touching the main fragment manager.
        if (getLandingPageType() != DeploymentModel.TargetType.MESSAGING
                && getResources().getBoolean(R.bool.isTablet)
                && bundle.getInt(INTENT_EXTRA_KEY_FRAGMENT_ID, INVALID_FRAGMENT_ID) == INVALID_FRAGMENT_ID) {
            bundle.putInt(INTENT_EXTRA_KEY_FRAGMENT_ID, 2008);
            showSplitView(bundle);
            return;
        }

        if (manager == null) {
            manager = getSupportFragmentManager();
        }

        // Begin the transaction
        FragmentTransaction transaction = manager.beginTransaction();

        int containerId = 0;
        // Without an explicit fragment id on a non-messaging landing page, messages slide into the
        // content frame. Otherwise they replace the menu frame with no animation after the menu
        // fragment state is reset.
        if (getLandingPageType() != DeploymentModel.TargetType.MESSAGING
                && bundle.getInt(INTENT_EXTRA_KEY_FRAGMENT_ID, INVALID_FRAGMENT_ID) == INVALID_FRAGMENT_ID) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            containerId = R.id.content_frame;
        } else {
            resetMenuFragmentState();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            containerId = R.id.menu_frame;
        }
        currentTitle = "Conversation Summary";


        // A new MessagesFragment is added to the back stack under its tag. A fragment found again
        // is reused, and its existing arguments are replaced with the new bundle. If it has no
        // arguments bundle, the new values are dropped.
        Fragment fragment = manager.findFragmentByTag(MessagesFragment.TAG);
        if (fragment == null) {
            Logger.d(TAG, "MessagesFragment not found");
            fragment = new MessagesFragment();
            fragment.setArguments(bundle);
            transaction.addToBackStack(MessagesFragment.TAG);
        } else {
            Logger.d(TAG, "MessagesFragment found");
            if (fragment.getArguments() != null) {
                fragment.getArguments().clear();
                fragment.getArguments().putAll(bundle);
            }
        }
        transaction.replace(containerId, fragment, MessagesFragment.TAG);
        Analytics.getInstance().trackScreen(currentTitle);
        // commitAllowingStateLoss lets this run after onSaveInstanceState without throwing; the
        // transaction may be lost if the state is restored.
        transaction.commitAllowingStateLoss();

        invalidateOptionsMenu();
    }

    // Shows the PrimaryWebFragment for the landing page link
    private void showPrimaryWebFragment(boolean syncCookies) {
        popBackStackToTag(PrimaryWebFragment.TAG);
        if (getResources().getBoolean(R.bool.isTablet)) {
            findViewById(R.id.content_frame).setVisibility(View.GONE);
            findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

        // While deferLaunch is true the activity is between pause and resume, and the back stack
        // is left alone there. Otherwise every entry is popped synchronously before the web
        // fragment is replaced in.
        if (!deferLaunch) {
            while (manager.getBackStackEntryCount() > 0) {
                manager.popBackStackImmediate();
            }
        }

        Fragment fragment = manager.findFragmentByTag(PrimaryWebFragment.TAG);

        if (fragment == null) {
            Logger.d(TAG, "PrimaryWebFragment not found");
            fragment = new PrimaryWebFragment();
            LinkBean.Link landingPageLink = null;
            // When the device config or deployment model is not loaded yet, the stored landing
            // page URL is used, falling back to about:blank.
            if (getDeviceConfig() != null && getDeviceConfig().getDeploymentModel() != null) {
                landingPageLink = getDeviceConfig().getDeploymentModel().getLandingPageLink();
            } else {
                Logger.d(TAG, "Config not loadded sending blank");
                landingPageLink = new LinkBean.Link();
                landingPageLink.setUrl(PreferenceUtil.getUserString("landing_page_url", "about:blank"));
            }

            PrimaryWebFragment webFragment = (PrimaryWebFragment) fragment;
            webFragment.setLandingPage(landingPageLink);
            // Both the landing page and the retain flag are set only on a newly created fragment.
            // A reused fragment keeps its earlier values, and syncCookies is ignored.
            webFragment.setRetainState(syncCookies);
            transaction.addToBackStack(PrimaryWebFragment.TAG);
        } else {
            Logger.d(TAG, "PrimaryWebFragment found");
        }
        transaction.replace(R.id.menu_frame, fragment, PrimaryWebFragment.TAG);
        transaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    private void popBackStackToTag(String tag) {
        // Same guard as showPrimaryWebFragment: the back stack is not popped while the activity is
        // paused.
        if (!deferLaunch) {
            final Fragment menuFragment =
                    getSupportFragmentManager().findFragmentById(R.id.menu_frame);

            // The stack is cleared only when the menu frame already shows the fragment with this
            // tag. A fragment with no tag never matches, and the comparison ignores case.
            if (menuFragment != null && !TextUtils.isEmpty(menuFragment.getTag()) && menuFragment.getTag().equalsIgnoreCase(tag)) {
                FragmentManager manager = getSupportFragmentManager();
                // popBackStackImmediate pops one entry per call, so the loop runs until the count
                // reaches zero. An empty stack skips the loop.
                while (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStackImmediate();
                }
            }
        }
    }

}
