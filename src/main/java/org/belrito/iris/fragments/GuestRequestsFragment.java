/*
 * Lists pending requests from MucInfoHelper and lets the user accept or reject them. createAdapter
 * takes the requests list from MucInfoHelper.getRequests, and reloadRequests refills that same
 * list object on first display, on pull-to-refresh, after an expiry alert, and when
 * RequestsObserver sees the join-update URI. Between onStart and onStop the observer is registered
 * with both MucInfoHelper and CallLogDatabase. Accept and reject choose a MucInfoHelper call by
 * the request's info type, show a progress dialog and report the outcome with a toast.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bt.btcloudvoice.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.GuestRequestsAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.ErrorLogManager;
import org.belrito.iris.contacts.MucInfoHelper;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.util.AppUtils;

public class GuestRequestsFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "ad";
    /**
     * Created once in onCreate, so onStart and onStop register and unregister the same instance.
     */
    private ContentObserver observer;

    private View rootView;

    private RecyclerView requestsList;
    private GuestRequestsAdapter adapter;
    /**
     * Built when the fragment is constructed, on that thread's looper; RequestsObserver callbacks
     * are delivered through it.
     */
    private Handler handler = new Handler();
    private View emptyView;

    private List<MUCInfo> requests;

    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        observer = new RequestsObserver(handler);
        // Unlike GroupsFragment, the options menu is enabled only on tablets.
        setHasOptionsMenu(getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_superrecyclerview, null, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // initViews must set requestsList before createAdapter attaches the adapter, and
        // createAdapter must set requests and adapter before reloadRequests refills them.
        initViews(v);

        createAdapter();

        initBindings();

        reloadRequests();
    }

    public void initViews(View parent) {
        getToolbar();

        setToolbarTitle(getString(R.string.guest_requests), null, null, null, null);

        emptyView = parent.findViewById(R.id.nothingView);

        requestsList = (RecyclerView) parent.findViewById(R.id.recycler_view);

        swipeRefresh = (SwipeRefreshLayout) parent.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setRefreshing(false);

        RecyclerView.LayoutManager manager = new WrapContentLinearLayoutManager(getAppContext());
        requestsList.setLayoutManager(manager);
        // On first creation the adapter field is still null here; createAdapter attaches the real
        // adapter right after.
        requestsList.setAdapter(adapter);

    }

    @Override
    public void onStart() {
        super.onStart();
        MucInfoHelper.getInstance().registerObserver(observer);

        IrisApp irisApp = (IrisApp) getAppContext();

        CallLogDatabase callLogDatabase = irisApp.getDatabase();
        if (callLogDatabase != null) {
            // Registered under the class's simple name. unregisterContentObserver uses the same key, so the
            // two names must match.
            callLogDatabase.registerContentObserver(GuestRequestsFragment.class.getSimpleName(), observer);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MucInfoHelper.getInstance().unregisterObserver(observer);
        IrisApp irisApp = (IrisApp) getAppContext();
        CallLogDatabase callLogDatabase = irisApp.getDatabase();
        if (callLogDatabase != null) {
            callLogDatabase.unregisterContentObserver(GuestRequestsFragment.class.getSimpleName());
        }
    }

    public void createAdapter() {
        // The list returned by MucInfoHelper becomes the adapter's data; reloadRequests later
        // clears and refills this same object.
        requests = MucInfoHelper.getInstance().getRequests();

        adapter = new GuestRequestsAdapter(getContext(), requests);
        adapter.setClickListener(this);

        requestsList.setAdapter(adapter);
    }

    public void reloadRequests() {

        List<MUCInfo> updateReq = MucInfoHelper.getInstance().getRequests();
        requests.clear();

        // A null or empty fetch leaves the list empty, shows the empty view and sets error state
        // 1012 in ErrorLogManager; otherwise the requests are copied in and the empty view is
        // hidden.
        if (updateReq != null && updateReq.size() != 0) {
            requests.addAll(updateReq);
            emptyView.setVisibility(View.GONE);
        } else {
            ErrorLogManager.getInstance().setErrorState(1012, true);
            emptyView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
        // The pull-to-refresh spinner stops after every reload; the gesture stays available.
        swipeRefresh.setRefreshing(false);
    }


    @Override
    protected void setupToolbarMenu(final Toolbar toolbar, final BaseDialogFragment menuHelper,
                                    final Toolbar.OnMenuItemClickListener menuItemClickListener) {
        // The menu is inflated first, so onPrepareOptionsMenu sees its items.
        menuHelper.inflateMenu(toolbar, R.menu.dialpad, menuItemClickListener);

        onPrepareOptionsMenu(toolbar.getMenu());

        menuHelper.setNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }


    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void setNavigationButton(boolean show, int iconRes, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(show, listener, iconRes);
    }

    public void initBindings() {
    }

    @Override
    public void onRefresh() {
        // reloadRequests reads straight from MucInfoHelper and turns the spinner off itself, so
        // one refresh completes within this call.
        swipeRefresh.setEnabled(true);
        reloadRequests();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.accept:

                // The accept button's tag is read as the row's MUCInfo; an expired request stops
                // here because checkExpired has already shown its alert.
                final MUCInfo acceptReq = (MUCInfo) v.getTag();

                if (checkExpired(acceptReq)) {
                    return;
                }

                io.reactivex.Observable<String> singleObservable;

                // Info type 2 uses the guest call with the IQ id, room JID and participant nick;
                // every other type passes the whole MUCInfo.
                if (acceptReq.getMucInfoType() == 2) {
                    singleObservable = MucInfoHelper.getInstance().acceptGuestRequest(acceptReq.getIqId(), acceptReq.getRoomJid(), acceptReq.getParticipantNick());
                } else {
                    singleObservable = MucInfoHelper.getInstance().acceptRequest(acceptReq);
                }

                AppUtils.showProgress(getActivity(), "");
                // Subscribing starts the request; success and error both dismiss the progress
                // dialog shown just before and then toast the result.
                singleObservable.subscribe(values -> onAcceptSuccess(acceptReq, values), error -> onAcceptError(error));

                break;

            case R.id.reject:

                final MUCInfo rejectReq = (MUCInfo) v.getTag();

                // Reject does no expiry check, unlike accept, and picks its call by info type in
                // the same way.
                io.reactivex.Observable<String> rejectObservable = null;

                if (rejectReq.getMucInfoType() == 2) {
                    rejectObservable = MucInfoHelper.getInstance().rejectGuestRequest(rejectReq.getIqId(), rejectReq.getRoomJid(), rejectReq.getParticipantNick());
                } else {
                    rejectObservable = MucInfoHelper.getInstance().rejectRequest(rejectReq);
                }

                AppUtils.showProgress(getActivity(), "");
                rejectObservable.subscribe(values -> onRejectSuccess(rejectReq, values), error -> onRejectError(error));

                break;
        }
    }

    private void onAcceptSuccess(final MUCInfo acceptReq, String values) throws Exception {
        AppUtils.dismissProgress();
        // The progress dialog is dismissed even when detached; the toast is shown only while an
        // activity is attached.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.request_accepted, getRequesterName(acceptReq)), Toast.LENGTH_SHORT).show();
        }
    }

    private void onAcceptError(Throwable error) throws Exception {
        AppUtils.dismissProgress();
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    private void onRejectSuccess(final MUCInfo acceptReq, String values) throws Exception {
        AppUtils.dismissProgress();
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.request_declined, getRequesterName(acceptReq)), Toast.LENGTH_SHORT).show();
        }
    }

    private void onRejectError(Throwable error) throws Exception {
        AppUtils.dismissProgress();
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    class RequestsObserver extends ContentObserver {

        public RequestsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            if (getActivity() == null) {
                return;
            }

            // The join-update URI, compared ignoring case, reloads the list from MucInfoHelper;
            // the contacts-update URI, compared exactly, only rebinds the existing rows when an
            // adapter exists.
            if (uri.toString().equalsIgnoreCase(getString(R.string.mucgcjoinupdate))) {
               reloadRequests();

            } else if (uri.toString().equals(getString(R.string.contactsupdate)) && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Picks a display name in order: the formatted first and last name; then, for a request whose
     * type is not 2 and which has a participant nick, the mobile phone of a matching contact or
     * else the nick itself; otherwise the inviter JID. A null request gives an empty string. For
     * example, a type 1 request with no name and an unknown nick returns the nick.
     */
    private String getRequesterName(MUCInfo req) {

        if (req != null) {
            String requesterName = AppUtils.formatDisplayName(req.getFirstName(), req.getLastName());
            if (!TextUtils.isEmpty(requesterName)) {
                return requesterName;
            }

            if (req.getMucInfoType() != 2 && !TextUtils.isEmpty(req.getParticipantNick())) {
                Contact2 contact = ContactsManager.getInstance().findContact(req.getParticipantNick());
                if (contact != null) {
                    return contact.getMobilePhone();
                }
                return req.getParticipantNick();
            }

            return !TextUtils.isEmpty(req.getInviterJid()) ? req.getInviterJid() : "";
        }

        return "";
    }

    private boolean checkExpired(MUCInfo req) {
        if (req != null) {
            // A positive timeout means the request's own timeout, in seconds, is used. Otherwise
            // the limit is 60 s. For example, a 30 s timeout expires once now is more than
            // createdTs + 30000 ms.
            long timeOutInMills = req.getTimeout() > 0 ?
                    TimeUnit.SECONDS.toMillis(req.getTimeout()) :
                    TimeUnit.SECONDS.toMillis(60);

            // When expired, an alert with no title is shown and its OK button reloads the list;
            // returning true tells onClick to stop. A null request or one still within its limit
            // returns false.
            if (System.currentTimeMillis() > (timeOutInMills + req.getCreatedTs())) {
                AppUtils.showAlertDialog(getActivity(), "",
                        getString(R.string.request_timeout),
                        getString(R.string.ok), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reloadRequests();
                            }
                        });

                return true;
            }
        }

        return false;
    }
}
