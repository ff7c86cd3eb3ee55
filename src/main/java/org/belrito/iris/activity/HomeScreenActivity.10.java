package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.fragment.CommonFragment;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.Contact2;
import com.bt.btcloudvoice.R;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.belrito.iris.adapters.ItemAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.MucInfoHelper;
import org.belrito.iris.contacts.RoomManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.datamodel.NavLink;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.events.EventListener;
import org.belrito.iris.events.SessionState;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.DetailFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.ModalFragment;
import org.belrito.iris.fragments.ParticipantsFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.voicemail.VoiceMailFragment;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ItemAdapter.ItemClickListener, EventListener {
    private static final String TAG = "HomeScreenActivity";
    private static final String REFRESH_PRESENCE_TAG = "AutomaticUpdateCheck";

    @Nullable
    private Dialog dialog;

    @Nullable
    private Toolbar toolbar;
    @Nullable
    private Toolbar secondaryToolbar;

    @Nullable
    private View rootView;

    private DrawerLayout drawerLayout;
    private AccessibilityManager accessibilityManager;

    private ItemAdapter menuAdapter;

    private SessionState locationListener;

    private Handler handler = new Handler();
    private long lastActionTime = 0;

    @Nullable
    private Intent pendingIntent;
    private boolean pendingRefresh;

    private TextView emptyMessageText;
    private boolean callEnded = false;

    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;
    private TextView callRoomLabel;
    private TextView joinRoomLabel;
    private RelativeLayout bannerLayout;

    MenuItem searchMenuItem;

    private BroadcastReceiver primaryReceiver;
    private BroadcastReceiver secondaryReceiver;
    private BroadcastReceiver tertiaryReceiver;

    /**
     * Returns true when the given fragment is not the type the configured landing page expects; a
     * null fragment counts as matching. On a mismatch the first call only marks the navigation
     * helper busy. A second mismatch while it is still busy resets to the landing page, which
     * clears busy again. Landing types not listed here never mismatch.
     */
    private boolean isFragmentMismatched(@Nullable Fragment fragment) {
        if (null == fragment) {
            return false;
        }
        DeploymentModel.TargetType selectedLandingPageType =
                getLandingPageType();
        boolean mismatched =
                (selectedLandingPageType == DeploymentModel.TargetType.MESSAGING &&
                        !(fragment instanceof MessagesFragment)) ||
                        (selectedLandingPageType == DeploymentModel.TargetType.RECENT_CALLS &&
                                !(fragment instanceof CallHistoryFragment)) ||
                        (selectedLandingPageType == DeploymentModel.TargetType.WEB_VIEW &&
                                !(fragment instanceof PrimaryWebFragment)) ||
                        (selectedLandingPageType == DeploymentModel.TargetType.DIAL_PAD &&
                                !(fragment instanceof DialPadFragment));
        if (mismatched) {
            if (getNavigationHelper().isBusy()) {
                resetToLandingPage();
            } else {
                getNavigationHelper().setBusy(true);
            }
        }
        return mismatched;
    }

    private void updateEmptySelectionText() {
        if (emptyMessageText != null) {
            DeploymentModel.TargetType selectedLandingPageType =
                    getLandingPageType();
            if (selectedLandingPageType == DeploymentModel.TargetType.MESSAGING) {
                emptyMessageText.setText(R.string.no_message_selected);
            } else if (selectedLandingPageType == DeploymentModel.TargetType.RECENT_CALLS) {
                emptyMessageText.setText(R.string.no_call_selected);
            } else {
                emptyMessageText.setText("");
            }
        }
    }

    /**
     * Pops the whole back stack synchronously before showing the landing fragment, so the new
     * fragment does not sit on top of stale entries. For WEB_VIEW the argument asks for a new web
     * fragment only when none exists. Any type other than WEB_VIEW, RECENT_CALLS or DIAL_PAD falls
     * back to messages.
     */
    public void resetToLandingPage() {
        while (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStackImmediate();
        DeploymentModel.TargetType selectedLandingPageType =
                getLandingPageType();
        if (selectedLandingPageType == DeploymentModel.TargetType.WEB_VIEW) {
            showPrimaryWebFragment(getPrimaryWebFragment() == null);
        } else if (selectedLandingPageType == DeploymentModel.TargetType.RECENT_CALLS) {
            showCallsFragment((Bundle) null, null);
        } else if (selectedLandingPageType == DeploymentModel.TargetType.DIAL_PAD) {
            showDialPad(null, null);
        } else {
            showMessagesFragment((Bundle) null, null);
        }
        updateEmptySelectionText();
        // Clearing busy last pairs with the setBusy(true) in isFragmentMismatched.
        getNavigationHelper().setBusy(false);
    }

    @Nullable
    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(@Nullable Dialog dialog) {
        this.dialog = dialog;
    }

    public void refreshMenuFragment() {
        if (isOnRootScreen()) {
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (frag instanceof MessagesFragment) {
                ((MessagesFragment) frag).reloadMessages();
            } else if (frag instanceof CallHistoryFragment) {
                ((CallHistoryFragment) frag).updateToolbarTitle();
            } else if (frag instanceof DialPadFragment) {
                ((DialPadFragment) frag).clearInput();
            }
        }
    }

    public boolean isContentFragmentGone() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (null == frag || !frag.isAdded());
    }

    public boolean isListVisible() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            // On tablets the list counts as visible when the split view lacks either the messages
            // or the modal tag.
            SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            return fragment != null
                    && (!fragment.isTagShown(MessagesFragment.TAG) || !fragment.isTagShown(ModalFragment.TAG));
        }

        if (getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MessagesFragment) {
            return true;
        } else {
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return (frag instanceof MessagesFragment) || (frag instanceof ModalFragment);
        }
    }

    public void refreshFragments(boolean forced) {
        if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (fragment instanceof PrimaryWebFragment) {
                // The web page refreshes only when exactly one back stack entry exists, unless
                // forced.
                if ((getSupportFragmentManager().getBackStackEntryCount() == 1) || forced) {
                    ((PrimaryWebFragment) fragment).refreshPage();
                }
            }
        }
        Fragment fragment =
                getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof VoiceMailFragment) {
            ((VoiceMailFragment) fragment).refreshContent();
        }
    }

    public DeploymentModel.TargetType getLandingPageType() {
        // The landing page is stored as the ordinal of a TargetType; -1 means none was saved. An
        // ordinal outside values() throws, is logged, and falls through to the MESSAGING default,
        // so callers always get a non-null type.
        int ordinal = PreferenceUtil.getUserInt("landing_page", -1);
        if (ordinal != -1) {
            try {
                return DeploymentModel.TargetType.values()[ordinal];
            } catch (Exception e) {
                Logger.error(TAG, "Error while get landing page", e);
            }
        }
        return DeploymentModel.TargetType.MESSAGING;
    }

    /**
     * Only the notification_settings and widget_settings actions are handled; anything else, or a
     * null intent, does nothing. On tablets the settings open as a common dialog with fragmentId
     * 2006. On phones a DetailFragment slides into the content frame.
     */
    private void handleSettingIntent(@Nullable Intent intent) {
        Logger.debug(TAG, "handleSettingIntent");
        if (null != intent && ("notification_settings".equalsIgnoreCase(intent.getAction())
                || "widget_settings".equalsIgnoreCase(intent.getAction()))) {

            if (intent.getAction().equalsIgnoreCase("notification_settings")) {
                Analytics.getInstance().logEvent("Settings - Notification", "call control settings - notification");
            } else {
                Analytics.getInstance().logEvent("Settings - Widget", "call control settings - widget");
            }

            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 2006);
                bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppUtils.isLaunchCallFromEnabled());
                showCommonDialog(bundle);
            } else {
                FragmentManager fm = getSupportFragmentManager();
                // Returns early when a DetailFragment is already shown, so repeated intents do not
                // stack duplicates.
                if (null != fm.findFragmentByTag(DetailFragment.TAG))
                    return;

                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DirectoryFragment)
                ) {
                    // Unless the directory is showing, the back stack is trimmed to at most one
                    // entry before the detail screen is pushed. Back then returns straight to that
                    // base entry.
                    while (fm.getBackStackEntryCount() > 1) {
                        fm.popBackStackImmediate();
                    }
                }
                DetailFragment detailFragment = new DetailFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppUtils.isLaunchCallFromEnabled());
                detailFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.content_frame, detailFragment, DetailFragment.TAG);
                fragmentTransaction.addToBackStack(null);
                // The search action view is collapsed before committing, so it does not stay
                // expanded over the detail screen.
                if (null != searchMenuItem && searchMenuItem.isActionViewExpanded())
                    searchMenuItem.collapseActionView();
                // commitAllowingStateLoss lets this run even after the activity state is saved. In
                // that case the transaction may be lost on restore.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }


    /**
     * Passes the refresh setting to every added fragment, including child fragments.
     */
    private void applyToFragments(@Nullable FragmentManager fm, boolean enabled) {
        if (null == fm) {
            return;
        }

        try {
            for (Fragment frag : fm.getFragments()) {
                if (null != frag) {
                    if (frag.getActivity() != null && frag.isAdded()) {
                        if (frag instanceof BaseDialogFragment) {
                            ((BaseDialogFragment) frag).setRefreshEnabled(enabled);
                        } else if (frag instanceof BaseFragment) {
                            ((BaseFragment) frag).setRefreshEnabled(enabled);
                        } else if (frag instanceof PhoneNumberFragment) {
                            ((PhoneNumberFragment) frag).setRefreshEnabled(enabled);
                        } else if (frag instanceof CommonFragment) {
                            ((CommonFragment) frag).setRefreshEnabled(enabled);
                        }
                    }

                    if (frag.isAdded()) {
                        applyToFragments(frag.getChildFragmentManager(), enabled);
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Refreshes the sign-in/sign-out notification and widget for call control.
     */
    private void updateXsiWidget(Context context) {
        // When the widget is unavailable or disabled, the call control notification preference is
        // turned off and a sign-out event is sent. Otherwise the sign-in event depends on whether
        // either calling mode is signed in.
        if (AppUtils.isXsiWidgetAvailable() && getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
            Logger.debug(TAG, "update XSI Widget");
            AppUtils.updateWidget(1, CallFeatureWidgetProvider.class);
            AppUtils.sendWidgetEvent(this, (!AppUtils.isCallingSignedIn() && !AppUtils.isCallFromSignedIn()) ?
                    "notification_signin" : "notification_signin_call_from");
        } else {
            PreferenceUtil.setUserBoolean("call_control_notification", false);
            AppUtils.sendWidgetEvent(context, "notification_signout");
            AppUtils.updateWidget(2, CallFeatureWidgetProvider.class);
        }
    }

    public void refreshHomeFragment() {
        FragmentManager fm = getResources().getBoolean(R.bool.isTablet) ? getCommonDialogFragmentManager() : getSupportFragmentManager();
        if (null != fm) {
            VoiceMailFragment fragment = (VoiceMailFragment)
                    fm.findFragmentByTag(VoiceMailFragment.TAG);
            if (null != fragment) {
                fragment.reloadVoiceMail();
            }
        }
    }

    public void setAccessibilityImportant() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager()
                    .findFragmentByTag(MessagesFragment.TAG);
            if (messagesFragment != null && messagesFragment.getView() != null) {
                messagesFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                secondaryToolbar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
    }

    public void clearAccessibilityImportant() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager()
                    .findFragmentByTag(MessagesFragment.TAG);
            if (messagesFragment != null && messagesFragment.getView() != null) {
                messagesFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                secondaryToolbar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * Shows or hides the call room and join room buttons for the current contact.
     */

    private void updateRoomButtons() {
        Contact2 user = ContactsManager.getInstance().getCurrentUser();
        int roomType = RoomManager.getInstance().getRoomType(user);
        UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfile();

        if (roomType == 2) {
            joinRoomLabel.setVisibility(View.VISIBLE);
            joinRoomLabel.setText(R.string.join_room);
            callRoomLabel.setVisibility(View.GONE);
            if (bannerLayout.getVisibility() == View.GONE) {
                bannerLayout.setVisibility(View.VISIBLE);
            }
        } else if (roomType == 1) {
            joinRoomLabel.setVisibility(RoomManager.getInstance().isMyRoomEnabled() ? View.VISIBLE : View.GONE);
            callRoomLabel.setVisibility(RoomManager.getInstance().canJoinCall(user) ? View.VISIBLE : View.GONE);
            callRoomLabel.setText(AppUtils.useJoinRoomLabel() ? R.string.join_room : R.string.call_room);

            if (userProfileData != null) {
                // While the user is already in their own room chat, the join label offers to leave
                // instead.
                if (MucInfoHelper.getInstance().isInRoom(RoomManager.getInstance().getChatId(userProfileData.getUserId(), userProfileData.getImpId()))) {
                    joinRoomLabel.setText(R.string.menu_leave_room);
                } else {
                    joinRoomLabel.setText(R.string.join_room);
                }
            }

            if (!RoomManager.getInstance().isMyRoomEnabled() && !RoomManager.getInstance().canJoinCall(user)) {
                bannerLayout.setVisibility(View.GONE);
            }
        } else {
            joinRoomLabel.setVisibility(View.GONE);
        }

        Contact2 contact = ContactsManager.getInstance().getCurrentUser();

        // For non-type-2 rooms the call label is recomputed here. This overrides the type-1
        // setting above, and it is hidden when the contact has no call number and call room is not
        // disabled.
        if (roomType != 2) {
            callRoomLabel.setVisibility(RoomManager.getInstance().canJoinCall(user) ?
                    View.VISIBLE : View.GONE);
            if (contact != null && !AppUtils.isCallRoomDisabled() && (!RoomManager.getInstance().hasCallNumber(contact))) {
                callRoomLabel.setVisibility(View.GONE);
            }
        }
        if (!AppUtils.isCallRoomDisabled()) {
            callRoomLabel.setOnLongClickListener(this);
        }

        // The banner's final visibility depends only on the two labels, which overrides the
        // earlier banner changes in this method: it is hidden exactly when both labels are gone.
        if ((callRoomLabel.getVisibility() == View.GONE) && (joinRoomLabel.getVisibility() == View.GONE)) {
            bannerLayout.setVisibility(View.GONE);
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
        }

    }

    @Nullable
    public String getCurrentWindowId() {
        // Prefers the split view's child manager, which exists on tablets, and otherwise looks in
        // the activity's own manager.
        FragmentManager fm = getSplitViewChildFragmentManager();
        if (null == fm)
            fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(ModalFragment.TAG);
        if (null != fragment) {
            MessageBean messageBean = ((ModalFragment) fragment).getMessageBean();
            if (null != messageBean)
                return messageBean.getWindowId();
        }
        return null;
    }

    /**
     * An empty or null id never matches. A null current window id also never matches, because
     * equalsIgnoreCase returns false for null.
     */
    public boolean isCurrentWindow(@Nullable final String windowId) {
        return !TextUtils.isEmpty(windowId) && windowId.equalsIgnoreCase(getCurrentWindowId());
    }


    public void onCallEnded() {
        Logger.debug(TAG, "ended");
        Logger.debug(REFRESH_PRESENCE_TAG, "From - onCallended");
        if (callEnded) {
            callEnded = false;
        }
        // The refresh waits 1000 ms after the call ends and runs on this activity's handler.
        // Timeout 0 in refreshPresenceDelayed means the throttle only blocks a fetch made in the
        // same millisecond.
        handler.postDelayed(HomeScreenActivity.this::refreshPresenceDelayed, 1000L);
    }

    private void refreshPresenceDelayed() {
        refreshPresence(0, true);
        refreshRecentCalls(true);
    }

    /**
     * Throttles presence fetches. A lastActionTime of 0 means no fetch yet, so the first call
     * always goes through. After that a fetch runs only when more than presenceRefreshTimeout ms
     * have passed. For example, with a timeout of 30000 and a last fetch 10000 ms ago, nothing is
     * sent. With 0, any later millisecond is enough.
     */
    private void refreshPresence(long presenceRefreshTimeout, boolean setEventListener) {
        if (AppUtils.isPresenceEnabled() && (lastActionTime == 0
                || (System.currentTimeMillis() - lastActionTime) > presenceRefreshTimeout)) {
            // Only the event-listener variant reacts to the response. Otherwise a null callback is
            // passed and the result goes unobserved here. Failures are ignored in both cases.
            Callback<PresenceInfoResponse> callback = setEventListener ? new Callback<PresenceInfoResponse>() {
                @Override
                public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                    onPresenceRefreshed();
                    if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
                        // slider
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                        if (fragment instanceof PrimaryWebFragment) {
                            ((PrimaryWebFragment) fragment).updatePresence();
                        }
                    }
                }

                @Override
                public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                }
            } : null;
            HttpManager.getInstance().fetchUserPresence(callback);
            // The timestamp is recorded when the request is issued, not when it answers. A failed
            // fetch still holds off the next one for the whole timeout.
            lastActionTime = System.currentTimeMillis();
        }
    }

    public void refreshMenuLater(boolean forced) {
        // Posting defers the check until the root view has processed its pending work, outside the
        // caller's current frame.
        rootView.post(() -> refreshSliderMenuIfVoipChanged(forced));
    }

    /**
     * Refreshes the slider menu when the VoIP entry no longer matches the VoIP setting, or when
     * forced.
     */
    private void refreshSliderMenuIfVoipChanged(boolean forced) {
        if (null == rootView || getIntent().getBooleanExtra("launch_login", false)) {
            return;
        }

        if (null != menuAdapter) {
            NavLink navLink = menuAdapter.findItem(getResources().getInteger(R.integer.menu_use_voip));
            boolean isVoIpEnabled = AppUtils.isVoipEnabled();
            if ((isVoIpEnabled && null == navLink) ||
                    (!isVoIpEnabled && null != navLink) || forced) {
                Logger.debug(TAG, "VOIP option not listed, update slider menu list");
                updateSliderMenu();
            }
        }
    }

    public void colorOverflowButton() {
        final ViewGroup decorView =
                (ViewGroup) getWindow().getDecorView();
        ViewTreeObserver viewTreeObserver =
                decorView.getViewTreeObserver();
        // Runs on every global layout until the overflow view, found by its "more" content
        // description, appears. Only then is the listener removed, so earlier layouts keep
        // retrying. Only the first matching view is tinted and padded.
        viewTreeObserver.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            final ArrayList<View> outViews = new ArrayList<View>();
                            decorView.findViewsWithText(outViews,
                                    getResources().getString(R.string.more),
                                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                            if (!outViews.isEmpty()) {
                                if (outViews.get(0) != null) {
                                    if (outViews.get(0) instanceof AppCompatImageView) {
                                        AppCompatImageView overflow = (AppCompatImageView) outViews
                                                .get(0);
                                        overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                                        overflow.setColorFilter(BrandingHelper.resolveColor(HomeScreenActivity.this, R.color.PrimaryText),
                                                PorterDuff.Mode.SRC_ATOP);
                                    } else if (outViews.get(0) instanceof AppCompatImageButton) {
                                        AppCompatImageButton overflow = (AppCompatImageButton)
                                                outViews.get(0);
                                        overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                                        overflow.setColorFilter(BrandingHelper.resolveColor(HomeScreenActivity.this, R.color.PrimaryText),
                                                PorterDuff.Mode.SRC_ATOP);
                                    }
                                    ViewTreeObserver obs = decorView.getViewTreeObserver();
                                    obs.removeOnGlobalLayoutListener(this);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "Error while setting OverflowButtonColor", e);
                        }
                    }
                });
    }

    public void launchRecentRoom() {
        // Only applies when messaging is not the landing page. A current room id that equals the
        // open window is cleared first. Nothing is launched if messages or a modal chat is already
        // present.
        if (getLandingPageType() != DeploymentModel.TargetType.MESSAGING && AppUtils.isRecentRoomAvailable()) {
            if (isCurrentWindow(MucInfoHelper.getInstance().getCurrentRoomId())) {
                MucInfoHelper.getInstance().setCurrentRoomId((String) null);
            }
            FragmentManager fm = getResources().getBoolean(R.bool.isTablet) ? getSplitViewChildFragmentManager() :
                    getSupportFragmentManager();
            if (null != fm && (null != fm.findFragmentByTag(MessagesFragment.TAG) ||
                    null != fm.findFragmentByTag(ModalFragment.TAG))) {
                return;
            }
            Logger.debug(TAG, "launch recent joined room");
            showMessages();
        }
    }

    /**
     * A window named after the signed-in user becomes "my room". Otherwise the contact's display
     * name is used when one is found, else the raw id, inside the others_room format.
     */
    private String getRoomDisplayName(@NonNull MessageBean messageBean) {
        String windowName = (messageBean.isSender()) ? messageBean.getTo() : messageBean.getFrom();
        if (!TextUtils.isEmpty(windowName) && windowName.equalsIgnoreCase(HttpManager.getInstance().getUsername())) {
            return getResources().getString(R.string.my_room);
        } else {
            ContactBean authContact = null;
            String contactName = null;
            if (!TextUtils.isEmpty(windowName)) {
                authContact = ContactsManager.getInstance().findContactByImpId(windowName);
            }
            if (authContact != null) {
                contactName = AppUtils.getContactDisplayName(authContact);
            }
            if (!TextUtils.isEmpty(contactName)) {
                windowName = contactName;
            }
            return String.format(getString(R.string.others_room), windowName);
        }
    }

    private String getRoomIdForMessage(@NonNull MessageBean messageBean) {
        String userId = "";
        if (AppUtils.isSentByMe(messageBean)) {
            userId = messageBean.getTo();
        } else {
            userId = messageBean.getFrom();
        }

        // Falls back to the message's window id when no chat id is known for the other party.
        String roomId = RoomManager.getInstance().getChatId(null, userId);
        if (roomId == null) roomId = messageBean.getWindowId();
        return roomId;
    }

    private void launchParticipantsFragment(@NonNull String chatId, @Nullable String roomName) {
        Logger.debug(TAG, "Launching Participants Fragment");
        ParticipantsFragment chatFragment = new ParticipantsFragment();

        Bundle extras = new Bundle();
        extras.putString("roomId", chatId);
        extras.putString("toolbartitle", roomName);
        extras.putBoolean("ShowSticky", true);

        chatFragment.setArguments(extras);
        // Dismissing the participants screen resets the call room state.
        chatFragment.setDismissListener(di -> onDialogDismissed((DialogInterface) di));
        getNavigationHelper().showFragment(chatFragment, ParticipantsFragment.TAG);
    }

    private static void onDialogDismissed(DialogInterface di) {
        AppUtils.resetCallRoomState();
    }

    /**
     * Tablets show the participant list as common dialog 2012. Phones first dismiss calling
     * dialogs, then show the conference participants screen.
     */
    public void showParticipants(Vector<Contact2> vector) {
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putSerializable("participantlist", vector);
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentArgs.putInt("fragmentId", 2012);
            showCommonDialog(fragmentArgs);
        } else {
            CallingModuleManager.getInstance().dismissDialogs();
            showConferenceParticipants(fragmentArgs, null);
        }

    }


}
