package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.contact.Contact2;
import com.belrito.android.xsilibrary.core.CallPullInfo;
import com.belrito.android.xsilibrary.core.CallPullResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.bt.btcloudvoice.R;
import com.google.android.gms.common.api.GoogleApiClient;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.belrito.iris.adapters.ItemAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.contacts.BwksManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.DialManager;
import org.belrito.iris.contacts.MucInfoHelper;
import org.belrito.iris.contacts.NetworkState;
import org.belrito.iris.contacts.RoomManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.datamodel.NavLink;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.events.EventListener;
import org.belrito.iris.events.SessionState;
import org.belrito.iris.fragments.DetailFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.ModalFragment;
import org.belrito.iris.fragments.ResultDialogFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ItemAdapter.ItemClickListener, EventListener {
    private Dialog dialog;
    private View rootView;
    private TextView titleView;
    private RelativeLayout headerLayout;
    private ImageView headerImage;
    MenuItem menuItem;
    private Toolbar toolbar;
    private ItemAdapter menuAdapter;
    private DrawerLayout drawerLayout;
    private ArrayList<NavLink> menuItems;
    private SessionState locationListener;
    private String currentScreenName = null;
    private long lastActionTime = 0L;
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    private LinkedHashMap<Fragment, Fragment.SavedState> fragmentStates;

    /**
     * If the config asks for a preview, the number is only filled into the dial pad with AUTO_DIAL
     * false; otherwise it either opens the call options menu or dials straight away.
     */
    private void dialDeepLinkNumber(String number) {
        Logger.d("DeepLink", "Calling Number " + number);
        ConfigDetailsBean configDetails = AppUtils.getConfigDetails();
        if (configDetails != null && configDetails.getPreviewUrlSchemeNumberToDialInDialPad()) {
            Bundle bundle = new Bundle();
            bundle.putString("NUMBER_TO_DIAL", number);
            bundle.putBoolean("AUTO_DIAL", false);
            showDialPad(bundle, null);
            return;
        }
        if (DialManager.getInstance().isCallOptionsMenuEnabled()) {
            // The menu is posted to the root view so it opens after the current frame, once the
            // view can host a context menu.
            rootView.post(() -> openDeepLinkMenu(number));
        } else {
            DialManager.getInstance().dial(this, number, 1);
        }
    }

    /**
     * The number travels in the view tag, and the view is registered only while the menu opens, so
     * long presses on it do not raise this menu later.
     */
    private void openDeepLinkMenu(String number) {
        rootView.setTag(R.id.data, number);
        registerForContextMenu(rootView);
        openContextMenu(rootView);
        unregisterForContextMenu(rootView);
    }

    /**
     * A null fragmentManager means the activity's own manager is used, and a null bundle is
     * replaced by an empty one.
     */
    public void showDialPad(Bundle bundle, FragmentManager fragmentManager) {
        popBackStackToTag(DialPadFragment.TAG);
        closeDrawer();
        if (bundle == null) {
            bundle = new Bundle();
        }

        // on tablets the dial pad goes through the common dialog unless it is the landing page
        if (getLandingPageType() != DeploymentModel.TargetType.DIAL_PAD
                && getResources().getBoolean(R.bool.isTablet)
                && bundle.getInt("fragmentId", -1) == -1) {
            // 2002 marks the dial pad for showCommonDialog.
            bundle.putInt("fragmentId", 2002);
            showCommonDialog(bundle);
            return;
        }

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        currentScreenName = "DialPad";
        Analytics.getInstance().setScreenName(currentScreenName);

        int containerId;
        // When the dial pad is the landing page it lives in the menu frame with no transition;
        // otherwise it slides into the content frame.
        if (getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD) {
            closeDrawer();
            ft.setTransition(0);
            containerId = R.id.menu_frame;
        } else {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            containerId = R.id.content_frame;
        }

        Fragment dialPadFragment = fragmentManager.findFragmentByTag(DialPadFragment.TAG);
        // Only a newly created fragment is added to the back stack, so an existing dial pad is
        // reused without stacking a second back entry and keeps its first arguments.
        if (dialPadFragment == null) {
            Logger.d("HomeScreenActivity", "DialpadFragment not found");
            dialPadFragment = new DialPadFragment();
            dialPadFragment.setArguments(bundle);
            ft.addToBackStack(DialPadFragment.TAG);
        } else {
            Logger.d("HomeScreenActivity", "DialpadFragment found");
        }
        ft.replace(containerId, dialPadFragment, DialPadFragment.TAG);
        // Allowing state loss lets this run after state is saved, for example from deep links, at
        // the cost of possibly losing the change.
        ft.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e("HomeScreenActivity", "[onActivityResult] requestCode:" + requestCode + ",resultCode:" + resultCode
                + ",data:" + (data != null ? data.toString() : ""));

        super.onActivityResult(requestCode, resultCode, data);

        // Requests 1020, 10010 and 10020 fall through to the result dialog forwarding below; 10112
        // returns early and skips it.
        if (requestCode == 1020) {
            DetailFragment detailFragment = (DetailFragment) getSupportFragmentManager().findFragmentByTag(DetailFragment.TAG);
            if (detailFragment != null) {
                detailFragment.refresh();
            }
        } else if (requestCode == 10010) {
            if (resultCode == RESULT_OK) {
                if (locationListener != null) {
                    Logger.d("HomeScreenActivity", "Location::log Device Location service is accepted");
                    locationListener.onLocationEnabled(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Logger.d("HomeScreenActivity", "Location::log Device Location service is rejected");
                if (locationListener != null) {
                    locationListener.onLocationRejected();
                }
            }
        } else if (requestCode == 10020) {
            if (data != null) {
                if (data.getIntExtra("id", -1) == 1012) {
                    onMenuActionResult();
                }
            }
        } else if (requestCode == 10112) {
            AppUtils.handleSettingsResult(this, false);
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        DialogFragment resultDialogFragment = (DialogFragment) fm.findFragmentByTag(ResultDialogFragment.TAG);
        // A result is only forwarded to a ResultDialogFragment that is actually showing, either
        // visible or with its dialog on screen.
        if (resultDialogFragment != null && (resultDialogFragment.isVisible() || (resultDialogFragment.getDialog() != null && resultDialogFragment.getDialog().isShowing()))) {
            if (resultDialogFragment instanceof ResultDialogFragment) {
                resultDialogFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void cancelRoomRequest() {
        BwksManager.ServerConfigItem item = BwksManager.getInstance().getRequest(200);
        if (item != null) {
            item.setSource("HomeScreenActivity");
            BwksManager.getInstance().submit(item);
        }
    }

    /**
     * Builds the observer for a room token refresh; when isShowAlert is true, a "refresh token"
     * reply triggers one more callRoom with a new observer built with isShowAlert false, so a
     * second "refresh token" reply is ignored and the retry never repeats.
     */
    public d.a.g.b_2 createTokenRefreshObserver(final boolean isShowAlert, final Contact2 ownContactInfo) {
        return new d.a.g.b_2() {
            @Override
            public void onNext(Object object) {
                // Without the alert flag every onNext value is dropped, which is what stops the
                // retry chain after one attempt.
                if (!isShowAlert) {
                    return;
                }

                if (object == null || !(object instanceof String)) {
                    return;
                }

                String tmpStr = (String) object;
                // The match ignores case, so "Refresh Token" also triggers the single retry.
                if (tmpStr.equalsIgnoreCase("refresh token")) {
                    HttpManager.getInstance().callRoom(ownContactInfo, createTokenRefreshObserver(false, ownContactInfo));
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.logException("HomeScreenActivity", e.getMessage(), e);
                // onError may arrive off the main thread, so the toast and the progress hiding are
                // posted to the UI thread.
                runOnUiThread(this::showRoomUnavailable);
            }

            private void showRoomUnavailable() {
                HomeScreenActivity activity = HomeScreenActivity.this;
                Toast.makeText(activity, activity.getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                AppUtils.hideProgress();
            }

            @Override
            public void onComplete() {
                AppUtils.hideProgress();
            }
        };
    }

    private void joinRoomFromSideMenu() {
        Logger.d("HomeScreenActivity", "Joing room from side menu");
        int status = RoomManager.getInstance().getRoomType(HttpManager.getInstance().getCurrentUser());
        // Room type 2 opens a Webex URL; every other type joins or leaves the own room in place.
        if (status == 2) {
            String webexUrl = RoomManager.getInstance().getWebexUrl(null, HttpManager.getInstance().getCurrentUser());

            if (!TextUtils.isEmpty(webexUrl)) {
                AppUtils.openWebexUrl(webexUrl);
            } else {
                Logger.d("HomeScreenActivity", "Webex url is empty");
                Toast.makeText(HomeScreenActivity.this, HomeScreenActivity.this.getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
            Contact2 ownContactInfo = ContactsManager.getInstance().getOwnContact();
            if (ownContactInfo == null) {
                Logger.d("HomeScreenActivity", "ownContactInfo is null");
                return;
            }

            String roomId = RoomManager.getInstance().getRoomId(ownContactInfo.getJid(), ownContactInfo.getUserId());

            if (roomId != null) {
                // Selecting the entry toggles the room: an active room is left, an inactive one is
                // joined.
                if (MucInfoHelper.getInstance().isRoomActive(roomId)) {
                    Logger.d("HomeScreenActivity", "Room is active called leaveRoom");

                    MucInfoHelper.getInstance().leaveRoom(roomId, false);

                } else {
                    Logger.d("HomeScreenActivity", "Room is not active called joinRoom");

                    String userId = ownContactInfo.getUserId();
                    joinRoom2(roomId, userId);
                }
            } else {
                Logger.d("HomeScreenActivity", "joinRoom --- roomId is null");
            }
        }

        // Presence is refreshed after every path except a missing own contact.
        postUpdatePresence();
    }

    public void joinRoom2(String roomId, String userId) {
        if (TextUtils.isEmpty(roomId)) {
            Logger.d("HomeScreenActivity", "joinRoom() - roomId is null");
            return;
        }

        // 先从内容区域中去获取这个RoomId
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof ModalFragment) {
            ModalFragment modalFragment = (ModalFragment) fragment;
            MessageBean msgBean = modalFragment.getMessageBean();
            // If the open modal already shows this room, whether its window id equals the room id
            // or starts with it, it joins directly instead of opening the chat again.
            if (!TextUtils.isEmpty(msgBean.getWindowId()) && (msgBean.getWindowId().startsWith(roomId) || msgBean.getWindowId().equalsIgnoreCase(roomId))) {
                modalFragment.joinRoom();
                return;
            }
        }

        // 先获取到数据库，为了拿到对应的 msgid
        ArrayList<MessageBean> messageArrayList = ((IrisApp) getApplicationContext()).getDatabase().getMessages(roomId, userId, 1);
        if (messageArrayList != null && messageArrayList.size() > 0) {
            MessageBean messageBean = messageArrayList.get(0);
            openMessageWithOptions(messageBean, true, 0);
        }
    }

    private void requestCallPull(boolean isSilent) {
        if (XsiSessionManager.getInstance().getSession() == null) {
            return;
        }

        // The pull info is fetched in the background, then the menu update and the dial both run
        // on the main thread because they touch views and start a call; the final subscribe result
        // is ignored, and any error goes to showCallPullError.
        XsiSessionManager.getInstance().getCallPullInfo().subscribeOn(d.a.i.a_2.a())
                .flatMap(HomeScreenActivity::validateCallPullInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((callPullInfo) -> updateCallPullMenu(isSilent, callPullInfo))
                .flatMap((callPullInfo) -> pullCallToThisDevice(isSilent, callPullInfo))
                .subscribeOn(d.a.i.a_2.a())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((sObject) -> ignoreResult((Object) sObject),
                        (throwable) -> showCallPullError(isSilent, throwable));
    }

    /**
     * Only a response carrying pull info with a non-empty number is passed on; everything else
     * ends the chain quietly.
     */
    private static ObservableSource validateCallPullInfo(CallPullResponse callPullResponse) throws Exception {
        if (callPullResponse != null) {
            CallPullInfo cpInfo = callPullResponse.getCallPullInfo();
            if (cpInfo != null && !TextUtils.isEmpty(cpInfo.getNumber())) {
                return Observable.just(cpInfo);
            } else {
                return Observable.empty();
            }
        } else {
            return Observable.empty();
        }
    }

    /**
     * In silent mode this only refreshes the side menu and then ends the chain, so a silent check
     * never dials; otherwise it passes the info through unchanged.
     */
    private ObservableSource updateCallPullMenu(boolean isSilent, CallPullInfo callPullInfo) throws Exception {
        if (isSilent) {
            if (menuAdapter != null) {
                // The pull-call entry is hidden when there is nothing to pull.
                menuAdapter.setCallPullHidden(callPullInfo == null);
                postUpdatePresence();
            }
            if (callPullInfo == null) {
                // A fresh item is built only so the list can find and drop the matching entry,
                // which relies on NavLink equality rather than identity.
                NavLink mv = createSideMenuItem(this.getApplicationContext(), R.array.menu_pullcall);
                if (menuItems != null) {
                    menuItems.remove(mv);
                }
            }
            return Observable.empty();
        } else {
            return Observable.just(callPullInfo);
        }
    }

    /**
     * Dials only for a non-silent request; stripSeparators removes formatting such as spaces and
     * dashes, so "555-0100" is dialled as "5550100", and the same stripped value is recorded as
     * the pulled number.
     */
    private ObservableSource pullCallToThisDevice(boolean isSilent, CallPullInfo callPullInfo) throws Exception {
        if (!isSilent) {
            if (callPullInfo != null && !TextUtils.isEmpty(callPullInfo.getNumber())) {
                Analytics.getInstance().setCallSource(null);
                DialManager.getInstance().setPulledCallNumber(PhoneNumberUtils.stripSeparators(callPullInfo.getNumber()));
                DialManager.getInstance().dial(this, PhoneNumberUtils.stripSeparators(callPullInfo.getNumber()), 1);
            } else {
                showErrorDialog(getString(R.string.error), getString(R.string.pull_call_error));
            }
        }
        return Observable.empty();
    }

    /**
     * Silent checks swallow errors so a background refresh never shows a dialog.
     */
    private void showCallPullError(boolean isSilent, Throwable throwable) throws Exception {
        if (!isSilent) {
            showErrorDialog(getString(R.string.error), getString(R.string.pull_call_error));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Nothing is rebuilt while the app is not active.
        if (!getAppState().isActive()) {
            return;
        }

        Logger.d("HomeScreenActivity", "{=} on configuration changed");

        // if after rotating the split view is enabled
        if (AppUtils.isSplitViewEnabled()) {
            applyAppearanceMode();
            //re-attach all fragement.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // The menu frame is expected to always hold a fragment, while the content frame may be
            // empty.
            ft.detach(menuFragment);
            if (contentFragment != null) {
                ft.detach(contentFragment);
            }
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            setContentView(R.layout.activity_home);
            getUiControls(null);
            bindViews(getWindow().getDecorView().getRootView());
            initUi();

            FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
            ft2.attach(menuFragment);
            if (contentFragment != null) {
                ft2.attach(contentFragment);
            }
            ft2.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();

            if (CallingModuleManager.getInstance().isCallActive()) {
                CallingModuleManager.getInstance().refreshCallView();
                updateCallProgressVisibility();
            }

            // when toggling the mode, refresh the phone number fragment
            refreshPhoneNumberFragment(getSupportFragmentManager());
        }

        if (getResources().getBoolean(R.bool.isTablet) || AppUtils.isLargeScreen()) {
            if (getAppState().isLandingPageChanged()) {
                Logger.d("HomeScreenActivity", "configuration changed & updating landing page");
                //  单图窗模式时, 不断的 POP_BACK_STACK 直到栈空
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }

                //now reorganize the UI
                getAppState().setLandingPageChanged(false);
                setContentView(R.layout.activity_home);
                getUiControls(null);
                bindViews(getWindow().getDecorView().getRootView());
                initUi();

            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                ft.detach(menuFragment);
                if (contentFragment != null) {
                    ft.detach(contentFragment);
                }
                ft.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setContentView(R.layout.activity_home);
                getUiControls(null);
                bindViews(getWindow().getDecorView().getRootView());
                initUi();

                FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
                ft2.attach(menuFragment);
                if (contentFragment != null) {
                    // In portrait with a dialog showing, the content fragment stays detached.
                    if (AppUtils.isLandscape() || isNoDialogShowing()) {
                        ft2.attach(contentFragment);
                    }
                }
                ft2.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();

                if (CallingModuleManager.getInstance().isCallActive()) {
                    updateCallProgressVisibility();
                }

                // A web view landing page in landscape hides the content pane and its toolbar.
                if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
                    if (AppUtils.isLandscape()) {
                        View contentFrame = findViewById(R.id.content_frame);
                        contentFrame.setVisibility(View.GONE);

                        View contentToolbar = findViewById(R.id.content_tool_bar);
                        contentToolbar.setVisibility(View.GONE);
                    }
                }

                if (getResources().getBoolean(R.bool.isTablet)) {
                    FragmentManager fragmentManager = getCommonDialogFragmentManager();
                    if (fragmentManager != null) {
                        Fragment dialFragment = fragmentManager.findFragmentByTag(DialPadFragment.TAG);
                        if (dialFragment != null && dialFragment.getView() != null && dialFragment.isVisible()) {
                            AppUtils.showKeyboard(this, dialFragment.getView());
                        }
                    }
                }

                popBackStackToRoot();
            }
        } else {
            runWhenReady(this::refreshContentFragment);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Show options menu on overflow menu button click
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toolbar.showOverflowMenu();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    public void hideSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            View v = getCurrentFocus();
            if (v != null)
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ex) {
            Logger.logException("HomeScreenActivity", ex.getMessage(), ex);
        }
    }

    private void addVoicemailMenuItem() {
        if (!AppUtils.isVoicemailEnabled()) {
            setMenuItemVisible(R.array.menu_voicemail, false);
        }
    }

    private void addCallPullMenuItem() {
        boolean isCallPullDisabled = getResources().getBoolean(R.bool.callpulldisabled);
        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        if (!isCallPullDisabled && ((configDetailsBean == null) || configDetailsBean.isCallPullEnabled())
                && !AppUtils.isCallPullRestricted()) {
            if (AppUtils.isCallPullSupported(this)) {
                addMenuItem(R.array.menu_pullcall, R.array.menu_divider_2);
            } else {
                setMenuItemVisible(R.array.menu_pullcall, false);
            }
        } else {
            setMenuItemVisible(R.array.menu_pullcall, false);
        }
    }

    private void addWebLinkMenuItems() {

        // create button web link
        Logger.d("HomeScreenActivity", "create Web link");
        NavLink buttonWebLink;

        Iterator<NavLink> iterator2 = menuItems.iterator();
        int haveAddedDivider = 0;
        while (iterator2.hasNext()) {
            NavLink mv2 = iterator2.next();
            if (mv2.getId() == getResources().getInteger(R.integer.menu_support_link_id)) {
                iterator2.remove();
            }

            // keep only the first web link divider
            if (mv2.getId() == getResources().getInteger(R.integer.menu_divider_id_3)) {
                if (haveAddedDivider != 0) {
                    iterator2.remove();
                }
                haveAddedDivider++;
            }
        }

        if (getDeploymentConfig() == null) {
            return;
        }

        LinkBean linkBean = getDeploymentConfig().getLinkBean();
        if (linkBean == null || !linkBean.isEnabled() || linkBean.getLinkSize() <= 0) {
            return;
        }

        ArrayList<NavLink> webLinks = null;
        List<LinkBean.Link> links = linkBean.getLinks();
        // show direct links, else a single support link item
        Logger.d("HomeScreenActivity", "Link type: " + linkBean.getType());
        // "direct" shows each enabled link with icons cycling through three; for example, the
        // fourth link gets weblink_1 again. i counts disabled links as well, so skipped links
        // still move the cycle along.
        if (linkBean.getType().equals("direct")) {
            if (links != null && links.size() > 0) {
                webLinks = new ArrayList<>();
                int[] link_icons = {R.drawable.weblink_1, R.drawable.weblink_2, R.drawable.weblink_3};
                int i = 0;
                for (LinkBean.Link link : links) {
                    if (link.isEnabled()) {
                        int drawableIcon = link_icons[i % 3];
                        buttonWebLink = new NavLink(getResources().getInteger(R.integer.menu_support_link_id), 0, drawableIcon);
                        buttonWebLink.setLink(link);
                        // Links are disabled while offline.
                        if (NetworkState.getInstance().isConnected(this)) {
                            buttonWebLink.setEnabled(true);
                        } else {
                            buttonWebLink.setEnabled(false);
                        }
                        webLinks.add(buttonWebLink);
                    }
                    i++;
                }
            }
        } else {
            // Any other type collapses into a single support links entry.
            if (links != null && links.size() > 0) {
                webLinks = new ArrayList<>();
                NavLink supportLink;
                supportLink = new NavLink(getResources().getInteger(R.integer.menu_support_link_id), R.string.support_links, R.drawable.link);
                webLinks.add(supportLink);
            }
        }


        if (webLinks != null && webLinks.size() > 0) {
            Logger.d("HomeScreenActivity", "web button links size: " + webLinks.size());
            NavLink def = new NavLink(getResources().getInteger(R.integer.menu_divider_id_3), 0, 0);
            // The links, led by a divider, are inserted where divider 3 sits, pushing the old
            // divider after them; if it is missing, nothing is added.
            int index = menuItems.indexOf(def);
            webLinks.add(0, def);
            if (index != -1) {
                menuItems.addAll(index, webLinks);
            }
        }

    }

    /**
     * The own contact record is looked up first, then the database by IMP id, then by user id;
     * openLink is called even if all of them find nothing.
     */
    public void fetchContactDetails(LinkBean.Link templateLink, boolean showLoader, boolean chatIconClicked) {
        Logger.d("HomeScreenActivity", "Fetch contact details ");
        if (showLoader) {
            AppUtils.showProgress(this, "");
        }
        ContactRecord contactInfo = null;
        ContactsManager manager = ContactsManager.getInstance();
        Contact2 ownContactInfo = manager.getOwnContact();
        contactInfo = manager.getContactRecord(ownContactInfo);
        if (contactInfo == null) {
            CallLogDatabase cellLogDatabase = ((IrisApp) getApplicationContext()).getDatabase();
            if (cellLogDatabase != null) {
                UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
                if (userProfileData != null) {
                    String impId = userProfileData.getImpId();
                    if (!TextUtils.isEmpty(impId)) {
                        contactInfo = cellLogDatabase.findContact(impId);
                    }

                    String userId = userProfileData.getUserId();
                    if (contactInfo == null && !TextUtils.isEmpty(userId)) {
                        contactInfo = cellLogDatabase.findContact(userId);
                    }
                }
            }
        }

        openLink(contactInfo, templateLink, chatIconClicked);
    }
}
