package org.belrito.iris.activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.bt.btcloudvoice.R;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;

import d.a.n;
import io.reactivex.android.schedulers.AndroidSchedulers;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.adapters.ItemAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.calling.dialog.CallDialogFragment;
import org.belrito.iris.datamodel.NavLink;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.HistoryFragment;
import org.belrito.iris.fragments.PrimaryWebFragment;
import org.belrito.iris.fragments.WebLinkFragment;
import org.belrito.iris.listeners.EventListener;
import org.belrito.iris.listeners.SessionState;
import org.belrito.iris.listeners.WebLinkCallback;
import org.belrito.iris.contacts.MessageRepository;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.voicemail.VoiceMailFragment;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ItemAdapter.ItemClickListener, EventListener {

    private Dialog dialog;
    private TextView joinRoomLabel;
    private RelativeLayout bannerLayout;
    private AppInitializer appController;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    private boolean callSettingsLoaded;
    private Intent missedCallIntent;
    private Intent groupChatIntent;
    private Intent pendingIntent;

    MenuItem searchMenuItem;

    private Timer pollTimer;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    private ItemAdapter menuAdapter;
    private DrawerLayout drawerLayout;
    private boolean isStopping;
    private MenuCheckedChangeListener checkedChangeListener;
    private boolean deferLaunch;
    private SessionState locationListener;
    private Handler handler = new Handler();
    private boolean callEnded = false;
    private List<BroadcastReceiver> broadcastReceivers = new ArrayList<>();
    private int currentPosition = 0;
    private PresenceManager.PresenceNotification presenceListener;
    private Intent deferredIntent;
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

    /**
     * Replaces the tags in the link url with the user's values and opens the link.
     *
     * @param contact - contact whose phone numbers fill the phone tags, may be null.
     * @param link    - selected link to open
     * @param isMain  - when false and the primary web view is shown, the url is loaded there.
     */
    private void applyLinkTokens(Contact contact, final LinkBean.Link link, final boolean isMain) {
        Logger.d("HomeScreenActivity", "web link replace tag with value");
        // Without a session or profile no tags can be filled; the primary web view's spinner is
        // stopped so it does not stay loading forever.
        if (XsiSessionManager.getInstance().isSessionUnavailable()
                || XsiSessionManager.getInstance().getUserProfile() == null) {
            PrimaryWebFragment pwf = (PrimaryWebFragment) getSupportFragmentManager().findFragmentByTag(PrimaryWebFragment.TAG);
            if(pwf != null) {
                pwf.setLoading(false);
                pwf.setProgressVisibility(View.GONE);
            }
            return;
        }
        // Refreshed before the tags are read, but the values used below are whatever the session
        // holds at this moment.
        XsiSessionManager.getInstance().refreshUserDetails();

        // A missing url or XSI settings ends the call silently, with no progress reset, unlike the
        // session check above.
        if ((XsiSessionManager.getInstance().getXsiSettings() == null) || (link == null || TextUtils.isEmpty(link.getUrl()))) {
            return;
        }
        Logger.d("HomeScreenActivity", "login Details available");

        String url = link.getUrl();
        boolean isEncoded = link.isEncode();
        // Matches a token parameter and its value up to the next "&" so logs show "******&"
        // instead of the token; a token at the very end of the url has no trailing "&" and is not
        // masked by this pattern.
        final String tokenRegEx = "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)";
        String regEx = "%(\\((?i)BWUserID\\))";
        String sipUsername = "", workPhone = "", cellPhone = "", workPhoneExt = "";

        // A link whose target is "ext" treats the optional token as required, so it is rewritten
        // to BWToken here and fetched below; for any other target the optional placeholder is
        // later replaced with "0".
        if (url.contains("OptionalBWToken") && "ext".equalsIgnoreCase(link.getTarget())) {
            url = url.replaceAll("OptionalBWToken", "BWToken");
        }

        if(getConfigDetails() != null) {
            sipUsername = getConfigDetails().getSipUsername();
        }

        // Without a contact the phone tags are replaced with empty strings. The numbers 2, 8 and 4
        // select work, mobile and extension numbers, going by the names of the variables they
        // fill.
        if (contact != null) {
            workPhone = AppUtils.getPhoneNumber(contact, 2, false);
            cellPhone = AppUtils.getPhoneNumber(contact, 8, false);
            workPhoneExt = AppUtils.getPhoneNumber(contact, 4, false);
        }

        // Logged before substitution, so user values are not yet in the url; only the token value
        // is masked.
        Logger.d("HomeScreenActivity", "Before replace url " + url.replaceAll(tokenRegEx, "******&"));
        url = url.replaceAll(regEx, encodeParam(XsiSessionManager.getInstance().getUserId(), isEncoded));
        //  First name check case insensitive
        regEx = "%(\\((?i)FirstName\\))";
        url = url.replaceAll(regEx, encodeParam(XsiSessionManager.getInstance().getUserProfile().getFirstName(), isEncoded));
        //  Last name check case insensitive
        regEx = "%(\\((?i)LastName\\))";
        url = url.replaceAll(regEx, encodeParam(XsiSessionManager.getInstance().getUserProfile().getLastName(), isEncoded));
        //  Sip username check case insensitive
        regEx = "%(\\((?i)Username\\))";
        url = url.replaceAll(regEx, encodeParam(sipUsername, isEncoded));
        //  JID name check case insensitive
        regEx = "%(\\((?i)JID\\))";
        url = url.replaceAll(regEx, encodeParam(XsiSessionManager.getInstance().getUserProfile().getImpId(), isEncoded));
        //  Email name check case insensitive
        regEx = "%(\\((?i)EMailAddress\\))";
        url = url.replaceAll(regEx, encodeParam(XsiSessionManager.getInstance().getUserProfile().getEmailAddress(), isEncoded));
        //  Work Phone name check case insensitive
        regEx = "%(\\((?i)WorkPhone\\))";
        url = url.replaceAll(regEx, encodeParam(workPhone, isEncoded));
        //  Mobile Phone name check case insensitive
        regEx = "%(\\((?i)MobilePhone\\))";
        url = url.replaceAll(regEx, encodeParam(cellPhone, isEncoded));
        //  Extension name check case insensitive
        regEx = "%(\\((?i)Extension\\))";
        url = url.replaceAll(regEx, encodeParam(workPhoneExt, isEncoded));
        //  Language name check case insensitive
        regEx = "%(\\((?i)Language\\))";
        url = url.replaceAll(regEx, encodeParam(Locale.getDefault().getLanguage(), isEncoded));
        //  XSP name check case insensitive
        regEx = "%(\\((?i)XSP\\))";
        url = url.replaceAll(regEx, encodeParam(XsiSessionManager.getInstance().getXsiSettings().getXspAddress(), isEncoded));

        // Optional BW Token
        regEx = "%(\\((?i)OptionalBWToken\\))";
        // The optional token placeholder always becomes "0" here; only "%(BWToken)" is left for
        // the fetch below.
        url = url.replaceAll(regEx, "0");

        Logger.d("HomeScreenActivity", "After replace url " + url.replaceAll(tokenRegEx, "******&"));

        //  Fetch a login token when the url needs one
        if (url.contains("%(BWToken)")) {
            // Only one login token fetch runs at a time: a second request while the wait window is
            // open is dropped rather than queued, so its link is not opened.
            if (claimLoginTokenWait()) {
                final String finalUrl = url;
                Logger.d("HomeScreenActivity", "Fetch LoginToken");
                XsiSessionManager.getInstance().fetchLoginToken()
                        .subscribe(loginToken -> onLoginTokenReceived(finalUrl, tokenRegEx, link, isMain, loginToken),
                                error -> onLoginTokenError(error));
            } else {
                Logger.d("HomeScreenActivity", "Fetching LoginToken in progress");
            }
        } else {
            openLinkUrl(link, url, isMain);
        }
    }

    /**
     * Runs on the thread the token observable delivers on; openLinkUrl posts any view work to the
     * UI thread itself. The wait window is closed only after the link is opened.
     */
    private void onLoginTokenReceived(String url, String tokenRegEx, LinkBean.Link link, boolean isMain, String loginToken)
            throws Exception {
        Logger.d("HomeScreenActivity", "After replace LoginToken " + url.replaceAll(tokenRegEx, "******&"));
        openLinkUrl(link, url.replaceAll("%(\\((?i)BWToken\\))", loginToken), isMain);
        cancelAwaitLoginToken();
    }

    /**
     * Clears the progress shown while waiting and closes the wait window so the user can try the
     * link again.
     */
    private void onLoginTokenError(Throwable error) throws Exception {
        AppUtils.dismissProgress();
        Logger.logException("HomeScreenActivity", error.getMessage(), error);
        cancelAwaitLoginToken();
    }

    /**
     * Returns true and opens a 20 second wait window only when none is open; a window that timed
     * out has set pollTimer to null, so a later request may fetch again.
     */
    private boolean claimLoginTokenWait() {
        if (pollTimer == null) {
            startAwaitLoginToken();
            return true;
        }

        return false;
    }

    public void startAwaitLoginToken() {
        Logger.d("HomeScreenActivity", "awaitLoginToken...");
        cancelAwaitLoginToken();
        pollTimer = new Timer();
        // The timeout clears pollTimer from the timer thread, so a token that arrives after 20
        // seconds still opens its link but no longer blocks new fetches during the delay.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.d("HomeScreenActivity", "LoginToken wait time out");
                pollTimer = null;
            }
        }, 20000L);
    }

    public void cancelAwaitLoginToken() {
        if (null != pollTimer) {
            Logger.d("HomeScreenActivity", "cancelAwaitLoginToken...");
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Encode param if link is encoded.
     *
     * @param param - text to be encoded.
     * @return encoded value if link is encoded else return original value
     */
    private String encodeParam(String param, final boolean isEncoded) {
        try {
            if (param == null) {
                return "";
            }
            // Uri.encode escapes every character outside its unreserved set except those listed in
            // the second argument.
            return isEncoded ? Uri.encode(param, "UTF-8") : param;
        } catch (Exception e) {
            Logger.logException("HomeScreenActivity", e.getMessage(), e);
            return param;
        }
    }

    /**
     * Opens web-link in the primary web view, the web link fragment or the browser.
     */
    private void openLinkUrl(LinkBean.Link link, String url, boolean isMain) {
        try {
            // Once the activity is stopping a late token result is dropped instead of opening a
            // link on a hidden screen.
            if (isStopping) {
                return;
            }
            AppUtils.dismissProgress();
            Logger.d("HomeScreenActivity", "encoded url: " + url.replaceAll("(?i)(BWToken\\s*=\\s*)[^&]*", "$1******"));
            PrimaryWebFragment pwf = (PrimaryWebFragment) getSupportFragmentManager().findFragmentByTag(PrimaryWebFragment.TAG);
            if (!isMain && (pwf != null)) {
                // When the link is the primary view's landing page, the filled url is stored so
                // the page can be reloaded with the same parameters.
                if (link.getUrl().equalsIgnoreCase(pwf.getLandingPageUrl())) {
                    PreferenceUtil.setUserString("landing_page_url_params", url);
                }
                runOnUiThread(() -> loadPrimaryWebUrl(pwf, url));
            } else if((link.getTarget() != null) && link.getTarget().equalsIgnoreCase("main")) {
                runOnUiThread(() -> loadWebLinkInMain(url));
            } else if((link.getTarget() != null) && link.getTarget().equalsIgnoreCase("csw")) {
                runOnUiThread(() -> loadWebLinkInCsw(url));
            } else {
                Analytics.getInstance().trackEvent("Web Link");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                AppUtils.startExternalActivity(intent);
            }
        } catch (Exception e) {
            Logger.logException("HomeScreenActivity", e.getMessage(), e);
        }
    }

    private static void loadPrimaryWebUrl(PrimaryWebFragment pwf, String url) {
        pwf.loadUrl(url);
    }

    private void loadWebLinkInMain(String url) {
        WebLinkFragment linkView = (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        // The web link view may already be closed when the posted load runs, so a missing fragment
        // is ignored.
        if(linkView != null) {
            linkView.loadUrl(url);
        }
    }

    private void loadWebLinkInCsw(String url) {
        WebLinkFragment linkView = (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        if(linkView != null) {
            linkView.loadCswUrl(url);
        }
    }

    /**
     * Shows web-link on main screen.
     *
     * @param linkBean - web link object.
     */
    public void showWebLinkView(LinkBean.Link linkBean) {
        Logger.e("HomeScreenActivity", "Launching Web Link View Fragment");
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setLink(linkBean);
        fragment.setCallback((WebLinkCallback) null);
        getFragmentHelper().showDialog(fragment, WebLinkFragment.TAG);
    }


    /**
     * With no web link view shown, only the call dialog flag is cleared; otherwise the view is
     * closed and the fragments are refreshed.
     */
    public void dismissWebLinkView() {
        WebLinkFragment fragment = (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        if (fragment != null) {
            fragment.dismiss();
            refreshFragments(false);
        } else {
            setCallDialogActive(false);
        }
    }

    /**
     * Tablets show the call picker as common dialog 2003; phones first close the call view and
     * push the history fragment onto the back stack.
     */
    public void requestSipAction(final int type) {
        Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        if (getResources().getBoolean(R.bool.isTablet)) {
            arguments.putInt("fragmentId", 2003);
            showCommonDialog(arguments);
        } else {
            CallingModuleManager.getInstance().dismissCallView();
            showNewCallFragment(arguments, null);
        }
    }

    /**
     * A null fm uses the activity's manager. commitAllowingStateLoss lets this run after state is
     * saved, at the cost of losing the change if the activity is recreated.
     */
    public void showNewCallFragment(Bundle bundle, FragmentManager fm) {
        ContactDetailDialogFragment dialog = (ContactDetailDialogFragment) getSupportFragmentManager().findFragmentByTag(
                "ContactDetailDialogFragment");
        if (dialog != null) {
            dialog.dismiss();
        }
        if (toolbar != null) {
            toolbar.collapseActionView();
        }
        Logger.e("HomeScreenActivity", "Launching New Call Fragment");
        HistoryFragment transformFragment = new HistoryFragment();
        transformFragment.setArguments(bundle);
        FragmentTransaction transaction;
        if (fm == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fm.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, transformFragment, HistoryFragment.TAG);

        transaction.addToBackStack(HistoryFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showDialpadFragment(int sipType, int callType, FragmentManager fm) {
        Logger.e("HomeScreenActivity", "Launching Dialpad Fragment");
        DialPadFragment fragment = new DialPadFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sip_type", sipType);
        bundle.putInt("type", callType);
        fragment.setArguments(bundle);
        FragmentTransaction transaction;
        if (fm == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fm.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, DialPadFragment.TAG);
        transaction.addToBackStack(DialPadFragment.TAG);
        transaction.commitAllowingStateLoss();
        clearAccessibilityImportant();
    }


    /**
     * Does nothing if voice mail is already the content of the active manager; otherwise closes
     * the contact and call dialogs first so voice mail is not hidden behind them.
     */
    public void openVoiceMail() {
        Logger.d("HomeScreenActivity", "Voice mail action");
        drawerLayout.closeDrawers();
        FragmentManager fragmentManager = null;
        Bundle args = null;
        if (getResources().getBoolean(R.bool.isTablet)) {
            // On tablets voice mail lives in the common dialog, which may have no manager yet;
            // then the foreground check is skipped.
            fragmentManager = getCommonDialogFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }
        if(fragmentManager!= null) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (fragment instanceof VoiceMailFragment) {
                Logger.d("HomeScreenActivity", "Voice mail fragment is already in foreground");
                return;
            }
        }
        Fragment contactDetailFragment = getSupportFragmentManager().findFragmentByTag(
                "ContactDetailDialogFragment");
        if (contactDetailFragment instanceof ContactDetailDialogFragment) {

            DialogFragment df = (ContactDetailDialogFragment) contactDetailFragment;
            df.dismissAllowingStateLoss();
         }
        Fragment callDialog = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        if (callDialog instanceof CallDialogFragment) {
            DialogFragment df1 = (CallDialogFragment) callDialog;
            df1.dismissAllowingStateLoss();
        }

        if (getResources().getBoolean(R.bool.isTablet)) {
            args = new Bundle();
            args.putInt("fragmentId", 1025);
            args.putInt("position", 0);
            showCommonDialog(args);
        } else {
            openFeature(0, 1025, args, null);
        }
    }

    public void requestNewSipCall() {
        Logger.e("HomeScreenActivity", "Request New Sip Call");
        requestSipAction(1);
    }

    public void requestSipTransfer() {
        Logger.e("HomeScreenActivity", "Request Sip Transfer ");
        requestSipAction(2);
    }


    public void requestSipConference() {
        Logger.e("HomeScreenActivity", "Request Sip Conference ");
        requestSipAction(3);
    }

    /**
     * Only shows a call view that was asked for earlier and left pending; other state changes are
     * ignored here.
     */
    @Override
    public void onCallStateChanged(Call call, boolean needToReset) {
        if (CallingModuleManager.getInstance().isCallViewPending()) {
            CallingModuleManager.getInstance().showCallView();
        }
    }

    @Override
    public void onShowXsiCall() {
        Logger.e("HomeScreenActivity", "Show Xsi Call");
        // Posted so the call view opens after the current callback returns, not inside it.
        new Handler().post(()->showXsiCall());
    }

    private static void showXsiCall() {
        CallingModuleManager.getInstance().showXsiCall();
    }

    @Override
    public void onShowDialpad() {
        Logger.e("HomeScreenActivity", "Show Dialpad Tab");
        DialPadDialogFragment dialog = (DialPadDialogFragment) getSupportFragmentManager().findFragmentByTag(
                "DialPadDialogFragment");
        if (dialog == null) {
            dialog = new DialPadDialogFragment();
        }
        // executePendingTransactions makes the dialog added at once, so a second quick call finds
        // it by tag and does not show it twice.
        if (!dialog.isAdded()) {
            getFragmentHelper().showDialog(dialog, "DialPadDialogFragment");
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onShowCallInfo(Call call) {
        String roomName = CallingModuleManager.getInstance().getRoomName(call);

        if (!TextUtils.isEmpty(roomName)) {
            // find the group chat that belongs to the call's room
            n.fromIterable(MessageRepository.getInstance().getMessages())
                    .filter(bean -> isGroupChatFor(roomName, bean))
                    .subscribeOn(d.a.i.a_2.b())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new d.a.g.c_2<MessageBean>() {

                        @Override
                        public void onNext(MessageBean bean) {
                            launchParticipantsFragment(getRoomIdForMessage(bean), roomName);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.d("HomeScreenActivity", e.getMessage());

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            showRemoteContacts(call.getRemoteContactInfosList());
        }
    }

    private boolean isGroupChatFor(final String roomName, MessageBean bean) throws Exception {
        return "groupchat".equalsIgnoreCase(bean.getType()) && roomName.equalsIgnoreCase(getRoomDisplayName(bean));
    }

    @Override
    public void onShowVoiceMail() {
        runWhenReady(this::openCallOrRecents);
    }

    private void openCallOrRecents() {
        if (CallingModuleManager.getInstance().isVoiceMailPreferred()) {
            if (XsiSessionManager.getInstance().getXsiSettings() != null) {
                openVoiceMail();
            }
        } else {
            Bundle arguments = new Bundle();
            arguments.putInt("type", 0);
            showDialPad(arguments, null);
        }
    }

    @Override
    public void onShowCallLog() {
        if (AppUtils.isCallHistoryEnabled()) {
            Logger.e("HomeScreenActivity", "Show call log Tab");
            CallingModuleManager.getInstance().dismissCallView();
            showCallsFragment((Bundle) null, (FragmentManager) null);
        }
    }

    /**
     * Recursively dismisses the dialog fragments of the given manager and of its
     * child fragment managers.
     * @param fragmentManager
     */
    public void dismissAllDialogs(FragmentManager fragmentManager) {
        Logger.e("HomeScreenActivity", "dismiss all dialogs");
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null) {
                if (fragment instanceof BaseDialogFragment) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                }
                dismissAllDialogs(fragment.getChildFragmentManager());
            }
        }
    }


    public void onVoiceMailCountRefreshed() {
        Logger.d("HomeScreenActivity", "update vm count");
        postUpdatePresence();
        updateHamburgerIcon();
    }

    public void onVoiceMailCountUpdated() {
        Logger.d("HomeScreenActivity", "update vm count");
        postUpdatePresence();
        updateHamburgerIcon();
    }

    public void refreshOutgoingCallOption() {
        if (menuAdapter != null) {
            NavLink navLink = menuAdapter.getItemById(getResources().getInteger(R.integer.menu_use_voip));
            if (navLink != null) {
                boolean isVoipOptionSwitchOn = false;
                // The switch is on only when VoIP is enabled and the outgoing call option equals
                // 3.
                if (CallingModuleManager.getInstance().isVoipEnabled()
                        && CallSettings.getInstance().getOutgoingCallOption() == 3) {
                    isVoipOptionSwitchOn = true;
                }
               Logger.d("HomeScreenActivity", "Outgoing Call Option :" + isVoipOptionSwitchOn);
                navLink.setChecked(isVoipOptionSwitchOn);
                postUpdatePresence();
            }
        }
    }

    /**
     * Sets the navigation item text size depending on whether the suggestion is visible.
     *
     * @param suggestion
     * @param textView
     */
    public void applyNavigationTextSize(TextView suggestion, TextView textView) {
        if ((suggestion != null) && (textView != null)) {
            if (suggestion.getVisibility() == View.VISIBLE) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.FixedMediumStyle));
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.FixedNavigationStyle));
            }
        } else if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.FixedNavigationStyle));
        }
    }

    public boolean isDeferLaunch() {
        return deferLaunch;
    }

    /**
     * Unknown hosts return false; every known host returns true, even when nothing opens, and the
     * result string sent to analytics is "OK" only when a screen or link was opened.
     */
    public boolean handleDeepLinkUri(final Uri uri, final View view) {
        int fragmentId = -1;
        final String host = uri.getHost();
        final String paramRef = uri.getQueryParameter("ref");
        String result = "unrecognized scheme";

        // A uri without a host gives null here, and a switch on a null string throws.
        switch (host) {
            case "messages":
                fragmentId = 1001;
                break;
            case "callroom":
                fragmentId = 1002;
                break;
            case "callhistory":
                // When call history is off, fragmentId stays -1, so nothing opens and analytics
                // records "unrecognized scheme".
                if(AppUtils.isCallHistoryEnabled()) {
                    fragmentId = 1010;
                }
                break;
            case "callsettings":
                fragmentId = 1034;
                break;
            case "directory":
                fragmentId = 1007;
                break;
            case "favorites":
                fragmentId = 1005;
                break;
            case "groups":
                fragmentId = 1006;
                break;
            case "location":
                fragmentId = 1033;
                break;
            case "availability":
                fragmentId = 1031;
                break;
            case "dialpad":
                fragmentId = 1009;
                break;
            case "voicemail":
                fragmentId = 1025;
                break;
            case "about":
                fragmentId = 1019;
                break;
            case "settings":
                fragmentId = 1015;
                break;
            case "profile":
                fragmentId = 1032;
                break;
            case "weblink":
                Logger.e("HomeScreenActivity", "Launching Support Links fragment");

                    ConfigDetailsBean config = getConfigDetails();
                    if (config != null) {
                        final LinkBean linkBean = config.getLinkBean();
                        // Only "direct" link sets are matched by their ref; the first link whose
                        // ref equals the "ref" query parameter, ignoring case, is opened and the
                        // loop stops. Other types open list screen 1018.
                        if (linkBean != null && linkBean.getType().equals("direct")) {
                            final int linkNumber = linkBean.getLinks() != null ? linkBean.getLinks().size() : 0;
                            LinkBean.Link link;
                            for (int i = 0; i < linkNumber; i++) {
                                String ref = linkBean.getLinks().get(i).getRef();
                                if(!TextUtils.isEmpty(ref) && !TextUtils.isEmpty(paramRef)) {
                                    if (ref.equalsIgnoreCase(paramRef)) {
                                        link = linkBean.getLinks().get(i);
                                        if (link != null && link.getUrl() != null) {
                                            if ((link.getTarget() != null) && link.getTarget().equalsIgnoreCase("main")) {
                                                showWebLinkView(link);
                                            } else {
                                                fetchContactDetails(link, true, true);
                                            }
                                            result = "OK";
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            fragmentId = 1018;
                        }
                    }
                break;
            case "close":
                dismissWebLinkView();
                return true;
            default:
                Logger.d("DeepLink", "URL not supported");
                return false;
        }

        if (fragmentId != -1) {
            result = "OK";
            // On tablets the special notification codes open in the common dialog; all other ids
            // go through openFeature.
            if (getResources().getBoolean(R.bool.isTablet) && isSpecialNotificationCode(fragmentId)) {
                Bundle args = new Bundle();
                args.putInt("fragmentId", fragmentId);
                showCommonDialog(args);
            } else {
                openFeature(-1, fragmentId, null, view);
            }
        }
        Analytics.getInstance().getDeepLinkTracker().trackDeepLink(uri.toString(), result);
        return true;
    }

    public ConfigDetailsBean getConfigDetails() {
        return AppUtils.getConfigDetails();
    }
}
