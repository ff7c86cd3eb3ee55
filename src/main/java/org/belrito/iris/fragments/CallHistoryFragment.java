/*
 * Shows the user's call history as a list and opens a contact or call-details view for a tapped
 * entry. Entries reach the list through a view model whose live data feeds onCallLogsLoaded, while
 * CallHistoryManager fetches logs from the server. A BwksManager observer then syncs the fetched
 * logs into the database and reloads the view model. A tap resolves a contact in stages: cached
 * directory contacts, a bridge-number cache, the phone lookup, and finally a background directory
 * search answered through the DirectoryListener callbacks. Deleting one entry uses an RxJava chain
 * and deleting all of them uses an AsyncTask. The callLogs, selectedCallLog and selectedPosition
 * fields are shared by the load, click, search and delete paths.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notification.AppNotificationManager;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.core.CallLogRequest;
import com.belrito.android.xsilibrary.core.ErrorPayload;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.errors.AccessDeniedException;
import com.belrito.android.xsilibrary.errors.ErrorResponseException;
import com.belrito.android.xsilibrary.errors.UnauthorizedException;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.bt.btcloudvoice.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.CallLogAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.contacts.BwksManager;
import org.belrito.iris.contacts.CallHistoryManager;
import org.belrito.iris.contacts.ContactLookup;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.ErrorLogManager;
import org.belrito.iris.contacts.NetworkState;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.AppNotification;
import org.belrito.iris.datamodel.ContactDetails;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactPhoneNumber;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.viewmodel.CallLogViewModel;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RecyclerHelper;

/**
 * Acts as listener for swipe-refresh, row taps, the dial-pad and swipe-delete buttons, and
 * directory search results. The search callbacks carry no reference to the tapped row, so they
 * depend on selectedCallLog, which the click path sets before starting a search.
 */
public class CallHistoryFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, DirectoryListener, RecyclerHelper.OnItemClickListener {
    /**
     * Log tag for every Logger call in this class, its static helpers and its nested classes.
     */
    public static final String TAG = "r";
    private View rootView;
    private RecyclerView callList;
    private CallLogAdapter adapter;
    /**
     * Handed to CallLogAdapter as its data, so it is changed in place with clear and addAll rather
     * than replaced. After a load it may end with an extra entry whose call id is "-1000",
     * appended in onCallLogsLoaded.
     */
    private ArrayList<CallLogEntry> callLogs = new ArrayList<>();
    /**
     * Entry the user last tapped. The asynchronous search callbacks and openCallDetails read it
     * later, so it has to stay set until they run.
     */
    private CallLogEntry selectedCallLog;
    /**
     * Adapter index of the tapped row, or NO_POSITION. After a reload it survives only if the
     * fresh entry at that index has the same formatted remote number; see clearStaleSelection.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set in onStop so that the next onStart fetches logs again. The first onStart after creation
     * skips this, because onViewCreated already requested them.
     */
    private boolean wasStopped;
    private View emptyView;
    private ListDividerDecoration dividerDecoration;
    private CallLogViewModel viewModel;
    private Toolbar toolbar;
    /**
     * Bound to the looper of the thread that creates the fragment, so both content observers get
     * onChange on that thread.
     */
    private Handler handler = new Handler();
    private ImageButton fabButton;
    /**
     * Registered with BwksManager in setupViews only while null, so re-creating the view does not
     * register it twice. onDestroy unregisters it and nulls it.
     */
    private CallLogObserver observer;

    /**
     * Kept as a field so the same observer instance is handed to observe. Each emission replaces
     * the whole shown list.
     */
    private Observer<List<CallLogEntry>> liveDataObserver = callLogEntries -> onCallLogsLoaded(callLogEntries);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In phone layout the menu goes through the activity's options menu. Otherwise
        // setupToolbarMenu and updateOptionsMenu work on the fragment's own toolbar menu.
        setHasOptionsMenu(isPhoneLayout());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_calls, container, false);

        Analytics.getInstance().trackScreen("Call History");

        ContactsObserver contactsObserver = new ContactsObserver(handler);
        // The observer is registered under the class's simple name, and onDestroyView unregisters
        // it with the same key. With no database, contact-change redraws are not received.
        CallLogDatabase database = ((IrisApp)getAppContext()).getDatabase();
        if (database != null)
             database.registerContentObserver(CallHistoryFragment.class.getSimpleName(), contactsObserver);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The observer is unregistered and notifications cleared only while the activity is still
        // running and not signing out.
        if (getActivity() != null && !getActivity().isFinishing() && !((HomeScreenActivity)getActivity()).isSigningOut()) {
            CallLogDatabase database = ((IrisApp) getAppContext()).getDatabase();
            if (database != null)
                database.unregisterContentObserver(CallHistoryFragment.class.getSimpleName());
            cancelNotification();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to this fragment, so the view model and its live data live as long as the
        // fragment does.
        viewModel = ViewModelProviders.of(this).get(CallLogViewModel.class);

        setupViews(view);
        setupRecyclerView();
        onViewsReady();

        // The database-backed live data is observed first, then fresh logs are requested from the
        // server. Server results reach the list only indirectly: a calllogs_update notification, a
        // database sync, then a calllogs_update/write notification that reloads the view model.
        viewModel.loadCallLogs().observe(this, liveDataObserver);
        loadCallLogs();
    }

    public void setupViews(final View rootView) {
        // Arguments for the base class's setupToolbar; the target marks this screen as the
        // recent-calls one.
        Bundle args = new Bundle();
        args.putSerializable("target", DeploymentModel.TargetType.RECENT_CALLS);
        args.putBoolean("leftMenu", true);

        toolbar = setupToolbar(args);
        setToolbarTitle(getString(R.string.call_history), null, null, null, null);
        updateToolbarTitle();
        emptyView = rootView.findViewById(R.id.nothingView);

        ImageView callsBig = (ImageView) rootView.findViewById(R.id.calls_big);
        AppUtils.tintImage(callsBig, R.color.SymbolicGray);

        TextView empty = (TextView) rootView.findViewById(R.id.emptyText);
        empty.setTextColor(BrandingHelper.resolveColor(getContext(), R.color.SecondaryText));

        if (observer == null) {
            observer = new CallLogObserver(handler);
            BwksManager.getInstance().registerObserver(observer);
        }


        AppUtils.getCallingProfile();
        fabButton = (ImageButton) rootView.findViewById(R.id.fab_image_button);
        // The icon takes the reverse button colour and the background tint takes the primary
        // button colour, both from the branding palette.
        fabButton.setColorFilter(BrandingHelper.resolveColor(getContext(), R.color.PrimaryButtonReverse), PorterDuff.Mode.SRC_ATOP);
        ViewCompat.setBackgroundTintList(fabButton, ColorStateList.valueOf(BrandingHelper.resolveColor(getAppContext(), R.color.PrimaryButton)));
        fabButton.setOnClickListener(this);
        updateFabVisibility();
    }

    /**
     * The dial-pad button shows only when a calling profile exists, the activity has the dial pad
     * enabled, and this screen is the landing page; otherwise it is hidden. During a call it stays
     * visible but is disabled and dimmed to 0.6 alpha.
     */
    public void updateFabVisibility() {
        if (AppUtils.getCallingProfile() != null) {
            if (((HomeScreenActivity) getActivity()).isDialpadEnabled()) {
                if (((HomeScreenActivity) getActivity()).getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {

                    boolean callInProgress = CallingModuleManager.getInstance().isCallInProgress();

                    fabButton.setAlpha((callInProgress ? 0.6f : 1.0f));
                    fabButton.setEnabled(!callInProgress);

                    fabButton.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        fabButton.setVisibility(View.GONE);
    }

    public void updateToolbarTitle() {
        // if not showing inside a composite view, update the toolbar title
        if (!(getParentFragment() instanceof TabContainerFragment)) {
            // Collapses any expanded action view, such as an open search field, before the title
            // is reset.
            toolbar.collapseActionView();
            setToolbarTitle(getString(R.string.call_history), null, null, null, null);
        }
    }

    /**
     * When not in phone layout the fragment owns its toolbar menu, so the prepare step runs on
     * that menu directly. In phone layout the activity is asked to rebuild its options menu, which
     * calls onPrepareOptionsMenu again.
     */
    public void updateOptionsMenu() {
        if (getActivity() != null) {
            if (!isPhoneLayout()) {
                onPrepareOptionsMenu(toolbar.getMenu());
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    public void setupRecyclerView() {
        if (dividerDecoration == null)
            dividerDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);

        callList = (RecyclerView) rootView.findViewById(R.id.call_list);

        updateOptionsMenu();

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getAppContext());
        callList.setLayoutManager(layoutManager);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setRefreshing(false);
        // The adapter works on the callLogs list itself, so later in-place changes need only
        // notifyDataSetChanged. This fragment is passed in as well.
        adapter = new CallLogAdapter(callList.getContext(), callLogs, this);
        // Stable ids let RecyclerView keep row identity across the full-data notifications used
        // everywhere in this class.
        adapter.setHasStableIds(true);
        callList.setAdapter(adapter);

        RecyclerHelper.attach(callList).setOnItemClickListener(this);

        // When the view is re-created, callLogs may still hold earlier entries, so the empty view
        // is set from them at once.
        if (callLogs != null && callLogs.size() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * The spinner shows only when nothing is listed yet, so a reload over existing rows happens
     * silently. requestCallLogs takes false for ordinary loads, and true for pull-to-refresh and
     * after a delete.
     */
    public void loadCallLogs() {
        if (callLogs == null || callLogs.size() <= 0)
            AppUtils.showProgress(getActivity(), "");

        CallHistoryManager.getInstance().requestCallLogs(false);
    }

    @Override
    public void onRefreshStateChanged(boolean enabled) {
        // Only the menu needs refreshing, since the delete item's state depends on network
        // availability.
        updateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (wasStopped) {
            wasStopped = false;
            CallHistoryManager.getInstance().requestCallLogs(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        wasStopped = true;
    }

    @Override
    public void onRefresh() {
        // The spinner stays on until the observer receives dismissprogress or
        // calllogs_update/write.
        swipeRefresh.setRefreshing(true);
        CallHistoryManager.getInstance().requestCallLogs(true);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        onCallLogClicked(position);
    }

    /**
     * Nothing happens without login info or with an empty list. Otherwise the address is resolved
     * in order: cached directory contacts found by number or name and narrowed by the display
     * name; a bridge-number check for a type-3 number; the phone lookup in showContactFromCache;
     * and last a background directory search. That search answers through onContactsChanged or
     * onError.
     */
    private void onCallLogClicked(int position) {
        if (XsiSessionManager.getInstance().getLoginInfo() == null)
            return;

        if ((position < 0) || (callLogs == null) || (callLogs.size() <= 0))
            return;

        selectedCallLog = (CallLogEntry) adapter.getItem(position);
        if (selectedCallLog != null) {

            String name = selectedCallLog.getDisplayAddress();
            // Separators are stripped only from phone numbers; for example "+1 555-0100" becomes
            // "+15550100". A non-numeric address is kept as it is.
            if (AppUtils.isPhoneNumber(name)) {
                name = PhoneNumberUtils.stripSeparators(name);
            }
            if (!TextUtils.isEmpty(name)) {
                // The position is recorded only for a usable address, so the highlight can be
                // restored after the list reloads.
                selectedPosition = position;
                // 1. see if the full number has a contact in cache
                List<Contact2> selectionContacts;
                if (AppUtils.isPhoneNumber(name))
                    selectionContacts = ContactsManager.getInstance().findContactsByNumber(name);
                else
                    selectionContacts = ContactsManager.getInstance().findContacts(name);

                // 2. search based on the name reported by the call log option
                Contact2 phoneContact = ContactsManager.getInstance().findContactByCallLogName(selectionContacts, selectedCallLog.getDisplayName());
                // attempt to use the type information from the contact
                if (phoneContact != null) {
                    // If a cached contact's type-3 number equals the tapped address, the contact
                    // is kept only when the bridge-number cache returns an entry, which is then
                    // resolved into a full contact. Otherwise phoneContact becomes null and the
                    // later stages run. Numbers of other types leave the found contact as it is.
                    List<ContactPhoneNumber> phoneNumbers = phoneContact.getPhoneNumbers();
                    if (phoneNumbers != null) {
                        for (ContactPhoneNumber phoneNumber : phoneNumbers) {
                            if (phoneNumber.getType().intValue() == 3) {
                                // lookup the number to see if it returns a contact with the get()
                                // if it is found use, if not null out the contact result
                                if (name.equalsIgnoreCase(phoneNumber.getNumber())) {
                                    Contact force = XsiSessionManager.getInstance().getCachedBridgeNumber(name, true);
                                    if (force != null) {
                                        phoneContact = ContactsManager.getInstance().resolveContact(force);
                                        break;
                                    }
                                    phoneContact = null;
                                }
                            }
                        }
                    }
                }

                // A resolved contact opens its details at once with the call log attached. The
                // tapped row is highlighted and redrawn.
                if (phoneContact != null) {
                    adapter.setSelectedCallLog(selectedCallLog);
                    Bundle args = new Bundle();
                    args.putSerializable("contactData", phoneContact);
                    args.putBoolean("contentView", !isPhoneLayout());
                    args.putSerializable("callLog", selectedCallLog);
                    ((HomeScreenActivity) getActivity()).openContactDetails(args);
                    adapter.notifyDataSetChanged();
                } else {
                    // showContactFromCache opens the profile on a hit, so it is called once. A
                    // network search starts only when the cache misses and no search for this
                    // number is already pending.
                    boolean shownFromCache = showContactFromCache(name);
                    if (!shownFromCache && !ContactsManager.getInstance().getPendingContactIds().contains(name)) {
                        AppUtils.showProgress(getActivity(), "");
                        final String number = name;
                        // The search runs off the UI thread. This fragment receives its results as
                        // the DirectoryListener.
                        new Thread(() -> lookupNumber(number)).start();
                    } else {
                        // Reached when the phone lookup already opened a profile (nothing more to
                        // do) or when a search for this number is pending, in which case call
                        // details open straight from the entry.
                        if (!shownFromCache)
                            runOnUiThread(() -> openCallDetailsFromLookup());
                    }
                }
            } else {
                // An empty address cannot be looked up, so it takes the failed-search path, which
                // opens call details for the entry.
                onError(null);
            }
        }
    }

    private void lookupNumber(String number) {
        ContactsManager.getInstance().dispatchSearch(true, number, null, this, -1, true);
    }

    private void openCallDetailsFromLookup() {
        openCallDetails();
    }

    public void clearSelection() {
        // Only the entry is forgotten. selectedPosition and the adapter highlight stay as they
        // are.
        selectedCallLog = null;
    }

    /**
     * Empties the shown list and its selection, so that the next load starts afresh.
     */
    public void clearCallLogs() {
        callLogs.clear();
        // clearSelectedPosition is told not to redraw, because refreshList below redraws the whole
        // list.
        clearSelectedPosition(false);
        if (adapter != null) {
            refreshList();
        }
    }

    @Override
    public int[] getMenuIds() {
        // The stored showDirectorySearch flag is refreshed whenever config details exist, and the
        // stored value is used when they do not. Search wins: on the landing page with directory
        // search on, only the search item is offered. Otherwise delete is offered while the list
        // has entries, and no items when it is empty.
        ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
        if (configDetails != null)
            PreferenceUtil.setUserBoolean("showDirectorySearch", configDetails.showDirectorySearch());

        boolean showDirSearch = PreferenceUtil.getUserBoolean("showDirectorySearch", false);

        if (showDirSearch && ((HomeScreenActivity) getActivity()).getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS)
            return new int[]{R.id.search_menu};
        else if ((callLogs != null) && (callLogs.size() != 0))
            return new int[]{R.id.action_delete};
        else
            return new int[]{};
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The delete item is enabled only with a network connection. Offline it is disabled and
        // its icon alpha drops to 130 of 255, about half opacity.
        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        if (deleteItem != null) {
            MenuItemCompat.setContentDescription(deleteItem, getString(R.string.delete_call_history_message));
            boolean isNetworkAvailable = NetworkState.getInstance().isConnected(getActivity());
            if (isNetworkAvailable) {
                deleteItem.setEnabled(true);
                deleteItem.getIcon().setAlpha(255);
            } else {
                deleteItem.setEnabled(false);
                deleteItem.getIcon().setAlpha(130);
            }
        }
    }

    @Override
    protected void setupToolbarMenu(Toolbar toolbar, final BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        // Inside a dialog fragment the menu is inflated through that fragment and given a close
        // icon. Otherwise the existing toolbar menu is cleared before inflating, so repeated setup
        // does not duplicate items, and the activity's navigation state is reset.
        if (fragment != null) {
            fragment.inflateMenu(toolbar, R.menu.main_menu, listener);
            onPrepareOptionsMenu(toolbar.getMenu());
            fragment.setNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, (View.OnClickListener) null);
        } else {
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            toolbar.setOnMenuItemClickListener(listener);
            onPrepareOptionsMenu(toolbar.getMenu());
            ((HomeScreenActivity) getActivity()).setNavigationState(false, (View.OnClickListener) null, -1);
        }
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        // Toolbar item clicks go through the same handler as the activity's options menu.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void setNavigationButton(boolean show, int resId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(true, listener, resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            // Deleting the whole history needs confirmation first.
            AppUtils.showAlertDialog(getActivity(),
                    getString(R.string.call_history),
                    getString(R.string.delete_call_history_message),
                    getString(R.string.cancel),
                    getString(R.string.delete_history),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete task starts only when the dialog reports BUTTON_NEGATIVE.
                            // Any other button closes the dialog and deletes nothing.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                AppUtils.showProgress(getActivity(), "");
                                CallHistoryFragment.DeleteCallLogTask task = new CallHistoryFragment.DeleteCallLogTask();
                                task.execute();
                            }
                        }
                    });
            return true;
        } else if (id == R.id.search_menu) {
            // Tablets open the directory inside a common dialog with fragment id 2007; phones show
            // the directory fragment directly.
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle args = new Bundle();
                args.putInt("fragmentId", 2007);
                ((HomeScreenActivity) getActivity()).showCommonDialog(args);
                return true;
            } else {
                ((HomeScreenActivity) getActivity()).showDirectoryFragment(null);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the rows, toggles the empty view and clears app notifications. With entries,
     * notifications are cleared only on the landing page; with an empty list they are always
     * cleared. The menu is refreshed last, because delete is offered only when entries exist.
     */
    private void refreshList() {
        if (adapter != null)
            adapter.notifyDataSetChanged();

        if ((callLogs != null) && (callLogs.size() > 0)) {
            emptyView.setVisibility(View.GONE);
            if (((HomeScreenActivity)Objects.requireNonNull(getActivity())).getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
                cancelNotification();
            }
        } else {
            cancelNotification();
            emptyView.setVisibility(View.VISIBLE);
        }
        updateOptionsMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: dispose the view model subscription, reset navigation, unregister and
        // null the BwksManager observer so a new instance can register later, reset the
        // CallHistoryManager instance, then notify the activity.
        if (viewModel != null)
            viewModel.disposeSubscription();

        ((HomeScreenActivity) getActivity()).setNavigationState(false, (View.OnClickListener) null, -1);
        if (observer != null) {
            BwksManager.getInstance().unregisterObserver(observer);
            observer = null;
        }
        CallHistoryManager.getInstance().resetInstance();
        ((HomeScreenActivity) getActivity()).onCallHistoryDestroyed();
    }

    @Override
    public void onClick(View view) {
        // The swipe-delete button carries its entry as the view tag.
        if (view.getId() == R.id.swipeDelete) {
            Logger.d(TAG, "Onclick of swipe delete button for call log entry");
            AppUtils.showProgress(getActivity(), "");
            final CallLogEntry callLogEntry = (CallLogEntry) view.getTag();
            if (callLogEntry != null) {
                // The delete runs on the io scheduler and its outcome is observed on the main
                // thread. Success triggers a forced server refresh, whose notifications later
                // dismiss the spinner; failure only hides the spinner.
                Observable.create(emitter -> deleteCallLogInBackground(callLogEntry, emitter))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> onDeleteSuccess(result), error -> onDeleteError(error));
            }
        } else if (view.getId() == R.id.fab_image_button) {
            // Tablets open the dial pad in a common dialog with fragment id 2002. Phones replace
            // the content frame and add the change to the back stack, so Back returns here.
            // commitAllowingStateLoss lets the change go through even after state has been saved.
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle args = new Bundle();
                args.putInt("fragmentId", 2002);
                ((HomeScreenActivity) getActivity()).showCommonDialog(args);
            } else {
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new DialPadFragment(), DialPadFragment.TAG).addToBackStack(DialPadFragment.TAG).commitAllowingStateLoss();
            }
        }
    }



    /**
     * Builds a delete request from the entry's call id, flags and enabled state, then sends it
     * synchronously, so it has to run off the main thread. It emits a single true and completes.
     * Any exception thrown inside the try, including from reading the flags, is logged and passed
     * to onError, which the subscriber routes to onDeleteError.
     */
    private static void deleteCallLogInBackground(CallLogEntry callLogEntry, ObservableEmitter emitter) throws Exception {
        try {
            CallLogRequest callInfo = new CallLogRequest();

            callInfo.setCallId(callLogEntry.getCallId());
            callInfo.setFlags(callLogEntry.getFlags().intValue());
            callInfo.setEnabled(callLogEntry.isEnabled());

            XsiSessionManager.getInstance().getXsiRequestManager(HttpManager.getInstance().getCredentials()).deleteCallLog(callInfo);
            emitter.onNext(true);
            emitter.onComplete();
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage(), ex);
            emitter.onError(ex);
        }
    }

    private void onDeleteSuccess(Object result) throws Exception {
        // The list is not edited from result. The posted call asks the server for fresh logs, and
        // the list updates through the observer chain.
        runOnUiThread(() -> refreshCallLogsFromServer());
    }

    private static void refreshCallLogsFromServer() {
        CallHistoryManager.getInstance().requestCallLogs(true);
    }

    private void onDeleteError(Throwable ex) throws Exception {
        // Only the spinner is hidden; the entry stays in the list and no error is shown.
        runOnUiThread(() -> hideProgress());
    }

    private static void hideProgress() {
        AppUtils.dismissProgress();
    }

    @Override
    public void onContactsChanged(ArrayList<Contact> contacts, List<AccountType> accountTypes, String id) {
        Logger.d(TAG, "onSearchCompleted " + id);
        if ((getActivity() == null) || getActivity().isFinishing()) {
            Logger.d(TAG, "HomeScreenActivity.getActivity is Null in CallsFragment.onSearchCompleted ");
            AppUtils.dismissProgress();
            return;
        }

        final HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        // A deferred launch returns before the spinner is dismissed or any screen is opened.
        if (activity.isDeferLaunch())
            return;

        // Records whether contact details were scheduled. If not, call details open instead, so
        // each callback that gets past the early returns opens exactly one screen.
        final boolean[] callbackScheduled = {false};
        if ((contacts != null) && (contacts.size() > 0)) {
            // we got a list, see if our list has an entry with a matching name
            Contact phoneContact = ContactsManager.getInstance().findByCallLogName(contacts, selectedCallLog.getDisplayName());
            if (phoneContact != null) {
                // A status note equal to the searched number marks a bridge-number entry; a cached
                // bridge-number contact then replaces the search result if one exists.
                if (id.equalsIgnoreCase(phoneContact.getStatusNote())) {
                    // got back an entry that contained bridge number, see if a matching cached record is found
                    Contact xsiContact = XsiSessionManager.getInstance().getCachedBridgeNumber(id, false);
                    if (xsiContact != null) {
                        phoneContact = xsiContact;
                    }
                }

                // The pager value is preferred and the manager value used only when pager is
                // empty. For example, an empty pager and a manager of "67890" give "67890".
                String contactId = TextUtils.isEmpty(phoneContact.getPager()) ? phoneContact.getManager() : phoneContact.getPager();
                if (!TextUtils.isEmpty(contactId)) {
                    ContactsManager.getInstance().cacheContactInfo(phoneContact, id);
                    // The contact is always cached under the searched number, and also under its
                    // own id unless that id equals the number ignoring case.
                    if (!contactId.equalsIgnoreCase(id)) {
                        ContactsManager.getInstance().cacheContactInfo(phoneContact, contactId);
                    }
                    callbackScheduled[0] = true;
                    runOnUiThread(() -> showContactById(contactId, activity));
                }
            }
        }

        if (!callbackScheduled[0]) {
            runOnUiThread(() -> openCallDetailsAfterSearch());
        }

        // The spinner is dismissed from whatever thread delivered the callback. The rows are then
        // redrawn to pick up the contact data cached above.
        AppUtils.dismissProgress();
        runOnUiThread(() -> refreshAdapter());
    }

    /**
     * Highlights the tapped row, then opens contact details by id rather than by passing the
     * contact object.
     */
    private void showContactById(String contactId, HomeScreenActivity activity) {
        adapter.setSelectedCallLog(selectedCallLog);
        Bundle arguments = new Bundle();
        arguments.putString("contactId", contactId);
        arguments.putBoolean("contentView", !isPhoneLayout());
        arguments.putSerializable("callLog", selectedCallLog);
        activity.openContactDetails(arguments);
    }

    private void openCallDetailsAfterSearch() {
        // if the return was null or it doesn't match the current entry
        // we are unavailable so show details on "this number"
        openCallDetails();
    }

    private void refreshAdapter() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onContactsFetched(ArrayList<Contact> contacts, String id, AccountType itemKey, int numberOfRecords) {
        // Partial results are only logged; the fragment acts only on onContactsChanged.
        Logger.d(TAG, "onSearchUpdated " + id);
    }

    /**
     * Returns true only when the phone lookup finds a contact id for the number, after asking the
     * activity to open that profile; false tells the caller to fall back. Only phone numbers
     * longer than four characters qualify: "2001" returns false at once, while "01632960000" is
     * looked up.
     */
    private boolean showContactFromCache(String name) {
        // 3. final step, if the name is phone number, look in phonebook for a record
        if ((TextUtils.isEmpty(name)) || (name.length() <= 4) || (!AppUtils.isPhoneNumber(name)))
            return false;
        ContactLookup.ContactInfo foundInfo = ContactLookup.getInstance().lookup(name);
        if ((foundInfo == null) || (foundInfo.getContactId() == null)) {
            return false;
        }

        adapter.setSelectedCallLog(selectedCallLog);
        ContactDetails contactDetails = new ContactDetails();
        contactDetails.setPhoneNumber(name);
        // Appending an empty string turns the id into a String, whatever its numeric type.
        contactDetails.setContactId(foundInfo.getContactId() + "");
        contactDetails.setDisplayName(foundInfo.getName());
        contactDetails.setContactType(2);
        contactDetails.setPhotoUri(foundInfo.getPhotoUri());

        Bundle arguments = new Bundle();
        arguments.putSerializable("contactInfo", contactDetails);
        arguments.putBoolean("contentView", !isPhoneLayout());
        ((HomeScreenActivity) getActivity()).openContactProfileLater(arguments);
        return true;
    }

    @Override
    public void onError(XsiException e) {
        Logger.d(TAG, "Search failed");
        if ((getActivity() != null) && !getActivity().isFinishing()) {
            AppUtils.dismissProgress();
            runOnUiThread(() -> openCallDetailsAfterFailure());
        } else {
            AppUtils.dismissProgress();
        }
    }

    private void openCallDetailsAfterFailure() {
        // if the return was null or it doesn't match the current entry
        // we are unavailable so show details on "this number"
        openCallDetails();
    }

    /**
     * Opens the profile view for an entry with no matching contact, taking the display name from
     * the adapter. It returns without doing anything when no entry is selected, for example after
     * clearSelection.
     */
    private void openCallDetails() {
        CallLogEntry entry = selectedCallLog;
        if (entry == null) {
            return;
        }
        adapter.setSelectedCallLog(selectedCallLog);
        ContactDetails contactDetails = new ContactDetails();
        CallHistoryManager.getInstance().getEntry(entry);
        contactDetails.setDisplayName(adapter.getDisplayName(entry));

        String unavailableContactNumber = entry.getDisplayAddress();
        // An empty address or a placeholder such as "Private", "Anonymous", "Unknown" or
        // "Unavailable", in any letter case, becomes an empty number.
        if (TextUtils.isEmpty(unavailableContactNumber) ||
                "Unavailable".equalsIgnoreCase(unavailableContactNumber) ||
                "Anonymous".equalsIgnoreCase(unavailableContactNumber) ||
                "Unknown".equalsIgnoreCase(unavailableContactNumber) ||
                "Private".equalsIgnoreCase(unavailableContactNumber)) {
            unavailableContactNumber = "";
        }
        contactDetails.setUnavailableNumber(unavailableContactNumber);
        Bundle arguments = new Bundle();
        arguments.putSerializable("contactInfo", contactDetails);
        arguments.putBoolean("unavailableContact", true);
        arguments.putBoolean("contentView", !isPhoneLayout());
        arguments.putSerializable("callLog", entry);
        ((HomeScreenActivity) getActivity()).openContactProfileLater(arguments);
    }

    /**
     * This gets called when the DB update is complete.
     */
    private void onCallLogsLoaded(List<CallLogEntry> logEntries) {
        // The spinner is dismissed here only on the landing page and only when data arrived.
        // Otherwise the observer notifications dismiss it.
        boolean isCallsLandingPage = ((HomeScreenActivity) getActivity()).getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS;

        if (logEntries != null && isCallsLandingPage)
            AppUtils.dismissProgress();

        // Runs before selectedCallLog is reassigned below, because it compares the old selection
        // with the fresh entry at the same index.
        clearStaleSelection(logEntries);

        callLogs.clear();
        if (logEntries != null && logEntries.size() > 0) {
            // Without an adapter the fresh entries are not added, and the list stays empty.
            if (adapter != null) {
                callLogs.addAll(logEntries);

                int height = callList.getHeight();
                int itemHeight = adapter.getItemHeight();

                // A trailing entry with call id "-1000" is added once the rows would fill the list
                // height minus one row. With a 300 px list and 60 px rows, 4 entries give 240 >=
                // 240, so it is added; 3 entries give 180 and it is not. Before layout the height
                // is 0, so any entries qualify.
                if (callLogs.size() * itemHeight >= (height - itemHeight)) {
                    CallLogEntry logEntry = new CallLogEntry();
                    logEntry.setCallId("-1000");
                    callLogs.add(logEntry);
                }

                // Re-binds the highlight to the entry now at the kept position.
                // clearStaleSelection has already dropped the position if the number there
                // changed.
                if ((selectedPosition != RecyclerView.NO_POSITION)
                        && (callLogs.size() > selectedPosition)) {
                    selectedCallLog = callLogs.get(selectedPosition);
                    adapter.setSelectedCallLog(selectedCallLog);
                }
            }
        }
        refreshList();
    }

    /**
     * Empty hook called from onViewCreated once the views and the list are set up.
     */
    public void onViewsReady() {
    }

    private void reloadAfterWrite() {
        AppUtils.dismissProgress();
        // Asks the view model to reload after the database write; the return value is not used
        // here.
        viewModel.loadCallLogs();
    }

    public void clearSelectedPosition(boolean refresh) {
        // The adapter highlight is removed only when the stored position still maps to an item,
        // and the list is redrawn only when refresh is true. The position is reset in every case.
        if (selectedPosition != RecyclerView.NO_POSITION && adapter != null && adapter.getItemCount() > selectedPosition) {
            CallLogEntry call = (CallLogEntry) adapter.getItem(selectedPosition);
            if (call != null) {
                adapter.setSelectedCallLog(null);
                if (refresh) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        selectedPosition = RecyclerView.NO_POSITION;
    }

    private void clearStaleSelection(List<CallLogEntry> freshCalls) {
        // Keeps selectedPosition only if the fresh list still has an entry at that index with the
        // same formatted remote number. A missing selection, no position, a list that is too short
        // or an empty number each reset it. Example: a selection at index 2 whose entry moves to
        // index 3 after a new call drops the position, because the entry now at 2 has a different
        // number.
        if (selectedCallLog == null || selectedPosition == RecyclerView.NO_POSITION || freshCalls == null || freshCalls.size() <= selectedPosition || TextUtils.isEmpty(selectedCallLog.getFormattedRemoteNumber())) {
            selectedPosition = RecyclerView.NO_POSITION;
            return;
        }

        CallLogEntry freshCall = freshCalls.get(selectedPosition);
        if (freshCall == null || !selectedCallLog.getFormattedRemoteNumber().equals(freshCall.getFormattedRemoteNumber())) {
            selectedPosition = RecyclerView.NO_POSITION;
        }
    }

    private boolean isPhoneLayout() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Phone layout means neither the recent-calls landing page nor a tablet. With no live
            // activity the answer defaults to true.
            return !(((HomeScreenActivity) getActivity()).getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS || getResources().getBoolean(R.bool.isTablet));
        } else {
            return true;
        }
    }

    private void cancelNotification() {
        // Clears all app notifications through the call controller, and does nothing when no
        // manager exists.
        AppNotificationManager notifsService = CallController.getInstance().getAppNotificationManager();
        if (notifsService != null)
            notifsService.clearNotifications();
    }

    /**
     * Reacts to BwksManager notifications by comparing the URI text ignoring case. dismissprogress
     * stops both spinners; calllogs_update syncs fetched logs into the database;
     * calllogs_update/write stops the spinners and reloads from the view model. Notifications that
     * arrive once the activity is gone are ignored, and exceptions are logged rather than thrown.
     */
    class CallLogObserver extends ContentObserver {
        CallLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);

                Activity activity = getActivity();
                if ((activity == null) || activity.isFinishing())
                    return;

                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    AppUtils.dismissProgress();
                    if (null != swipeRefresh)
                        swipeRefresh.setRefreshing(false);
                } else if (uri.toString().equalsIgnoreCase("observer:calllogs_update")) {
                    CallHistoryManager.getInstance().syncCallLogsToDatabase();
                } else if (uri.toString().equalsIgnoreCase("observer:calllogs_update/write")) {
                    AppUtils.dismissProgress();
                    if (null != swipeRefresh)
                        swipeRefresh.setRefreshing(false);
                    reloadAfterWrite();
                }
            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Redraws the rows when contact data changes: when the URI's first path segment matches the
     * contactsupdate string, or when the whole URI equals the vcardupdate string. Exceptions are
     * logged rather than thrown.
     */
    class ContactsObserver extends ContentObserver {
        ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);

                if (getActivity() == null)
                    return;

                if (uri != null) {

                    List<String> pathSegments = uri.getPathSegments();
                    if ((pathSegments != null)
                            && (pathSegments.size() > 0)
                            && (pathSegments.get(0).equalsIgnoreCase(getString(R.string.contactsupdate)))) {
                        adapter.notifyDataSetChanged();
                    }

                    String str_uri = uri.toString();
                    Logger.e(TAG, "Updating the Contacts screen " + str_uri);

                    if (str_uri.equals(getString(R.string.vcardupdate))) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Deletes the whole history on the server, then in the local database, off the main thread. If
     * server config item 218 is enabled, logs of type 0 are deleted; failing that, item 217
     * deletes all logs. With neither enabled no server call is made and errorCode stays 0. Error
     * codes are the server code from ErrorResponseException, -2 for unauthorized or access denied,
     * and -3 for any other XsiException.
     */
    class DeleteCallLogTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written in doInBackground and read in onDeleteFinished; AsyncTask makes the background
         * writes visible to onPostExecute.
         */
        public String errorMessage = null;
        public int errorCode = 0;

        @Override
        protected void onPreExecute() {
            errorMessage = null;
            errorCode = 0;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                BwksManager.ServerConfigItem item = BwksManager.getInstance().getServerConfigItem(218);
                if ((item != null) && item.isEnabled()) {
                    XsiSessionManager.getInstance().getXsiRequestManager(HttpManager.getInstance().getCredentials()).deleteCallLogsOfType(0);
                } else {
                    item = BwksManager.getInstance().getServerConfigItem(217);
                    if ((item != null) && (item.isEnabled())) {
                        XsiSessionManager.getInstance().getXsiRequestManager(HttpManager.getInstance().getCredentials()).deleteAllCallLogs();
                    }
                }
            } catch (ErrorResponseException e) {
                ErrorPayload error = e.getError();
                errorMessage = error.getMessage();
                errorCode = error.getCode();
            } catch (UnauthorizedException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (AccessDeniedException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (XsiException e) {
                errorMessage = e.getMessage();
                errorCode = -3;
            }

            // 1113 is treated as a successful delete as well
            if ((errorCode == 0) || (errorCode == 1113)) {
                // Local rows are cleared only when errorCode is 0 or 1113. Any other code keeps
                // them and returns false.
                CallLogDatabase database = null;

                // If no app context is available, the local rows stay but true is still returned.
                if (getAppContext() != null)
                    database = ((IrisApp) getAppContext()).getDatabase();

                if (database != null) {
                    database.clearCallLogs();
                }
                return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean deleteCompleted) {
            onDeleteFinished(deleteCompleted);
        }

        protected void onDeleteFinished(Boolean deleteCompleted) {
            // A failed delete is recorded as an app notification with its code and message. Unless
            // the code is -2, the call log file and the shown list are cleared and the position is
            // reset. Call tabs are also reloaded on the landing page when tabs are enabled and not
            // already reloading. A -3 or server error therefore still clears the shown list.
            AppUtils.dismissProgress();

            if (deleteCompleted == false) {
                Logger.d(TAG, "Error while delete the call log");
                AppNotification appNotification = new AppNotification(errorCode, errorMessage, System.currentTimeMillis());
                ErrorLogManager.getInstance().addNotification(appNotification);
            }

            if (errorCode != -2) {
                CallHistoryManager.getInstance().deleteCallLogFile();
                callLogs.clear();
                selectedPosition = RecyclerView.NO_POSITION;

                if (getActivity() != null) {
                    boolean isCallsLandingPage = ((HomeScreenActivity) getActivity()).getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS;

                    // reload calltabs on delete call history
                    if (AppUtils.isCallTabsEnabled() && isCallsLandingPage && !((HomeScreenActivity) getActivity()).isCallTabsReloading()) {
                        ((HomeScreenActivity) getActivity()).reloadCallTabs(false);
                    }
                }
                refreshList();
            }
        }
    }
}
