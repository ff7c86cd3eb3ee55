package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.bt.btcloudvoice.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import org.belrito.iris.adapters.ItemAdapter;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.AppNotification;
import org.belrito.iris.fragments.GuestRequestsFragment;
import org.belrito.iris.fragments.MeetingFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.DetailFragment;
import org.belrito.iris.fragments.AnyWhereFragment;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallForwardRingFragment;
import org.belrito.iris.fragments.AutoConfigBwkFragment;
import org.belrito.iris.fragments.AnyWhereListFragment;
import org.belrito.iris.events.EventListener;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.managers.UpdateManager;
import org.belrito.iris.managers.PermissionHelper;
import org.belrito.iris.contacts.GoogleApiManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.AppUtils;

/**
 * Home screen that hosts fragments in R.id.content_frame and receives search, navigation-drawer,
 * Google API connection and app notification callbacks.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
    View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ItemAdapter.ItemClickListener, EventListener {

    private View rootView;

    private SlidingLayer slidingLayer;
    MenuItem searchMenuItem;
    private ItemAdapter menuAdapter;
    private String pendingUserId;
    private long lastActionTime = 0;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    private GoogleApiClient googleApiClient;
    private boolean pendingRefresh;
    private Intent groupChatIntent;
    private AccessibilityManager accessibilityManager;
    private RelativeLayout emptyStateLayout;
    private TextView emptyMessageText;
    private TextView joinRoomLabel;
    private TextView callRoomLabel;
    private DrawerLayout drawerLayout;

    private Dialog dialog;
    private BroadcastReceiver presenceReceiver;

    private boolean isRestarting = false;

    /**
     * Replaces content_frame with the dialing service screen and adds it to the back stack under
     * its tag; with a null manager the activity's support manager is used.
     */
    public void showDialingServiceFragment(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Dialing Service Screen");
        DialingServiceFragment fragment = new DialingServiceFragment();
        FragmentTransaction transaction;
        if(fragmentManager == null){
            fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        // commitAllowingStateLoss lets this run after state has been saved, at the cost of losing
        // the change if the activity is then restored.
        transaction
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, fragment, DialingServiceFragment.TAG)
                .addToBackStack(DialingServiceFragment.TAG).commitAllowingStateLoss();
    }

    public void showMeetingFragment(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Meeting Screen");
        MeetingFragment fragment = new MeetingFragment();
        FragmentTransaction transaction;
        if(fragmentManager == null){
            fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, fragment, MeetingFragment.TAG)
                .addToBackStack(MeetingFragment.TAG).commitAllowingStateLoss();
    }

    public void showCallFromFragment(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching CallFrom Screen");
        CallFromFragment fragment = new CallFromFragment();
        FragmentTransaction transaction;
        if(fragmentManager == null){
            fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, fragment, "CallFromFragment")
                .addToBackStack("CallFromFragment").commitAllowingStateLoss();
    }

    public void showAnyWhereFragment(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching AnyWhere Screen");
        AnyWhereFragment fragment = new AnyWhereFragment();
        FragmentTransaction transaction;
        if(fragmentManager == null){
            fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, fragment, AnyWhereFragment.TAG)
                .addToBackStack(AnyWhereFragment.TAG).commitAllowingStateLoss();
    }

    /**
     * Clears any pending group chat intent, then opens the guest requests screen: inside the split
     * view on tablets (fragmentId 2005), directly in content_frame on phones.
     */
    public void launchDefaultScreen() {
        groupChatIntent = null;
        Bundle bundle = new Bundle();
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2005);
            showFragmentInSplitView(bundle);
        } else {
            showGuestRequestsFragment(bundle, null);
        }
    }

    public void showGuestRequestsFragment(Bundle bundle, FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching AnyWhere Screen");
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        // The lookup uses the given manager, or the support manager when none was passed, so an
        // existing instance is found in the same manager the transaction commits to.
        GuestRequestsFragment guestRequestsFragment = (GuestRequestsFragment)
                fragmentManager.findFragmentByTag(GuestRequestsFragment.TAG);
        if (guestRequestsFragment == null) {
            guestRequestsFragment = new GuestRequestsFragment();
            guestRequestsFragment.setArguments(bundle);
            // Only a newly created fragment is put on the back stack; when an existing instance is
            // reused, the replace happens without adding another back stack entry.
            transaction.addToBackStack(GuestRequestsFragment.TAG);
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, guestRequestsFragment, GuestRequestsFragment.TAG)
                .commitAllowingStateLoss();
    }

    public void showAnyWhereListFragment(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching AnyWhere Screen");
        AnyWhereListFragment fragment = new AnyWhereListFragment();
        FragmentTransaction transaction;
        if(fragmentManager == null){
            fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, fragment, AnyWhereListFragment.TAG)
                .addToBackStack(AnyWhereListFragment.TAG).commitAllowingStateLoss();
    }

    public void showDirectoryFragment(FragmentManager fragmentManager) {
        DirectoryFragment fragment = new DirectoryFragment();
        FragmentTransaction transaction;
        if(fragmentManager == null){
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, fragment, DirectoryFragment.TAG)
                .addToBackStack(DirectoryFragment.TAG).commitAllowingStateLoss();
    }

    public void showDetailFragment(Bundle bundle, FragmentManager fragmentManager){
        DetailFragment fragment = new DetailFragment();
        fragment.setArguments(bundle);
        FragmentTransaction transaction;
        if(fragmentManager == null){
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, fragment, DetailFragment.TAG)
                .addToBackStack(DetailFragment.TAG).commitAllowingStateLoss();
    }

    public void showCallForwardFragment(int callFwdId, FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Call Forward Settings Screen");
        CallForwardFragment webCallSettingsFragment = new CallForwardFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("call_fwd_id", callFwdId);
        webCallSettingsFragment.setArguments(bundle);
        FragmentTransaction transaction;
        if(fragmentManager == null){
            fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, webCallSettingsFragment, CallForwardFragment.TAG)
                .addToBackStack(CallForwardFragment.TAG).commitAllowingStateLoss();
        // Called after the commit, which has only been scheduled, so the new fragment's views may
        // not exist yet at this point.
        clearAccessibilityImportant();
    }

    public void showCallForwardRingFragment(int callFwdId, FragmentManager
            fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Call Forward Ring Screen");
        CallForwardRingFragment callForwardRingFragment = new CallForwardRingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("call_fwd_id", callFwdId);
        callForwardRingFragment.setArguments(bundle);
        FragmentTransaction transaction;
        if(fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, callForwardRingFragment, CallForwardRingFragment.TAG)
                .addToBackStack(CallForwardRingFragment.TAG).commitAllowingStateLoss();
    }

    public void showAddLocationFragment(String phoneNumber, FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Add Location Screen");
        AddLocationFragment fragment = new AddLocationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("telephonenumber", phoneNumber);
        fragment.setArguments(bundle);
        FragmentTransaction transaction;
        if(fragmentManager == null){
            fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, fragment, AddLocationFragment.TAG)
                .addToBackStack(AddLocationFragment.TAG).commitAllowingStateLoss();
    }

    public void showWebCallSettingsFragment(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching CallSettings Fragment");
        WebCallSettingsFragment webCallSettingsFragment = new WebCallSettingsFragment();
        FragmentTransaction transaction;
        if(fragmentManager == null){
            fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, webCallSettingsFragment, WebCallSettingsFragment.TAG)
                .addToBackStack(WebCallSettingsFragment.TAG).commitAllowingStateLoss();
    }

    /**
     * Adds the fragment without a container, so it has no view in content_frame and is not put on
     * the back stack.
     */
    public void showAutoConfigBwksFragment(boolean launchFromLogin) {
        Logger.info("HomeScreenActivity", "Launching Auto config bwks Screen");
        AutoConfigBwkFragment autoConfigBwkSFragment = new AutoConfigBwkFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("onLogin", launchFromLogin);
        autoConfigBwkSFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(autoConfigBwkSFragment, "AutoConfigBwkSFragment").commitAllowingStateLoss();
    }

    /**
     * Added without a container and without a back stack entry, the same way as the auto-config
     * fragment.
     */
    public void showPhoneNumberFragment() {
        Logger.info("HomeScreenActivity", "Launching phone number screen");
        PhoneNumberFragment phoneNumberFragment = new PhoneNumberFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(phoneNumberFragment, "PhoneNumberFragment").commitAllowingStateLoss();
    }

    /**
     * Posts the phone number check to the UI thread because it may add a fragment.
     */
    public void checkPhoneNumberOnUi() {
        runOnUiThread(() -> checkPhoneNumber());
    }

    // Asks for the user's phone number when none is stored and the deployment enables it
    private void checkPhoneNumber() {
        // Runs only when no phone number is stored and the user has not skipped the prompt; a
        // missing config also skips it.
        if (TextUtils.isEmpty(PreferenceUtil.getPhoneNumber(null)) && !AppUtils.isPhoneNumberSkipped()) {
            ConfigDetailsBean configDetails = AppUtils.getConfigDetails();
            if (configDetails != null && configDetails.isPhoneNumberEnabled()) {
                showPhoneNumberFragment();
            }
        }
    }

    /**
     * Plain launches only mark a refresh as pending and check for a phone number; login launches
     * also request permissions and act on the one-shot "launch_bwks" extra.
     */
    private void handleLaunchExtras(Bundle savedInstanceState) {
        if (!getIntent().getBooleanExtra("launch_login", false)) {
            pendingRefresh = true;
            checkPhoneNumberOnUi();
            return;
        }
        pendingRefresh = true;
        // The callback runs completeStartup with pendingRefresh as it stands when permission is
        // granted, so changes made below still take effect if the grant comes later.
        PermissionHelper.requestPermissions(this, () -> onPermissionGranted());
        // A null savedInstanceState means a fresh start; after recreation the flow chosen before
        // is not launched again.
        if (savedInstanceState == null && getIntent().hasExtra("launch_bwks")) {
            String launchBwks = getIntent().getStringExtra("launch_bwks");
            // The extra is removed once read, so a later pass over the same intent does not start
            // the BWKS or phone number flow a second time.
            getIntent().removeExtra("launch_bwks");
            if ("auto_config_bwks_number".equals(launchBwks)) {
                // The auto-config and phone number flows clear pendingRefresh, so completeStartup
                // later gets false and does not refresh while that screen is up.
                pendingRefresh = false;
                showAutoConfigBwksFragment(true);
            } else if ("phone_number".equals(launchBwks)) {
                pendingRefresh = false;
                showPhoneNumberFragment();
            } else {
                String phoneNumber = PreferenceUtil.getPhoneNumber(null);
                CallSettings.getInstance().setOwnPhoneNumber(phoneNumber);
                UpdateManager.getInstance().refreshConfiguration();
                PermissionHelper.checkPermissions(this);
                Logger.debug("AutomaticUpdateCheck", "From - login - number already added to bwks");
                UpdateManager.getInstance().checkForUpdate();
            }
        }
        handleIntent(getIntent());
    }

    private void onPermissionGranted() {
        Logger.debug("HomeScreenActivity", "Permission granted");
        completeStartup(pendingRefresh);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.info("HomeScreenActivity", "Google API Client On Connected");
        GoogleApiManager.getInstance().setClient(googleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.info("HomeScreenActivity", "Google API Client On Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.info("HomeScreenActivity", "Google API Client On Failed");
        // No error dialog is shown while the activity is finishing, since it could not be attached
        // to a window that is going away.
        if (!isFinishing()) {
            // Request code 0 is passed; getErrorDialog returns null when the error has no
            // resolution, so the null check is needed.
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this,
                connectionResult.getErrorCode(), 0);
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Uses the cached profile when there is one; otherwise it subscribes to a profile reload and
     * updates the avatar when the result arrives.
     */
    public void loadUserAvatar() {
        UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfile();
        if(userProfileData != null) {
            updateAvatarView(userProfileData);
        } else {
            XsiSessionManager.getInstance()
                .observeUserProfile(true)
                .b(d.a.i.a_2.b())
                .a(d.a.a.b.a_2.a())
                .a((d.a.d.g<AppUtils.Result<UserProfileData>>) result -> onUserProfileLoaded(result),
                        e -> onUserProfileError(e));
        }
    }

    private void onUserProfileLoaded(AppUtils.Result result) throws Exception {
        UserProfileData data = (UserProfileData) result.getValue();
        // A null result value leaves the cached profile and the avatar as they were.
        if(data != null) {
            XsiSessionManager.getInstance().setUserProfile(data);
            updateAvatarView(data);
        }
    }

    private static void onUserProfileError(Throwable e) throws Exception {
        Logger.error("HomeScreenActivity", "Error while reload avatar", e);
    }

    private void updateAvatarView(UserProfileData userProfileData) {
        try {
            if(userProfileData != null) {
                // The display name changes only when both names are present; the avatar is
                // reloaded either way.
                if(!TextUtils.isEmpty(userProfileData.getFirstName()) &&
                    !TextUtils.isEmpty(userProfileData.getLastName())) {
                    // CJK order puts the last name first with no separator, e.g. last "Tanaka" and
                    // first "Yui" give "TanakaYui"; otherwise the result is "Yui Tanaka" or
                    // "Tanaka, Yui" depending on useFirstNameFirst.
                    if(AppUtils.isCjkNameOrder(userProfileData.getFirstName(), userProfileData.getLastName()))
                        menuAdapter.getProfileItem().setDisplayName(userProfileData.getLastName() + userProfileData.getFirstName());
                    else
                    if(AppUtils.useFirstNameFirst)
                        menuAdapter.getProfileItem().setDisplayName(userProfileData.getFirstName() + " " + userProfileData.getLastName());
                    else
                        menuAdapter.getProfileItem().setDisplayName(userProfileData.getLastName() + ", " + userProfileData.getFirstName());
                }
                menuAdapter.getProfileItem().loadAvatar(getApplicationContext());
            }
        } catch (Exception e) {
            Logger.error("HomeScreenActivity", e.getMessage(), e);
        }
    }

    /**
     * Stores the query and passes it to the visible list, checking the common dialog manager
     * first, then the split view child manager, then the support manager.
     */
    private void applySearchQuery(String searchText) {
        pendingUserId = searchText;
        FragmentManager fm = getCommonDialogFragmentManager();
        if(fm == null) {
            fm = getSplitViewChildFragmentManager();
        }
        if(fm == null) {
            fm = getSupportFragmentManager();
        }
        Fragment fragment = fm.findFragmentById(R.id.content_frame);
        if(fragment instanceof DirectoryFragment)
            ((DirectoryFragment)fragment).setSearchText(searchText);
        else if (fragment instanceof MessagesFragment) {
            ((MessagesFragment)fragment).filterMessages(searchText);
        } else {
            // When content_frame holds neither searchable screen, the messages list may sit in
            // menu_frame.
            fragment = fm.findFragmentById(R.id.menu_frame);
            if (fragment instanceof MessagesFragment) {
                ((MessagesFragment) fragment).filterMessages(searchText);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String searchText) {
        applySearchQuery(searchText);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String searchText) {
        applySearchQuery(searchText);
        // This lookup skips the split view child manager, so the empty-state text is updated only
        // for a directory found in the dialog or support manager.
        FragmentManager fm = getCommonDialogFragmentManager();
        if(fm == null) {
            fm = getSupportFragmentManager();
        }
        Fragment currentFragment = fm.findFragmentById(R.id.content_frame);
        if(currentFragment instanceof DirectoryFragment) {
            ((DirectoryFragment)currentFragment).updateEmptyTopText(searchText);
        }
        return true;
    }

    public void resetAppState() {
        AppUtils.clearCache();
    }

    @Override
    public void dispatchNotification(AppNotification appNotification) {
        runOnUiThread(() -> handleNotification(appNotification));
    }

    /**
     * A notification opens the sliding layer when it is closed and then shows it; a null
     * notification closes the layer and restores the hamburger icon.
     */
    private void handleNotification(AppNotification appNotification) {
        Logger.info("HomeScreenActivity", "Opening the Notification in the Snackbar");
        if (appNotification != null) {
            if (!slidingLayer.isOpened()) {
                toggleSlidingLayer();
            }
            showNotification(appNotification);
        } else {
            if (slidingLayer.isOpened()) {
                toggleSlidingLayer();
            }
            updateHamburgerIcon();
        }
    }

    public void schedulePresenceUpdate() {
        runOnUiThread(() -> runPresenceUpdate());
    }

    private void runPresenceUpdate() {
        postUpdatePresence();
    }

    public void requestPresenceUpdate() {
        schedulePresenceUpdate();
    }

    /**
     * Records whether the app is restarting; the default hamburger is used only when it is not.
     */
    public void setNavigationState(boolean isRestarting, final View.OnClickListener listener, int drawableResource) {
        this.isRestarting = isRestarting;
        applyNavigationButton(isRestarting == false, listener, drawableResource);
    }

    /**
     * A drawableResource of -1 removes the navigation icon while still installing the given click
     * listener.
     */
    public void applyNavigationButton(boolean isDefaultHamburger, final View.OnClickListener listener, int drawableResource) {
        if(isDefaultHamburger) {
            updateHamburgerIcon();
        } else {
            if(drawableResource != -1) {
                Drawable drawable = AppUtils.getTintedDrawable(drawableResource, R.color.PrimaryText);
                toolbar.setNavigationIcon(drawable);
            } else {
                toolbar.setNavigationIcon(null);
            }
            toolbar.setNavigationOnClickListener(listener);
        }
        // Visibility is recomputed on every call, so it can hide the toolbar that was just set up.
        updateToolbarVisibility();
    }

    private void updateToolbarVisibility() {
        // On tablets whose landing page is a web view, the toolbar is always hidden.
        if(getResources().getBoolean(R.bool.isTablet) &&
                getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            toolbar.setVisibility(View.GONE);
            return;
        }
        if(isContentFragmentGone()) {
            toolbar.setNavigationIcon(null);
            // With no content fragment, landscape tablets keep the toolbar but hide its title,
            // subtitle, unread count and cancel views; other layouts hide the whole toolbar.
            if(getResources().getBoolean(R.bool.isTablet) &&
                    getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_LANDSCAPE) {
                hideToolbarView(R.id.unreadcount);
                hideToolbarView(R.id.toolbar_title);
                hideToolbarView(R.id.toolbar_subtitle);
                hideToolbarView(R.id.toolbar_cancel);
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    private void hideToolbarView(int id) {
        if(toolbar != null) {
            View view = toolbar.findViewById(id);
            if(view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For dialogs, a single entry left on the back stack dismisses the whole dialog instead of
     * popping it, so the dialog never shows an empty stack.
     */
    public void popBackStackIfNeeded(boolean isDialog) {
        try {
            if (isDialog) {
                FragmentManager commonDialogFragmentManager = getCommonDialogFragmentManager();
                if (commonDialogFragmentManager != null && commonDialogFragmentManager.getBackStackEntryCount() > 0) {
                    if (commonDialogFragmentManager.getBackStackEntryCount() == 1) {
                        dismissCommonDialog();
                    } else {
                        commonDialogFragmentManager.popBackStackImmediate();
                    }
                }
            } else {
                FragmentManager childFragmentManager = getSupportFragmentManager();
                // The last entry on the activity back stack is never popped, so content_frame
                // keeps its base screen.
                if (childFragmentManager.getBackStackEntryCount() > 1) {
                    childFragmentManager.popBackStackImmediate();
                }
            }
        } catch (Exception e) {

        }
    }

}
