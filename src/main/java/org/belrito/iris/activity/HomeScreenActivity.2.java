package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.chat.Conversation;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.Contact2;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.ItemAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.calling.ui.CallScreenFragment;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.AnyWhereLocationFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.EditableSettingsFragment;
import org.belrito.iris.fragments.EmptyFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listener.EventListener;
import org.belrito.iris.listener.SessionState;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.DialManager;
import org.belrito.iris.contacts.GoogleApiManager;
import org.belrito.iris.managers.IntentDispatcher;
import org.belrito.iris.contacts.NetworkHelper;
import org.belrito.iris.managers.PermissionHelper;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.repository.ScfModuleManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PasswordNavigator;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
		View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		ItemAdapter.ItemClickListener, EventListener {

	MenuItem menuItem;

	private DrawerLayout drawerLayout;
	private ViewGroup callProgressBar;
	private Toolbar toolbar;
	private Toolbar secondaryToolbar;
	private ItemAdapter menuAdapter;

	// *********************************************************************************************
	// Class Members
	// *********************************************************************************************
	private HomeBroadcastReceiver connectionReceiver = new HomeBroadcastReceiver();
	private BroadcastReceiver presenceReceiver;
	private BroadcastReceiver callReceiver;

	private SessionState locationListener;

	private Status connectionStatus;
	private GoogleApiClient googleApiClient;

	private LocationRequest locationRequest = null;

	private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

	private Intent pendingIntent;
	private boolean deferLaunch;
	private AppInitializer appController;
	private Intent missedCallIntent;
	private Handler handler = new Handler();

	private List<BroadcastReceiver> trackedReceivers = new ArrayList<>();

	private void handleDeepLink(Intent intent) {
		String linkType = intent.getStringExtra("launch-type");
		List<String> targets = intent.getStringArrayListExtra("recipients");
		String deepLinkAction = intent.getStringExtra("launch-action");
		// Only an empty action or "call" is accepted; any other action ends the deep link here.
		if (!TextUtils.isEmpty(deepLinkAction) && !"call".equalsIgnoreCase(deepLinkAction)) {
			Logger.d("HomeScreenActivity", "Action not supported " + deepLinkAction);
			return;
		}

		// With no link type, the calling module gets the raw action and targets, which may be
		// null.
		if (TextUtils.isEmpty(linkType)) {
			CallingModuleManager.getInstance().handleDeepLink(deepLinkAction, targets);
			return;
		}

		if (targets == null || targets.size() <= 0) {
			return;
		}
		// Only the first recipient is used; the rest of the list is ignored.
		String targetNumber = targets.get(0);

		if ("number".equalsIgnoreCase(linkType)) {
			Logger.d("DeepLink", "Calling Number thru deep link : number=" + targetNumber);
			// Spaces are removed before normalising, so "01 23" is dialled as "0123".
			dialDeepLinkNumber(AppUtils.normalizeDialNumber(targetNumber.replace(" ", "")));
		} else {
			Logger.d("DeepLink",
					"Calling Room thru deep link : type=" + linkType + ", recipient=" + targetNumber);
			Contact contact = ((IrisApp) getApplicationContext()).getDataManager()
					.getContactById(targetNumber);
			String bridge = null;
			if (contact != null) {

				// A "contact" link dials the contact's own number and never looks for bridge
				// details.
				if ("contact".equalsIgnoreCase(linkType)) {
					String number = AppUtils.getContactNumber(contact);
					Logger.d("DeepLink", "Calling Number thru deep link : number=" + targetNumber);
					dialDeepLinkNumber(number);
					return;
				}

				List<ContactNumber> nums = contact.getNumbers();
				if (nums != null) {
					// The first number of type 3 carries the bridge details
					for (ContactNumber number : nums) {
						if (number.getType().intValue() != 3) {
							continue;
						}

						bridge = XsiSessionManager.getBridgeAddress(number.getNumber());

						Logger.d("DeepLink",
								"Deep link invocation. Found bridge details in DB for " + targetNumber
										+ "\tBridge: " + bridge + ", roomId: " + number.getRoomId());
						break;
					}
				}
			}

			// With no bridge found, whether the contact is missing or has no type-3 number, the
			// lookup runs on a worker thread behind a dialog.
			if (bridge == null) {
				AppUtils.showDialog(this, "");

				new Thread(() -> fetchDeepLinkContact(targetNumber, linkType)).start();
			} else {
				Analytics.getInstance().logEvent(null);
				DialManager.getInstance().dialStoredContact(this, contact, 1);
			}
		}

	}

	/**
	 * Runs off the main thread; the dialling calls are posted back with runOnUiThread. On failure
	 * it only logs.
	 */
	private void fetchDeepLinkContact(final String number, final String linkType) {
		Logger.d("DeepLink", "Deep link Requesting contact details for " + number);
		Contact2 contact = XsiSessionManager.getInstance().findContactByNumber(number);
		if (contact != null) {
			if ("contact".equalsIgnoreCase(linkType)) {
				Contact localContact = ContactsManager.getInstance().resolveContact(contact);
				String localNumber = AppUtils.getContactNumber(localContact);
				runOnUiThread(() -> startCallToNumber(localNumber));
			} else {
				Analytics.getInstance().logEvent(null);
				runOnUiThread(() -> startCallToContact(contact));
			}

		} else {
			Logger.d("DeepLink", "Deep link invocation failed for type " + linkType + " for " + number);
		}
	}

	private void startCallToNumber(String number) {
		DialManager.getInstance().dialNumber(this, number, 1);
	}

	private void startCallToContact(Contact2 contact) {
		DialManager.getInstance().dialWithVCard(this, contact, 1);
	}

	/**
	 * The database read runs on a worker thread; a message is opened on the UI thread only if it
	 * is found.
	 */
	private void loadMessageAsync(String id) {
		new Thread(() -> loadMessage(id)).start();
	}

	private void loadMessage(String id) {
		MessageBean bean = ((IrisApp) getApplication()).getDataManager().getMessageById(id);
		if (bean == null) {
			return;
		}
		runOnUiThread(() -> showLoadedMessage(bean));
	}

	private void showLoadedMessage(MessageBean bean) {
		openMessage(bean);
	}

	private void openChatWithRecipients(String recipient, List<String> recipients,
			String recipientId) {
		new Thread(() -> openRecipientChat(recipient, recipientId, recipients))
				.start();
	}

	/**
	 * Runs on a worker thread. Lookup order: messaging conversation, then stored messages, then a
	 * new chat built from bare recipient numbers. If all three are empty, nothing opens.
	 */
	private void openRecipientChat(final String recipient, final String recipientId,
			final List<String> recipients) {

		IrisApp irisApp = (IrisApp) getApplication();

		if (AppUtils.isMessagingSupported()) {
			Conversation conversation = ScfModuleManager.getInstance()
					.findConversation(recipient);
			if (conversation != null) {
				MessageBean msg = ScfModuleManager.getInstance()
						.toMessageBean(conversation);
				runOnUiThread(() -> showMessage(msg));
				return;
			}
		}

		ArrayList<MessageBean> msges = irisApp.getDataManager()
				.searchMessages(recipient, 1, recipientId);
		if (msges != null && msges.size() != 0) {
			runOnUiThread(() -> showFirstMessage(msges));
			return;
		}
		if (recipients != null && recipients.size() != 0) {
			List<Contact2> contacts = new ArrayList<>();
			// Each number becomes a placeholder contact whose id is the number and whose other
			// text fields are empty strings.
			for (String number : recipients) {
				Contact2 contact = new Contact2();
				contact.setNumber(number);
				contact.setId(number);
				contact.setFirstName("");
				contact.setLastName("");
				contact.setDisplayName("");
				contact.setEmail("");
				contact.setMobile("");
				contact.setExtension("");
				contacts.add(contact);
			}
			runOnUiThread(() -> openContactList(contacts, recipientId));
			return;
		}
	}

	private void showMessage(MessageBean msg) {
		openMessage(msg);
	}

	private void openContactList(List<Contact2> contacts, String conversationType) {
		// A conversation type of "chat" starts chat type 2; any other value, null included, starts
		// type 4.
		launchNewChat(false, contacts, "chat".equalsIgnoreCase(conversationType) ? 2 : 4);
		AppUtils.resetPendingChat();
	}

	private void showFirstMessage(ArrayList<MessageBean> msges) {
		openMessage(msges.get(0));
	}

	/**
	 * The config's value overrides the resource default; the resource value is passed as the
	 * fallback.
	 */
	private int getPasswordExpiryWarnDays() {
		ConfigDetailsBean bean = AppUtils.getConfigDetails();
		if (bean != null) {
			return bean.getPasswordExpiryWarnBeforeDays(getResources()
					.getInteger(com.bt.btcloudvoice.R.integer.passwordExpiryWarnBeforeDays));
		}
		return getResources().getInteger(com.bt.btcloudvoice.R.integer.passwordExpiryWarnBeforeDays);
	}

	private void checkPasswordExpiry() {
		if (!AppUtils.isPasswordExpiryCheckEnabled()) {
			return;
		}
		UserProfileData data = XsiSessionManager.getInstance().getUserProfileData();
		if (data != null) {
			String passwordExpiresDays = data.getPasswordExpiresDays();
			if (!TextUtils.isEmpty(passwordExpiresDays)) {
				long expiryDays = AppUtils.parseExpiryDays(passwordExpiresDays);
				long warnBeforeDays = getPasswordExpiryWarnDays();
				Logger.d("HomeScreenActivity",
						"Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:"
								+ passwordExpiresDays + "]");
				// Zero or negative days means the password has already expired, which opens the
				// update page instead of the warning.
				if (expiryDays > 0L && expiryDays <= warnBeforeDays) {
					// lastShownTime is read per user id, so each signed-in user has their own
					// once-a-day limit.
					long lastShownTime = PreferenceUtil.getInstance()
							.getPasswordExpiryDialogTime(HttpManager.getInstance().getUserId());
					// The warning is shown at most once a day
					if (System.currentTimeMillis() >= lastShownTime + 86400000L) {
						Logger.d("HomeScreenActivity", "Displaying Password Expiry dialog");
						AppUtils.showPasswordExpiryDialog(this, expiryDays);
					}
				} else if (expiryDays <= 0L) {
					Logger.d("HomeScreenActivity",
							"Launching the Update Password page since the password was already expired.[ExpiryDays:"
									+ passwordExpiresDays + "]");
					PasswordNavigator.openUpdatePassword(this);
				}
			}
		} else {
			Logger.d("HomeScreenActivity", "User profile Data is null, skipping expiry check");
			// With no profile data, a pending sign-out flag is cleared before signOut so the
			// sign-out runs only once.
			if (PreferenceUtil.getAppBoolean("connect.app.SIGN_OUT", false)) {
				PreferenceUtil.putAppBoolean("connect.app.SIGN_OUT", false);
				signOut(false);
			}
		}
	}

	private void checkTokenExpiry() {
		Long expiryTime = PreferenceUtil.getTokenExpiryTime();
		// -1 means no expiry time is stored; the stored value is in seconds and is scaled to
		// milliseconds below.
		if (expiryTime.longValue() != -1L) {
			Long expiryMillis = expiryTime * 1000L;
			long toHours = TimeUnit.MILLISECONDS.toHours(expiryMillis - System.currentTimeMillis());
			Logger.d("HomeScreenActivity",
					"Checking the token expiration to show the dialog asking the user to relogin. [ExpiryDays:"
							+ expiryMillis + "]");
			// Whole days left before the token expires; only the last four days are reported
			int daysLeft = Integer.MAX_VALUE;
			// toHours is truncated toward zero, so 96h30m left gives 96 and reports 3 days; 100
			// hours left gives 100 and reports nothing.
			if (toHours > 72L && toHours <= 96L) {
				daysLeft = 3;
			} else if (toHours > 48L && toHours <= 72L) {
				daysLeft = 2;
			} else if (toHours > 24L && toHours <= 48L) {
				daysLeft = 1;
			} else if (toHours <= 24L) {
				daysLeft = 0;
			}
			if (daysLeft <= 3) {
				AppUtils.showTokenExpiryDialog(this, Integer.valueOf(daysLeft));
			}
		}
	}

	public void onConfigDownloadComplete() {
		// Posted to the handler so the fragment work below runs on the main thread.
		handler.post(() -> handleConfigDownloadComplete());
	}

	private void handleConfigDownloadComplete() {
		Logger.d("HomeScreenActivity", "On config download complete");
		Fragment fragment = getSupportFragmentManager().findFragmentById(com.bt.btcloudvoice.R.id.menu_frame);
		if (!isContentFragmentGone(fragment) && fragment instanceof PrimaryWebFragment && getAppConfig() != null
				&& getAppConfig().getDeploymentModel() != null) {
			LinkBean.Link landingPageLink = getAppConfig().getDeploymentModel().getLandingPageLink();
			if (landingPageLink != null && !TextUtils.isEmpty(landingPageLink.getUrl())) {
				PrimaryWebFragment webFragment = (PrimaryWebFragment) fragment;
				String currentUrl = webFragment.getUrl();
				// The same URL with a page already loaded only updates the link; otherwise the
				// page is reloaded from scratch.
				if (landingPageLink.getUrl().equals(currentUrl) && !TextUtils.isEmpty(webFragment.getLoadedPage())) {
					webFragment.updateLink(getAppConfig().getDeploymentModel().getLandingPageLink());
				} else {
					Logger.d("HomeScreenActivity", "Refresh landing page");
					webFragment.setPageLoaded(false);
					webFragment.setLink(getAppConfig().getDeploymentModel().getLandingPageLink());
					webFragment.reload();
				}
			}
		}
	}

	public void refreshToolbarForContent() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(com.bt.btcloudvoice.R.id.content_frame);
		if (fragment != null && !(fragment instanceof EmptyFragment)) {
			onContentFragmentChanged(fragment);
		}
	}

	public void onContentFragmentChanged(Fragment fragment) {
		runOnReady(this::invalidateOptionsMenu);
		if (fragment instanceof CallScreenFragment) {
			// Visibility 8 is View.GONE and 0 is View.VISIBLE. The call screen hides the toolbar.
			toolbar.setVisibility(8);
		} else {
			showToolbar();
		}
		if (!(fragment instanceof CallForwardFragment) && !(fragment instanceof AddLocationFragment)
				&& !(fragment instanceof AnyWhereLocationFragment) && !(fragment instanceof CallSettingsFragment)
				&& !(fragment instanceof EditableSettingsFragment)) {
			TextView view = (TextView) toolbar.findViewById(com.bt.btcloudvoice.R.id.toolbar_cancel);
			if (view != null) {
				view.setText(com.bt.btcloudvoice.R.string.cancel);
				view.setVisibility(8);
			}
			View toolbarRoot = toolbar.findViewById(com.bt.btcloudvoice.R.id.customToolbarRoot);
			if (toolbarRoot != null) {
				ViewGroup.LayoutParams layoutParams = toolbarRoot.getLayoutParams();
				// -2 is WRAP_CONTENT, so the title area shrinks to fit its text.
				layoutParams.width = -2;
				toolbarRoot.setLayoutParams(layoutParams);
			}
		} else {
			// Editable screens show a Save button; the title area gets the remaining width
			TextView view = (TextView) toolbar.findViewById(com.bt.btcloudvoice.R.id.toolbar_cancel);
			view.setText(com.bt.btcloudvoice.R.string.save);
			view.setVisibility(0);
			// measure(0, 0) uses UNSPECIFIED specs, so the measured width is the button's natural
			// width.
			view.measure(0, 0);
			WindowManager windowManager = (WindowManager) getSystemService("window");
			Point point = new Point();
			windowManager.getDefaultDisplay().getSize(point);
			int measuredWidth = view.getMeasuredWidth();
			// The title gets the screen width minus the button, the nav icon and a 100 px margin.
			// For example, 1080 - 200 - 144 - 100 = 636.
			int titleWidth = point.x - measuredWidth
					- getResources().getDimensionPixelSize(com.bt.btcloudvoice.R.dimen.toolbar_nav_icon_width) - 100;
			View toolbarRoot = toolbar.findViewById(com.bt.btcloudvoice.R.id.customToolbarRoot);
			if (toolbarRoot != null) {
				ViewGroup.LayoutParams layoutParams = toolbarRoot.getLayoutParams();
				layoutParams.width = titleWidth;
				toolbarRoot.setLayoutParams(layoutParams);
			}
		}
		if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING && fragment instanceof MessagesFragment
				|| getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof PrimaryWebFragment
				|| getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS
						&& fragment instanceof CallHistoryFragment
				|| getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD && fragment instanceof DialPadFragment) {
			updateBottomNavigation(true, null, -1);
		}
		// Notifies the web page only when it is the landing page and the only entry on the back
		// stack.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1
				&& getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW
				&& fragment instanceof PrimaryWebFragment) {
			((PrimaryWebFragment) fragment).notifyLifecycleEvent(101);
		}
		updateCallProgressBar();
	}

	public void updateCallProgressBar() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(com.bt.btcloudvoice.R.id.content_frame);
		// On tablets and multi-pane layouts the bar shows during any call. On phones it is hidden
		// while the call screen or a dial pad is showing.
		if (CallingModuleManager.getInstance().isCallInProgress()
				&& (getResources().getBoolean(com.bt.btcloudvoice.R.bool.isTablet) || isMultiPaneLayout()
						|| !(fragment instanceof CallScreenFragment) && !(fragment instanceof DialPadDialogFragment)
								&& !(fragment instanceof DialPadFragment))) {
			setStatusBarColor(com.bt.btcloudvoice.R.color.SymbolicRed);
			callProgressBar.setVisibility(0);
		} else {
			((TextView) callProgressBar.findViewById(com.bt.btcloudvoice.R.id.callProgressText)).setText("");
			setStatusBarColor(com.bt.btcloudvoice.R.color.PrimaryBackground);
			callProgressBar.setVisibility(8);
			// The layout is restored 200 ms after the bar is hidden.
			new Handler().postDelayed(() -> restoreLayout(), 200L);
		}
	}

	public void setCallProgressText(String text) {
		// Text is set only while the bar is visible, so updates that arrive while it is hidden are
		// dropped.
		if (callProgressBar.getVisibility() == 0) {
			((TextView) callProgressBar.findViewById(com.bt.btcloudvoice.R.id.callProgressText)).setText(text);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		applyAppearanceMode();
		// When deferLaunch is set, the session resumes at once with the expiry checks. Otherwise
		// it resumes later, after posting, with no checks.
		if (deferLaunch) {
			resumeSession(true);
		} else {
			handler.post(() -> resumeSessionWithoutChecks());
		}
	}

	private void resumeSessionWithoutChecks() {
		resumeSession(false);
	}

	private void resumeSession(boolean checkExpiry) {
		GoogleApiClient client = this.googleApiClient;
		if (client != null) {
			if (client.isConnected()) {
				GoogleApiManager.getInstance().setApiClient(this.googleApiClient);
			} else {
				this.googleApiClient.connect();
			}
		}
		try {
			// Errors are logged and not rethrown, so a failed registration does not stop the rest
			// of the resume.
			registerReceiverTracked(connectionReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		} catch (Exception e) {
			Logger.error("HomeScreenActivity", e.getMessage(), e);
		}
		if (NetworkHelper.getInstance().isNetworkAvailable(this) && (PreferenceUtil.getUserBoolean("FORCE_MH", false)
				|| AppUtils.isMessageSyncNeeded() || AppUtils.isPresenceSupported())) {
			// The force flag is cleared before the request, so a failed fetch does not set it
			// again.
			PreferenceUtil.putUserBoolean("FORCE_MH", false);
			Logger.d("HomeScreenActivity", "Request for get messages");
			HttpManager.getInstance().fetchMessagesSince(PreferenceUtil.getLastMessageSyncTime(),
					new Callback<MessageResponse>() {
						@Override
						public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
							if (AppUtils.isPresenceSupported()) {
								Logger.d("HomeScreenActivity", "Get Presence");
								HomeScreenActivity.this.fetchPresence();
								HomeScreenActivity.this.runOnUiThread(() -> refreshAfterPresence());
							}
						}

						private void refreshAfterPresence() {
							HomeScreenActivity.this.refreshFragments(false);
						}

						@Override
						public void onFailure(Call<MessageResponse> call, Throwable e) {
						}
					});
		}
		PreferenceUtil.getInstance();
		// Resets the background start time to 0 now that the activity is in the foreground.
		PreferenceUtil.putAppLong("BACKGROUND_START_TIME", 0L);
		stopService(new Intent(this, IMHeadService.class));
		if (checkExpiry) {
			runOnReady(() -> checkPasswordExpiry());
			if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(PrimaryWebFragment.TAG);
				if (fragment != null) {
					((PrimaryWebFragment) fragment).notifyLifecycleEvent(100);
				}
			}
		}
	}

	public void requestLocationSettings(SessionState listener) {
		PermissionHelper.runWithLocationPermission(this, () -> checkLocationSettings(listener));
	}

	private void checkLocationSettings(SessionState listener) {
		locationListener = listener;
		// Priority 102 is balanced power accuracy, matching the log below. The interval is 60 s
		// and the fastest interval is 1 h.
		locationRequest = new LocationRequest();
		locationRequest.setPriority(102);
		locationRequest.setInterval(60000L);
		locationRequest.setFastestInterval(3600000L);
		LocationSettingsRequest.Builder builder
				= new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);
		// The settings check is sent before the client is connected below; the client can be null
		// here.
		LocationServices.SettingsApi.checkLocationSettings(this.googleApiClient, builder.build())
				.setResultCallback(result -> handleLocationSettingsResult(result));
		GoogleApiClient client = this.googleApiClient;
		if (client != null && !client.isConnected()) {
			this.googleApiClient.connect();
		}
	}

	private void handleLocationSettingsResult(LocationSettingsResult locationSettingsResult) {
		connectionStatus = locationSettingsResult.getStatus();
		int statusCode = connectionStatus.getStatusCode();
		if (statusCode != 0) {
			// Status 6 is RESOLUTION_REQUIRED. The result of the prompt comes back with request
			// code 10010. Other failure codes are ignored and the listener is not told.
			if (statusCode == 6) {
				try {
					// Ask to turn on GPS automatically
					Logger.d("HomeScreenActivity",
							"Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
					connectionStatus.startResolutionForResult(this, 10010);
				} catch (IntentSender.SendIntentException e) {
					Logger.error("HomeScreenActivity", e.getMessage(), e);
				}
			}
		} else {
			Logger.d("HomeScreenActivity", "Location::log Device Location service is already enabled.");
			SessionState listener = locationListener;
			if (listener != null) {
				listener.setLocationEnabled(connectionStatus.getStatusCode() == 0);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.d("HomeScreenActivity", "onNewIntent called " + intent.getAction());
		DrawerLayout drawer = drawerLayout;
		if (drawer != null) {
			drawer.closeDrawers();
		}
		// The check uses the activity's current intent, not the new one. A logout or de-register
		// intent signs out, and only logout also finishes.
		if (!"action_logout".equals(getIntent().getAction()) && !"action_de_register".equals(getIntent().getAction())) {
			appController.handleNewIntent(this, intent);
			IntentDispatcher.getInstance().dispatch(this, intent);
			handleCallingModuleIntent(intent);
			return;
		}
		signOut(false);
		if ("action_logout".equals(getIntent().getAction())) {
			finish();
		}
	}

	private void handleCallingModuleIntent(Intent intent) {
		Logger.d("HomeScreenActivity", "Handel calling module intent");
		if (intent != null) {
			if ("action_voicemail".equalsIgnoreCase(intent.getAction())
					&& CallingModuleManager.getInstance().isVoicemailEnabled()) {
				if (XsiSessionManager.getInstance().getVoiceMessagingConfig() != null) {
					runOnReady(this::openVoicemail);
				}
			} else if (CallingModuleManager.isManagerInitialized()) {
				// Missed call intents wait until the deferred launch has finished
				if ("action_missed_calls".equalsIgnoreCase(intent.getAction()) && deferLaunch) {
					missedCallIntent = intent;
					return;
				}
				CallingModuleManager.getInstance().getIntentHandler(this).handleIntent(intent);
			}
		}
		// Settings intents are handled in every case, including null, except when a missed-call
		// intent is held back.
		handleSettingIntent(intent);
	}

	/**
	 * Synchronized and null-checked, so repeated calls build only one client.
	 */
	protected synchronized void buildGoogleApiClient() {
		if (googleApiClient == null) {
			Logger.e("HomeScreenActivity", "Building Google API Client for GCM");
			googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		}
	}

}
