/*
 * Shows the participants of a conference call as a list that can be refreshed by swiping. The
 * participants arrive as a serialized vector of directory contacts under the "participantlist"
 * argument. On an io thread, each one is matched by its stripped work number: first against local
 * contacts, then against a directory search whose hit is cached. If neither matches, a local
 * contact is built from the participant's own number, email and company. Resolved contacts collect
 * in a list that the adapter shares. On tablets, their display names go to a presence lookup that
 * receives this fragment as its Retrofit callback. The fragment registers for call-end events in
 * onCreate, drops them in onDestroyView, and pops itself once a call ends and the call UI is
 * hidden.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import org.belrito.iris.datamodel.db.Contact2;
import com.bt.btcloudvoice.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ConferenceParticipantsRecyclerAdater;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.GoogleApiManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConferenceParticipantsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, EndCallListener , Callback<PresenceInfoResponse>{

	public static final String TAG = ConferenceParticipantsFragment.class.getSimpleName();
	private Toolbar toolbar;
	@BindView(R.id.swipeContainer)
	SwipeRefreshLayout swipeRefreshLayout;
	@BindView(R.id.recycler_view)
	RecyclerView mConferenceParticipantsRecyclerView;
	private ConferenceParticipantsRecyclerAdater participantsAdapter;
	/**
	 * Presence entries shown by the adapter; onComplete appends to it and onResponse replaces its
	 * contents.
	 */
	private List<PresenceBean> participants;
	/**
	 * Shared by reference with the adapter, so it is cleared and filled in place; assigning a new
	 * list would leave the adapter showing the old one.
	 */
	private List<Contact2> contacts;
	/**
	 * Read from the "participantlist" argument in setupViews; loadParticipants iterates it on each
	 * load and refresh.
	 */
	private Vector<com.belrito.android.xsilibrary.directory.Contact> participantList;
	/**
	 * Kept so onDestroyView can dispose a lookup that is still running.
	 */
	private DisposableObserver participantsDisposable;
	@BindView(R.id.progressBar)
	ProgressBar progressBar;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is used only on phones; tablets leave it off.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
		// Paired with removeEndCallListener in onDestroyView.
		CallingModuleManager.getInstance().addEndCallListener(this);
	}

	@Nullable
	@Override

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_conferenceparticipant, null, false);
		// Fills the @BindView fields, so the swipe layout, list and progress bar are usable only
		// after this call.
		ButterKnife.bind(this, v);
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must come first, because it creates the lists and adapter that loadParticipants clears
		// and fills.
		setupViews(view);
		loadParticipants();
	}

	public void setupViews(View view){
		toolbar = getToolbar();
		setToolbarTitle(getString(R.string.conference), null, null, null, null);
		toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setRefreshing(false);
		WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getAppContext());
		// layout manager
		mConferenceParticipantsRecyclerView.setLayoutManager(layoutManager);
		// requireNonNull throws if the fragment is already detached from its activity.
		mConferenceParticipantsRecyclerView.addItemDecoration(new ListDividerDecoration(Objects.requireNonNull(getActivity()), R.color.transparent, R.dimen.left_right_margin));
		participants = new ArrayList<>();

		contacts = new ArrayList<>();
		if (getArguments() != null){
			// If there are no arguments, participantList keeps its previous value.
			participantList = (Vector<com.belrito.android.xsilibrary.directory.Contact>) getArguments().getSerializable("participantlist");
		}
		// The adapter receives the same list objects this fragment later mutates.
		participantsAdapter = new ConferenceParticipantsRecyclerAdater(getActivity(), contacts, participants);
		mConferenceParticipantsRecyclerView.setAdapter(participantsAdapter);


	}

	public void loadParticipants(){
		// Filled by the filter step on the io thread and read in onComplete on the main thread.
		final List<String> names = new ArrayList<>();
		// Clearing first keeps a refresh from duplicating rows.
		contacts.clear();
		participants.clear();
		setProgressVisible(true);
		participantsDisposable = (DisposableObserver)
		Observable.fromIterable(participantList).flatMap(new Function() {
					@Override
					public Object apply(Object o) throws Exception {
						// Each participant maps to a one-item Observable holding its resolved
						// Contact2.
						return lookUpContact((com.belrito.android.xsilibrary.directory.Contact) o);
					}

					public ObservableSource<Contact2> lookUpContact(com.belrito.android.xsilibrary.directory.Contact source) throws Exception {


						com.belrito.android.xsilibrary.directory.Contact resolvedContact = null;
						// Separators are stripped so the lookup key has the same form as the cache
						// key used below.
						String myNumber = PhoneNumberUtils.stripSeparators(source.getWorkNumber());

						Contact2 ret = null;
						List<Contact2> listLocalContacts = ContactsManager.getInstance().findContacts(myNumber);
						ArrayList<com.belrito.android.xsilibrary.directory.Contact> xsiListLocalContacts = ContactsManager.getInstance().toContactInfoList(listLocalContacts);

						// A local hit is taken only when findMatchingContact picks one; otherwise
						// resolvedContact stays null and the directory search runs.
						if (xsiListLocalContacts != null && xsiListLocalContacts.size() > 0) {
							resolvedContact = ContactsManager.getInstance().findMatchingContact(xsiListLocalContacts);
							ret = ContactsManager.getInstance().resolveContact(resolvedContact);
						}

						// look up the book
						if (resolvedContact == null) {
							ArrayList<com.belrito.android.xsilibrary.directory.Contact> searchXsiResults = XsiSessionManager.getInstance().findDirectoryContacts(myNumber);
							if (searchXsiResults != null && searchXsiResults.size() > 0) {
								resolvedContact = ContactsManager.getInstance().findMatchingContact(searchXsiResults);
							}

							if (resolvedContact != null) {
								ret = ContactsManager.getInstance().resolveContact(resolvedContact);
								ContactsManager.getInstance().cacheContactByKey(ret, PhoneNumberUtils.stripSeparators(source.getWorkNumber()));
							}
						}

						// Otherwise create a local contact from the participant's details
						if (ret == null) {
							// For example, a participant with an empty email gets its work number
							// as first name; with an email, the email becomes the first name, and
							// the company becomes the last name in both cases.
							ret = ContactsManager.getInstance().createLocalContact(source.getWorkNumber());
							ret.setMobilePhone(source.getWorkNumber());
							ret.setFirstName(TextUtils.isEmpty(source.getEmail()) ? source.getWorkNumber():source.getEmail());
							ret.setLastName(source.getCompany());
						}
						return Observable.just(ret);
					}
				}).filter(new Predicate() {
					@Override
					public boolean test(Object contact) throws Exception {
						// Besides dropping nulls, this records the display name of every contact
						// kept, for the presence lookup in onComplete.
						return addIfPresent((Contact2) contact);
					}

					public boolean addIfPresent(@Nullable Contact2 contact) throws Exception {
						if (contact != null) {
							names.add(contact.getDisplayName());
							return true;
						}
						return false;
					}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new DisposableObserver() {

					@Override
					public void onNext(Object contact) {
						addContact((Contact2) contact);
					}

					public void addContact(Contact2 contact) {
						// The adapter is not notified per item; one notifyDataSetChanged in
						// onComplete covers the whole batch.
						contacts.add(contact);
					}

					@Override
					public void onError(Throwable e) {
						Logger.d(TAG, e.getMessage());
						setProgressVisible(false);
						// The swipe layout field can already be nulled by unbinding when this runs
						// late.
						if(swipeRefreshLayout != null)
							swipeRefreshLayout.setRefreshing(false);
					}

					@Override
					public void onComplete() {
						setProgressVisible(false);
						// Presence is requested only on tablets and only when at least one name
						// was collected; its returned list is appended to participants.
						if (AppUtils.isTablet() && names.size() > 0) {
							participants.addAll(GoogleApiManager.getInstance().resolveParticipants(names, ConferenceParticipantsFragment.this));
						}
						if(swipeRefreshLayout != null)
							swipeRefreshLayout.setRefreshing(false);
						participantsAdapter.notifyDataSetChanged();
					}

		});
	}



	@Override
	public int[] getMenuIds() {
		// The add action appears only when the call controller allows adding participants;
		// otherwise an empty array yields no menu items.
		if(CallingModuleManager.getInstance().getCallController().canAddParticipants()) {
			return new int[]{R.id.action_add};
		}
		return new int[0];
	}

	@Override
	protected void setupToolbarMenu(Toolbar toolbar, BaseDialogFragment helper, Toolbar.OnMenuItemClickListener listener) {
		helper.inflateMenu(toolbar, R.menu.main_menu, listener);
		// Prepared straight after inflating so item visibility matches the current state.
		onPrepareOptionsMenu(toolbar.getMenu());
		helper.setNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
	}

	@Override
	protected boolean onMenuItemSelected(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	@Override
	protected void setNavigationButton(boolean visible, int icon, View.OnClickListener listener) {
		((HomeScreenActivity)getActivity()).setNavigationState(visible,v-> closeFragment(), R.drawable.action_top_nav_arrow);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_add) {
			Bundle bundle = new Bundle();
			// Opens the new-call screen with type 3 in its bundle.
			bundle.putInt("type",3);
			((HomeScreenActivity)Objects.requireNonNull(getActivity())).showNewCallFragment(bundle, getFragmentManager());
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRefresh() {
		// A swipe reloads the whole list from participantList.
		swipeRefreshLayout.setRefreshing(true);
		loadParticipants();
	}

	@Override
	public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
		PresenceInfoResponse presenceInfoResponse = response.body();
		// Only a non-empty user list replaces participants; a null body or empty list leaves the
		// current entries in place.
		if(presenceInfoResponse != null && presenceInfoResponse.getUsers() != null && presenceInfoResponse.getUsers().size() > 0) {
			// Add all the conference participants to the participants list
			participants.clear();
			participants.addAll(presenceInfoResponse.getUsers());
			// The adapter notification is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					participantsAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {

	}

	@Override
	public void onCallEnded() {
		Logger.d(TAG, "onCallEnded");
		// The activity must be a HomeScreenActivity, because the cast below depends on it.
		if(getActivity() != null && getActivity() instanceof HomeScreenActivity){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.d(TAG, "on call ended remove conferenceparticipant fragment");
					// The fragment pops only when the call UI is hidden and this fragment is the
					// one in content_frame.
					if(getActivity() != null && !CallController.getInstance().isCallUiVisible() && getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConferenceParticipantsFragment){
						((HomeScreenActivity)getActivity()).popBackStackIfNeeded(getResources().getBoolean(R.bool.isTablet));
					}
				}
			});
		}
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Disposing stops a running lookup from delivering to views that are gone.
		if(participantsDisposable != null && !participantsDisposable.isDisposed()){
			participantsDisposable.dispose();
		}
		CallingModuleManager.getInstance().removeEndCallListener(this);
	}

	private void setProgressVisible(boolean visible){
		progressBar.setVisibility(visible ? View.VISIBLE:View.GONE);
	}

	public void closeFragment(){
		// With a second call, its dialog is shown before leaving.
		if(CallingModuleManager.getInstance().hasSecondCall()){
			CallingModuleManager.getInstance().showSecondCallDialog();
		}else{
			CallingModuleManager.getInstance().hasCallChooser();
		}
		// Pops back to the entry named TAG inclusively, removing this fragment and anything
		// stacked above it.
		Objects.requireNonNull(getFragmentManager()).popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
