package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.bt.btcloudvoice.R;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.belrito.iris.adapters.ItemAdapter;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.SquaredLinearLayoutManager;
import org.belrito.iris.datamodel.AppNotification;
import org.belrito.iris.datamodel.NavLink;
import org.belrito.iris.events.EventListener;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.CallsTabFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.SearchFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.contacts.ErrorLogManager;
import org.belrito.iris.contacts.MessageRepository;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Callback;

/**
 * Home screen host: side drawer menu, toolbars, notification sliding layer and the landing page's
 * content fragment; also receives notification log, search, menu and connection callbacks.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ItemAdapter.ItemClickListener, EventListener {

    private View rootView;
    private RelativeLayout emptyStateLayout;
    private TextView callRoomLabel;
    private TextView joinRoomLabel;
    private TextView emptyMessageText;
    private RelativeLayout bannerLayout;
    private ImageView avatarImage;

    MenuItem searchMenuItem;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;

    private RecyclerView recyclerView;
    private ItemAdapter menuAdapter;
    private DrawerLayout drawerLayout;
    private ArrayList<NavLink> menuItems;

    private SlidingLayer slidingLayer;

    private TextView headerView;
    private TextView footerView;

    private View.OnClickListener clickListener;
    private MenuCheckedChangeListener checkedChangeListener;

    private Drawable defaultNavIcon;

    private ViewGroup callProgressBar;

    private Dialog dialog;
    private Handler handler = new Handler();
    private boolean callEnded = false;
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

    private BroadcastReceiver presenceReceiver;
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

    /**
     * Rebuilds the side menu in place so an existing adapter keeps the same list; the adapter and
     * its listeners are created only on the first call, later calls only schedule a refresh.
     */
    public void updateSliderMenu() {
        Logger.d("HomeScreenActivity", "update slider menu");
        if (menuItems == null) {
            menuItems = new ArrayList<>();
        } else {
            menuItems.clear();
        }

        // Order matters: static entries first, then web links, voicemail and call pull, so their
        // positions in the drawer follow this sequence.
        menuItems.addAll(buildSideMenuItems(this, R.array.leftslidemenu));
        addWebLinkMenuItems();
        addVoicemailMenuItem();

        addCallPullMenuItem();

        if (menuAdapter == null) {
            menuAdapter = new ItemAdapter(this, menuItems, this);
            menuAdapter.setOnClickListener(this);
            // The long-click listener is attached only when long press is not supported by
            // AppUtils; the condition is inverted relative to its name, so keep it as is.
            if (!AppUtils.supportsLongPress()) {
                menuAdapter.setOnLongClickListener(this);
            }

            checkedChangeListener = new MenuCheckedChangeListener();
            menuAdapter.setCheckedChangeListener(checkedChangeListener);
        } else {
            // Posted to the root view so the refresh runs after the current layout pass rather
            // than while the list is being rebuilt.
            rootView.post(this::refreshMenuItemsLater);
        }
    }

    private void refreshMenuItemsLater() {
        postUpdatePresence();
    }

    public void scheduleDialpadUpdate() {
        handler.post(this::updateDialpadVisibility);
    }

    /**
     * A missing config counts as enabled, so the dial pad shows until config says otherwise.
     */
    public boolean isDialpadEnabled() {
        final ConfigDetailsBean configDetailsBean = getConfigDetails();
        return configDetailsBean == null || configDetailsBean.isDialpadDisplayEnabled();
    }

    /**
     * Items are matched by equality with a freshly built item, so NavLink equality must identify
     * the menu entry; nothing happens when the list is null or lacks the item.
     */
    private void removeMenuItem(int menuId, boolean checked) {
        final NavLink item = createSideMenuItem(this, menuId);
        if (menuItems != null && menuItems.contains(item)) {
            menuItems.remove(item);
            postUpdatePresence();
        }
    }

    /**
     * Inserts just before the anchor entry; if the anchor is absent the item is silently not
     * added, yet a refresh is still posted. Assumes menuItems is non-null.
     */
    private void insertMenuItem(int menuId, int anchorId) {
        final NavLink item = createSideMenuItem(this, menuId);
        if (!menuItems.contains(item)) {
            // The VoIP entry is always inserted disabled.
            if (menuId == R.array.menu_usevoip) {
                item.setEnabled(false);
            }

            final NavLink anchor = createSideMenuItem(this, anchorId);
            final int pos = menuItems.indexOf(anchor);
            if (pos != -1) {
                menuItems.add(pos, item);
            }

            postUpdatePresence();
        }
    }

    /**
     * Syncs the dial pad menu check state with the calling module, then closes an empty dial pad:
     * as a dialog on tablets, by popping its back stack entry on phones.
     */
    private void updateDialpadVisibility() {
        final boolean enabled = isDialpadEnabled();
        if (enabled && menuAdapter != null) {
            // When the dial pad is the landing page it has no toggle entry to update.
            if (getLandingPageType() != DeploymentModel.TargetType.DIAL_PAD) {
                final NavLink item = createSideMenuItem(this, R.array.menu_dialpad);
                if (menuItems != null && menuItems.contains(item)) {
                    item.setChecked(!CallingModuleManager.getInstance().isDialpadHidden());
                    // Replaces the equal entry with the new instance so the updated checked state
                    // is what the adapter shows.
                    menuItems.set(menuItems.indexOf(item), item);
                    postUpdatePresence();
                }
            }

            if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
                CallHistoryFragment fragment = (CallHistoryFragment) getSupportFragmentManager()
                        .findFragmentByTag(CallHistoryFragment.TAG);
                if (fragment != null) {
                    fragment.updateFabVisibility();
                }
            }

            Fragment dialpadFragment = null;
            if (getResources().getBoolean(R.bool.isTablet)) {
                FragmentManager fragMgr = getCommonDialogFragmentManager();
                if (fragMgr != null) {
                    dialpadFragment = fragMgr.findFragmentByTag(DialpadFragment.TAG);
                }
            } else {
                dialpadFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }

            // On phones the content frame may hold any fragment, so the type check guards the
            // cast.
            if (dialpadFragment != null && dialpadFragment instanceof DialpadFragment) {
                final DialpadFragment dialpad = (DialpadFragment) dialpadFragment;
                // Only an empty dial pad is closed, so digits the user typed are never discarded.
                if (dialpad.getEnteredLength() == 0) {
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        dismissCommonDialog();
                    } else {
                        try {
                            // Popping can throw IllegalStateException after state is saved; the
                            // dial pad then just stays open.
                            getSupportFragmentManager().popBackStack(DialpadFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } catch (IllegalStateException ex) {
                            // ignored
                        }
                    }
                }
            }
        }
    }

    public void refreshSearchFragment() {
        SearchFragment issearchFragment = (SearchFragment) getSupportFragmentManager()
                .findFragmentByTag(SearchFragment.TAG);

        if (issearchFragment != null) {
            issearchFragment.refreshContent();
        }
    }

    /**
     * Binds views and applies branding colors; must run before onViewReady, which uses rootView,
     * recyclerView and callProgressBar.
     */
    @Override
    public void getUiControls(View rootView) {
        drawerLayout = findViewById(R.id.DrawerLayout);
        secondaryToolbar = findViewById(R.id.menu_tool_bar);
        toolbar = findViewById(R.id.content_tool_bar);
        emptyStateLayout = findViewById(R.id.network_error_bar);
        this.rootView = findViewById(R.id.slider);
        recyclerView = findViewById(R.id.RecyclerView);
        this.callProgressBar = findViewById(R.id.call_progress_bar);

        defaultNavIcon = ContextCompat.getDrawable(this, R.drawable.action_menu);
        AppUtils.tintDrawable(defaultNavIcon, R.color.PrimaryText);

        secondaryToolbar.setBackgroundColor(BrandingHelper.resolveColor(this, R.color.PrimaryBackground));
        secondaryToolbar.setNavigationIcon(defaultNavIcon);

        toolbar.setBackgroundColor(BrandingHelper.resolveColor(this, R.color.PrimaryBackground));
        setSupportActionBar(toolbar);
        // Assumes setSupportActionBar above produced a non-null action bar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        callRoomLabel = findViewById(R.id.callRoomId);
        callRoomLabel.setOnClickListener(this);
        callRoomLabel.setTextColor(BrandingHelper.resolveColor(this, R.color.TertiaryBackground));

        joinRoomLabel = findViewById(R.id.joinRoomId);
        joinRoomLabel.setOnClickListener(this);
        joinRoomLabel.setTextColor(BrandingHelper.resolveColor(this, R.color.TertiaryBackground));

        bannerLayout = findViewById(R.id.rooms_layout_root);

        emptyMessageText = findViewById(R.id.no_item_selected);
        emptyMessageText.setTextColor(BrandingHelper.resolveColor(this, R.color.DimmedText));
        emptyMessageText.setBackgroundColor(BrandingHelper.resolveColor(this, R.color.ContentBackground));
    }

    /**
     * A null view means nothing was restored, so the landing page's fragment is opened; messaging
     * is the fallback for any other landing type.
     */
    private void onViewReady(View view) {

        // Without a restored view, open the landing page's fragment
        if (view == null) {

            if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
                showPrimaryWebFragment(false);
            } else if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
                showCallsFragment((Bundle) null, null);
            } else if (getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD) {
                showDialPad(null, null);
            } else {
                showMessages();
            }
        }

        updateEmptySelectionText();

        // On tablets the slider width is a fraction of screen width: large tablets use one third;
        // otherwise below 600 px uses 60%, up to 800 px uses 50%, wider uses 43%. Example: 700 px
        // wide gives 350 px.
        if (getResources().getBoolean(R.bool.isTablet)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            if (AppUtils.isLargeTablet()) {
                layoutParams.width = metrics.widthPixels / 3;
            } else {
                if (metrics.widthPixels < 600) {
                    layoutParams.width = (int) (metrics.widthPixels * 0.6);
                } else if (metrics.widthPixels <= 800) {
                    layoutParams.width = (int) (metrics.widthPixels * 0.5);
                } else {
                    layoutParams.width = (int) (metrics.widthPixels * 0.43);
                }
            }
            rootView.setLayoutParams(layoutParams);
        }

        setupDrawerAndSlider();
    }

    private void setupDrawerAndSlider() {

        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Listener registration is delayed one second, so notification log callbacks are not
        // delivered during the first second after setup.
        handler.postDelayed(HomeScreenActivity.this::registerPresenceListener, 1000);

        recyclerView.setLayoutManager(new SquaredLinearLayoutManager(this));

        callProgressBar.setOnClickListener(this);
        refreshRecentCallsOrDialpad();
        if (!AppUtils.isRefreshSuspended()) {
            refreshHttpData();
        }

        // Opening the drawer refreshes its content each time; the whole body is guarded so a
        // failure is logged instead of crashing the UI.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

                try {
                    if (menuAdapter != null) {
                        // Timer duration is 360000 ms, six minutes.
                        CallingModuleManager.getInstance().startTimer(360000L);
                        hideSoftKeyboard();

                        // The banner shows the last notification in the log, assuming
                        // getNotifications() has at least as many entries as getCount() reports.
                        if (ErrorLogManager.getInstance().getCount() > 0) {
                            menuAdapter.getBanner().setVisibility(View.VISIBLE);
                            AppNotification notification = (AppNotification) ErrorLogManager.getInstance().getNotifications()
                                    .get(ErrorLogManager.getInstance().getNotifications().size() - 1);
                            menuAdapter.getBanner().setNotification(getApplicationContext(), notification);
                        } else {
                            menuAdapter.getBanner().setVisibility(View.GONE);
                        }

                        // Notification bar update with a 10000 ms, ten second, value.
                        updateNotificationBarWith(10000L, false);
                        if (!AppUtils.isRefreshSuspended()) {
                            refreshHttpData();
                        }

                        cancelRoomRequest();
                        updateRoomButtons();
                        postUpdatePresence();
                    }

                } catch (Exception exception) {
                    Logger.logException("HomeScreenActivity", exception.getMessage(), exception);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // A web view landing page is reloaded when the drawer closes with no content
                // fragment over it.
                if (isContentFragmentGone() && (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW)) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
                    if (fragment != null) {
                        ((WebViewFragment) fragment).reloadContent();
                    }
                }
                // The menu list always reopens scrolled to the top.
                if (recyclerView.getLayoutManager() != null) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        updateCallPullMenu(true, null, -1);

        // The listener is created once and reused, so repeated setup does not build a new lambda
        // each time.
        if (clickListener == null) {
            clickListener = HomeScreenActivity.this::toggleDrawer;
        }
        secondaryToolbar.setNavigationOnClickListener(clickListener);

        colorOverflowButton();
        initSlidingLayer();
    }

    private void registerPresenceListener() {
        ErrorLogManager.getInstance().addListener(this);
    }

    /**
     * Returns true for a fixed set of codes, for 1025 only while visual voicemail is enabled, and
     * for 1018 only when the config's link type is not "direct". Without config, codes outside the
     * fixed set return false.
     */
    private boolean isSpecialNotificationCode(int code) {
        if (code == 1005 ||
                code == 1006 ||
                code == 1007 ||
                code == 1009 ||
                code == 1013 ||
                code == 1014 ||
                code == 1015 ||
                code == 1034) {
            return true;
        } else if (code == 1025 && CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
            return true;
        } else {
            ConfigDetailsBean configDetailsBean = getConfigDetails();
            if (configDetailsBean != null) {
                LinkBean bean = configDetailsBean.getLinkBean();

                // Compares with getType() as receiver, so a link bean with a null type would throw
                // here.
                return code == 1018 && bean != null && !bean.getType().equals("direct");
            }

            return false;
        }
    }


    private void toggleDrawer(View v) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    private void refreshHttpData() {
        HttpManager.getInstance().requestOwnVCardAsync();
    }

    public void cancelHttpRequests() {
        HttpManager.getInstance().fetchUserPresence((Callback) null);
    }

    private void initSlidingLayer() {
        slidingLayer = findViewById(R.id.slidingLayer);

        // Passes -5 as the stick position to SlidingLayer.
        slidingLayer.setStickTo(-5);

        // Full width, fixed height, aligned to the parent's bottom
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
        rlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rlp.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        slidingLayer.setLayoutParams(rlp);

        // Handle the click events for the close image, the notification panel and the more link.
        avatarImage = findViewById(R.id.cancel);
        Drawable drawable = avatarImage.getDrawable();
        if (drawable != null) {
            // Mutated before tinting so the tint stays on this view's drawable instead of the
            // shared drawable resource state.
            AppUtils.tintDrawable(drawable.mutate(), R.color.TertiaryContentText);
        }

        avatarImage.setOnClickListener(this);

        View slidingView = findViewById(R.id.notificationPanel);
        slidingView.setOnClickListener(this);

        headerView = findViewById(R.id.notification);
        footerView = findViewById(R.id.notificationCount);

        TextView moreView = findViewById(R.id.more);
        moreView.setOnClickListener(this);
        moreView.getPaint().setUnderlineText(true);
    }

    /**
     * Shows the notification in the sliding layer; the count line is hidden when the log is empty,
     * and the close image is shown only for codes 1012 and 1018. Assumes initSlidingLayer has run.
     */
    public void updateNotificationBar(AppNotification notification) {
        headerView.setText(notification.getMessage());

        if (ErrorLogManager.getInstance().getCount() > 0) {
            footerView.setVisibility(View.VISIBLE);
            footerView.setText(String.format(getString(R.string.notification_count), ErrorLogManager.getInstance().getCount()));
        } else {
            footerView.setVisibility(View.GONE);
        }

        if (notification.getCode() == 1012 || notification.getCode() == 1018) {
            avatarImage.setVisibility(View.VISIBLE);
        } else {
            avatarImage.setVisibility(View.GONE);
        }

        dispatchNotification(notification);

        updateHamburgerIcon();
    }

    /**
     * Counts only non-null entries from the fragment manager's list.
     */
    private int countFragments() {
        int count = 0;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (Fragment fragment : fragments) {
            if (fragment != null) {
                count++;
            }
        }

        return count;
    }

    /**
     * Root screen means one back stack entry, one fragment, no content fragment, or the landing
     * page's own fragment in the content frame; calls tab and recent calls both count for the
     * recent calls landing page.
     */
    private boolean isOnRootScreen() {
        DeploymentModel.TargetType landPageType = getLandingPageType();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        return getSupportFragmentManager().getBackStackEntryCount() == 1
                || countFragments() == 1
                || isContentFragmentGone() ||
                fragment != null &&
                        (landPageType == DeploymentModel.TargetType.MESSAGING && fragment instanceof MessagingFragment ||
                                landPageType == DeploymentModel.TargetType.RECENT_CALLS &&
                                        (fragment instanceof RecentCallsFragment || fragment instanceof CallsTabFragment));
    }

    /**
     * Badge priority on the hamburger icon: notification log entries, then unread voicemail, then
     * unread messages on a web view landing page with messaging, then missed calls; otherwise the
     * plain icon. Only changed on the root screen.
     */
    private void updateHamburgerIcon() {

        if (isOnRootScreen()) {

            Drawable navIcon = null;
            if (ErrorLogManager.getInstance().getCount() > 0) {
                Logger.e("HomeScreenActivity", "Updating the Hamburger Icon");
                navIcon = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_notification);
                if (navIcon != null) {
                    // Layer indexes 0, 1 and 3 of drawer_with_notification are tinted separately,
                    // so the drawable must keep at least four layers in that order.
                    AppUtils.tintDrawable(((LayerDrawable) navIcon).getDrawable(3), R.color.AppNotification);
                    AppUtils.tintDrawable(((LayerDrawable) navIcon).getDrawable(1), R.color.PrimaryBackground);
                    AppUtils.tintDrawable(((LayerDrawable) navIcon).getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallingModuleManager.getInstance().getUnreadVoiceMailCount() > 0) {
                Logger.e("HomeScreenActivity", "Updating the VM Hamburger Icon");
                navIcon = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);
                if (navIcon != null) {
                    AppUtils.tintDrawable(((LayerDrawable) navIcon).getDrawable(0), R.color.PrimaryText);
                }
            } else if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW
                    && AppUtils.isMessagingEnabled()
                    && MessageRepository.getInstance().getUnreadCount() > 0) {
                Logger.e("HomeScreenActivity", "Updating the Messages Hamburger Icon");
                navIcon = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);
                if (navIcon != null) {
                    AppUtils.tintDrawable(((LayerDrawable) navIcon).getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallingModuleManager.getInstance().getMissedCallCount() > 0) {
                Logger.e("HomeScreenActivity", "Updating the VM Hamburger Icon");
                navIcon = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);
                if (navIcon != null) {
                    AppUtils.tintDrawable(((LayerDrawable) navIcon).getDrawable(0), R.color.PrimaryText);
                }
            } else {
                // Recreated lazily in case it was never set in getUiControls.
                if (defaultNavIcon == null) {
                    defaultNavIcon = ContextCompat.getDrawable(this, R.drawable.action_menu);
                    AppUtils.tintDrawable(defaultNavIcon, R.color.PrimaryText);
                }
            }

            navIcon = navIcon == null ? defaultNavIcon : navIcon;

            secondaryToolbar.setNavigationIcon(navIcon);
            secondaryToolbar.setNavigationContentDescription(R.string.side_menu_icon);
        }
    }

    /**
     * Assumes menuAdapter exists, i.e. updateSliderMenu has already run.
     */
    public void dispatchNotification(AppNotification notification) {
        if (menuAdapter.getBanner() != null) {
            menuAdapter.getBanner().setNotification(this, notification);
        }
    }

    /**
     * Safe to call from any thread; the toggle itself runs on the UI thread.
     */
    public void toggleSlidingLayerOnUi() {
        runOnUiThread(this::toggleSlidingLayerState);
    }

    private void toggleSlidingLayerState() {
        if (slidingLayer.isOpen()) {
            slidingLayer.close(true);
        } else {
            slidingLayer.open(true);
        }
    }

    @Override
    public void onContactSortChanged() {
        // Stored sort preferences are applied only when the custom setting flag is on; otherwise
        // defaults are restored. Both stored values default to true.
        if (PreferenceUtil.getUserBoolean("contactDisplaySortSettings", false)) {
            AppUtils.displayFirstNameFirst = PreferenceUtil.getUserBoolean("displayFirstNameFirst", true);
            AppUtils.sortByFirstName = PreferenceUtil.getUserBoolean("sortByFirstName", true);
        } else {
            AppUtils.resetContactSortSettings();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key is consumed so it never opens the options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        configureSearchMenu(menu);

        return true;
    }
}
