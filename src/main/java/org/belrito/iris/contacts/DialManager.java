/*
 * Turns a contact, a stored contact, a typed dial string or vCard conference data into a
 * DialRequest and passes it to placeCall. placeCall checks connectivity, conflicting calls and
 * VoIP state. It may then open the call-option, dual persona or home-screen selection dialogs
 * before a DialTask runs. DialTask does the server work in the background: it requests a callback,
 * builds a dial string or appends DTMF digits. Back on the main thread it starts a VoIP call or
 * conference, waits for a callback, or hands the number to the native dialer. The single lazily
 * created instance shares the progress dialog, the pending number and dialContext; placeCall must
 * store dialContext before any DialTask reads it. A CallStateListener dismisses the waiting dialog
 * when the phone rings. DualPersonaConfigTask changes the caller identity on the server before
 * dialing.
 */
package org.belrito.iris.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.activity.CallDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.OptionAdapter;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.config.CellularSettings;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.address.CallTarget;
import com.belrito.android.xsilibrary.address.SipAddress;
import com.belrito.android.xsilibrary.core.ErrorPayload;
import com.belrito.android.xsilibrary.core.NumberInfo;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.UvsServiceInfo;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.android.xsilibrary.errors.ErrorResponseException;
import com.belrito.android.xsilibrary.errors.RequestException;
import com.belrito.android.xsilibrary.errors.ServiceException;
import com.belrito.android.xsilibrary.errors.SessionException;
import com.belrito.android.xsilibrary.errors.UnauthorizedException;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.bt.btcloudvoice.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Locale;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.datamodel.AppNotification;
import org.belrito.iris.dialogs.ProgressDialog;
import org.belrito.iris.fragments.CallFragments;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.ConfigManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RecentCallsHelper;

/**
 * Utility class for placing outgoing calls.
 * Abstracts details of callback, cellular call, unified communications and emergency dialing.
 */
public class DialManager {
    private static final String TAG = "DialManager";

    /**
     * Lazily created shared instance; reset() clears it so the next getInstance builds a new one
     * with a fresh listener.
     */
    private static DialManager instance;
    /**
     * Monitor that serialises creation of the shared instance inside getInstance.
     */
    private static final Object LOCK = new Object();

    /**
     * Application context from AppUtils.getAppContext, used for strings, network checks and list
     * adapters; it is not the Activity that dialogs are shown on.
     */
    private final Context context;
    /**
     * The one progress dialog this manager shows; showProgressDialog replaces it only when it is
     * absent or no longer showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Number set through setPendingNumber; placeCall compares dial strings with it, ignoring case,
     * to refuse some type 2 calls and to skip the VoIP-off error.
     */
    private String pendingNumber;
    /**
     * Context of the latest placeCall, read later by DialTask and DualPersonaConfigTask; it is
     * cast to Activity and BaseActivity, so it must be one.
     */
    private Context dialContext;
    /**
     * Used to register and unregister phoneStateListener around native and callback calls.
     */
    private TelephonyManager telephonyManager;
    /**
     * Listener registered when the native dialer is launched or a callback is awaited; it
     * unregisters itself once a call goes off hook and back to idle.
     */
    PhoneStateListener phoneStateListener;

    private DialManager(Context context) {
        this.context = context;
        // The telephony service is taken from the application context, so the listener outlives
        // any single Activity.
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new CallStateListener();
    }

    /**
     * Double-checked creation: the first unsynchronised check lets calls after creation skip the
     * lock, and the second check inside the lock stops two threads from both building an instance.
     */
    public static DialManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new DialManager(AppUtils.getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * Adds a leading "+" to numbers that begin with "1" and parse under the US region with a
     * positive country code, e.g. "14155550100" parses with country code 1 and becomes
     * "+14155550100". Null input, numbers already starting with "+", and numbers such as
     * "2125550100" come back unchanged. A parse failure is logged and the input is returned as
     * given.
     */
    static String normalizeNumber(String number) {

        if(number != null && !number.startsWith("+")) {
            try {
                Phonenumber.PhoneNumber pn = PhoneNumberUtil.getInstance().parse(number, Locale.US.getCountry());
                if(number.startsWith("1") && pn.getCountryCode() > 0) {
                    number = "+" + number;
                }
            } catch (NumberParseException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
        return number;
    }

    /**
     * Builds DialRequest from phone number details.
     *
     * @param context Application context.
     * @param dialString Remote party phone number.
     * @param roomId Conference room id.
     * @param flags Call options.
     * @return DialRequest with appropriate options.
     */
    private DialRequest buildRequest(Context context, String dialString, String roomId, int flags) {

        // The configured outgoing call option becomes the request's callType; 3 is the value the
        // rest of this class treats as the VoIP path.
        int callOption = CallSettings.getInstance().getOutgoingCallOption();

        DialRequest request = new DialRequest(dialString, roomId, null, callOption, flags);
        // When option 3 is chosen but VoIP is not enabled, applyCallConfig(true) is applied and
        // the option is read again, so the request can end up with a different callType than the
        // first read. In the else branch the value equals the one the constructor already stored.
        if (callOption == 3) {
            if (!AppUtils.isVoipEnabled()) {
                XsiSessionManager.getInstance().applyCallConfig(true);
                callOption = CallSettings.getInstance().getOutgoingCallOption();
                request.callType = callOption;
            }
            else {
                request.callType = callOption;
            }
        }

        return request;
    }

    /**
     * Builds DialRequest from phone number and conference details.
     * @param context Application context.
     * @param dialString Remote party phone number.
     * @param roomId Conference room id.
     * @param pin Conference pin.
     * @param flags Call options.
     * @return DialRequest with appropriate options.
     */
    private DialRequest buildRequest(Context context, String dialString, String roomId, String pin, int flags) {

        // Same decision as the four-argument overload; the only difference is that the conference
        // pin is carried into the request.
        int callOption = CallSettings.getInstance().getOutgoingCallOption();

        DialRequest request = new DialRequest(dialString, roomId, pin, callOption, flags);
        // As in the other overload, a stored option of 3 without VoIP enabled triggers
        // applyCallConfig(true) and a second read of the option.
        if (callOption == 3) {
            if (!AppUtils.isVoipEnabled()) {
                XsiSessionManager.getInstance().applyCallConfig(true);
                callOption = CallSettings.getInstance().getOutgoingCallOption();

                request.callType = callOption;
            }
            else {
                request.callType = callOption;
            }
        }

        return request;
    }

    /**
     * Common entrypoint for contextual menu actions.
     *
     * @param context Application context.
     * @param contact Contact instance.
     * @param flags Call options.
     */
    public void dialContact(Context context, Contact contact, int flags) {

        // A null contact ends here with the "number not available" toast and no request.
        if (contact == null) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        DialRequest dialRequest = null;

        // The preferred number wins; the work number is used only when the preferred number is
        // empty. If both are empty no request is built and the toast below is shown.
        if (contact != null) {
            if (!TextUtils.isEmpty(AppUtils.getPreferredNumber(contact))) {
                // The flags given by the caller flow into the DialRequest constructor, which adds
                // the 0x100 bit unless FLAG_DUAL_PERSONA_ASK is set.
                dialRequest = buildRequest(context, AppUtils.getPreferredNumber(contact), null, flags);
            } else if (!TextUtils.isEmpty(contact.getWorkNumber())) {
                dialRequest = buildRequest(context, contact.getWorkNumber(), null, flags);
            }
        }

        if (dialRequest != null) {
            Analytics.getInstance().trackCall(null);
            // normalizeSipRequest strips a "sip:" prefix from non-phone targets before placeCall
            // decides how to dial.
            placeCall(context, normalizeSipRequest(dialRequest));
        } else {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when we can make a call now with current connection.
     * @return can make a call now
     */
    public boolean canCallNow() {
        // Includes the mobility check, so a VoIP-capable account still returns false without
        // mobility enabled or WiFi connected.
        return canCall(true);
    }

    /**
     * Returns true when the user may choose how to call (voice or video over VoIP) right now.
     * @return call options can be offered
     */
    public boolean isCallOptionsMenuEnabled() {
        // Call options are offered only when VoIP is not disabled and the VoIP gate in
        // canCall(false) passes; mobility is not required here.
        return !AppUtils.isVoipDisabled() && canCall(false);
    }

    /**
     * Returns true when we can place a call over voip or mobility
     * @param includeCellular consider cellular call support
     * @return can make a call
     */
    public boolean canCall(boolean includeCellular) {

        // Without a network connection neither VoIP nor mobility can be used, so every check below
        // is skipped.
        if (!NetworkState.getInstance().isConnected(context)) {
            return false;
        }

        // Requires VoIP enabled in the calling module and the outgoing option set to 3. The
        // branches then also require video, and mobility as well when includeCellular is true. For
        // example, VoIP and video on with mobility off and no WiFi gives true for canCall(false)
        // and false for canCall(true).
        boolean canCall = CallingModuleManager.getInstance().isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;
        if (includeCellular) {
            return canCall && CallingModuleManager.getInstance().isVideoEnabled() && isMobilityAvailable();
        } else {
            return canCall && CallingModuleManager.getInstance().isVideoEnabled();
        }
    }

    /**
     * returns true when contacts phone number can be dialed
     * @param contact Contact instance
     * @return contact phone number can be dialed
     */
    public boolean isCallable(Contact contact) {
        // Only the contact's pager value is tested; other numbers on the contact are not
        // considered.
        return contact != null && isDialableNumber(contact.getPager());

    }

    /**
     * returns true when phone number can be dialed
     * @param number phone number
     * @return phone number can be dialed
     */
    public boolean isDialableNumber(String number) {

        // Applies the same connection, VoIP, option-3 and video gate as canCall(false), then lets
        // RoomManager decide whether the number can start a room; failing the gate gives false.
        if (!NetworkState.getInstance().isConnected(context)) {
            return false;
        }

        boolean canCall = CallingModuleManager.getInstance().isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;
        if (canCall && CallingModuleManager.getInstance().isVideoEnabled()) {
            return RoomManager.getInstance().canStartRoom(number);
        }
        return false;
    }

    /**
     * Returns true when cellular connection is available or WiFi is connected.
     * @return mobility available
     */
    public boolean isMobilityAvailable() {
        // Either mobility in the cellular settings or a connected WiFi network is enough.
        return CellularSettings.isMobilityEnabled() || NetworkState.getInstance().isWifiConnected(AppUtils.getAppContext());
    }

    /**
     * Common entry point for calls
     */
    public void dialWithCallType(Context context, String dialString, int flags, int callOption) {

        // Unlike dialNumber, the string is neither split on commas nor passed through
        // normalizeSipRequest, and the caller's callOption is used as the call type without
        // reading the settings.
        if (TextUtils.isEmpty(dialString)) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        Analytics.getInstance().trackCall(null);

        placeCall(context, new DialRequest(dialString, null, null, callOption, flags));
    }

    /**
     * Parses "number,room,pin" strings, normalises SIP targets and places the call with the type
     * chosen by the settings; an empty string shows the toast only.
     */
    public void dialNumber(Context context, String dialString, int flags){
        if (TextUtils.isEmpty(dialString)) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        DialRequest request = parseDialRequest(context, dialString, flags);

        if (request != null) {
            Analytics.getInstance().trackCall(null);
            placeCall(context, normalizeSipRequest(request));
        }
    }

    /**
     * Common entry point for call options dialog.
     */
    public void dialWithOption(Context context, String dialString, int flags, int callOption) {

        // The caller's callOption replaces the settings-based callType after normalisation, so the
        // option chosen in a dialog takes effect.
        if (TextUtils.isEmpty(dialString)) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        DialRequest request = parseDialRequest(context, dialString, flags);
        if (request != null) {
            Analytics.getInstance().trackCall(null);
            DialRequest sipRequest = normalizeSipRequest(request);
            sipRequest.callType = callOption;
            placeCall(context, sipRequest);
        }

    }

    /**
     * Splits "number,room[,pin][#]" into its parts; the input must be non-null. For example
     * "18005550100,4321,99#": start is 11, the remainder "4321,99#" loses its trailing "#", and
     * end is 4. This gives number "18005550100", room "4321" and pin "99". Strings with no comma,
     * or starting with "sip" in any case, are passed whole as the number.
     */
    public DialRequest parseDialRequest(Context context, String dialString, int flags) {

        DialRequest request;

        int start = dialString.indexOf(',');
        if (start == -1 || dialString.toLowerCase().startsWith("sip")) {
            request = buildRequest(context, dialString, null, flags);
        } else {

            String dial = dialString.substring(start + 1);
            // Only one trailing "#" on the whole remainder is removed; a "#" after the room when
            // no pin follows is removed the same way.
            if (dial.endsWith("#")) {
                dial = dial.substring(0, dial.length() - 1);
            }
            int end = dial.indexOf(',');

            String roomId = null;
            String pin = null;

            String number = dialString.substring(0, start);
            if (end != -1) {
                pin = dial.substring(end + 1);
                roomId = dial.substring(0, end);
            } else {
                roomId = dial;
            }

            request = buildRequest(context, number, roomId, pin, flags);
        }

        return request;
    }

    /**
     * Normalize sip request for non-phone numbers
     */
    private DialRequest normalizeSipRequest(DialRequest request) {
        if ((TextUtils.isEmpty(request.dialString) || !AppUtils.isPhoneNumber(request.number)) ){
            request.dialString = request.number;
            if (request.dialString.toLowerCase().startsWith("sip:")) {
                request.number = request.number.replaceFirst("(?i)sip:", "");
                request.dialString = request.dialString.replaceFirst("(?i)sip:", "");
                request.conferenceId = "";
            }
        }
        return request;
    }

    /**
     * Dial a number in a context.
     */
    private void placeCall(final Context context, final DialRequest request) {

        // A VoIP call to a phone number that conflicts with an existing call is dropped silently,
        // apart from a debug log.
        if (request != null && request.callType == 3 && AppUtils.isPhoneNumber(request.dialString)) {
            if (CallingModuleManager.getInstance().hasConflictingCall(request.dialString)) {
                Logger.debug(TAG, "Already in call");
                return;
            }
        }

        // With no network, every call type except 2 is turned into the cellular confirmation; the
        // context must then be a HomeScreenActivity because of the cast.
        if (!NetworkState.getInstance().isConnected(context) && request != null && request.callType != 2) {
            HomeScreenActivity activity = (HomeScreenActivity)context;
            confirmCellularCall(activity, request.number);
            return;
        }

        // Refuses a null dial string, and a type 2 call to the pending number unless
        // isOwnNumberMatch allows it, with a "dialing unavailable" toast.
        if (request.dialString == null || (request.dialString.equalsIgnoreCase(pendingNumber) && request != null && request.callType == 2 && !isOwnNumberMatch())) {
            Toast.makeText(context, R.string.dialing_unavailable, Toast.LENGTH_LONG).show();
            return;
        }

        // VoIP is switched off for a non-phone target
        if (!AppUtils.isPhoneNumber(request.dialString) && !request.dialString.equalsIgnoreCase(pendingNumber) && AppUtils.isVoipSupported() && !CallingModuleManager.getInstance().isVoipEnabled()) {
            // The error dialog is shown through HomeScreenActivity, so this path also needs that
            // Activity as context.
            HomeScreenActivity activity = ((HomeScreenActivity)context);
            activity.showErrorDialog(context.getString(R.string.voip_is_off), context.getString(R.string.voip_off_make_call));
            return;
        }
        // If call type not set show call dialog
        else if (request != null && request.callType == -1 || (request.callType == 4 && !AppUtils.isCallingSupported())) {
            // Because && binds tighter than ||, this branch runs for callType -1, or for callType
            // 4 when calling is not supported. handleHomeScreen returns true only on the home
            // screen for non-emergency requests; otherwise the flow continues.
            if (handleHomeScreen(context, request)) {
                return;
            }
        }

        // persist context
        this.dialContext = context;

        // Emergency requests, disabled VoIP, or any callType other than 3 or 8 enter the block
        // directly. Only otherwise is showCallOptionDialog called, and its result decides whether
        // the block runs now; the listener given to it dials later on a click. dialContext is
        // already stored by this point for the task and dialogs.
        if (request.emergency || AppUtils.isVoipDisabled() || !(request.callType == 3 || request.callType == 8) || CallFragments.showCallOptionDialog(this.context, (BaseActivity) this.dialContext, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // On a click the last stored outgoing option, or the server default when none is
                // stored, replaces the request's callType.
                int callType = PreferenceUtil.getUserInt("lastOutgoingCallOption", BwksManager.getInstance().getDefaultOutgoingOption());

                request.callType = callType;

                // A request that carries the ask flag and is not type 2 goes to the identity
                // chooser instead of dialing at once.
                if (AppUtils.isDualPersonaSupported() && (request.flags & DialRequest.FLAG_DUAL_PERSONA_ASK) == DialRequest.FLAG_DUAL_PERSONA_ASK && request.callType != 2) {
                    showDualPersonaDialog(context, request);
                    return;
                }

                new DialTask().execute(request);
            }

        })) {
            // Emergency requests never reach the persona chooser. The chooser opens when dual
            // persona is supported, or when it is not supported but calling is and the ask flag is
            // set. Only then are type -1 and 4 requests sent to the home screen selection.
            if (AppUtils.isDualPersonaSupported() && !request.emergency && (request.flags & DialRequest.FLAG_DUAL_PERSONA_ASK) == DialRequest.FLAG_DUAL_PERSONA_ASK && request.callType != 2) {
                showDualPersonaDialog(context, request);
                return;
            } else if (!request.emergency && (request.flags & DialRequest.FLAG_DUAL_PERSONA_ASK) == DialRequest.FLAG_DUAL_PERSONA_ASK && !AppUtils.isDualPersonaSupported() && AppUtils.isCallingSupported()) {
                showDualPersonaDialog(context, request);
                return;
            }
            else if ((request.callType == -1 || request.callType == 4)  && handleHomeScreen(context, request)){
                return;
            }

            // Reached when no dialog took over; the task performs the server-side step and starts
            // the call.
            new DialTask().execute(request);
        }

    }

    /**
     * Returns true when the call selection screen was opened, telling the caller to stop;
     * emergency requests and contexts other than HomeScreenActivity return false.
     */
    public Boolean handleHomeScreen(Context context, DialRequest request) {
        if (context instanceof HomeScreenActivity) {
            if (!request.emergency) {
                CallFragments.openCallSelection(context, (BaseActivity) context, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Translates stored contact to contact info and starts dialing action.
     */
    public void dialStoredContact(Context context, org.belrito.iris.datamodel.db.Contact2 contact, int callOption) {
        // A null stored contact only shows the toast; otherwise the converted contact becomes the
        // current contact before dialWithVCard runs.
        if (contact == null) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        Contact contactInfo = ContactsManager.getInstance().toContactInfo(contact);

        if (AppUtils.isUvsMode()) {
            // In UVS mode the stored photo URL is written into the contact's manager field before
            // dialing.
            contactInfo.setManager(contact.getPhotoUrl());
        }

        AppUtils.setCurrentContact(contactInfo);
        dialWithVCard(context, contactInfo, callOption);
    }

    /**
     * Translates stored contact to contact info and starts dialing action.
     */
    public void dialStoredContactWithDefault(Context context, org.belrito.iris.datamodel.db.Contact2 contact, int callOption) {
        // The callOption argument is passed to dialContext as its flags argument, so the call type
        // comes from settings through buildRequest.
        if (contact == null) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        Contact contactInfo = ContactsManager.getInstance().toContactInfo(contact);
        dialContact(context, contactInfo, callOption);
    }


    /**
     * Retrieves conference information for participant from chat and dial.
     */
    public void dialWithVCard(final Context context, final Contact contact, final int callOption) {

        // UC dial request attributes
        DialRequest dialRequest = null;

        // UVS mode builds no DialRequest: the favourite alias is resolved, the last dialed number
        // is cleared and the room call goes through HttpManager. The token refresh observer comes
        // from the context, which must be a HomeScreenActivity.
        if (AppUtils.isUvsMode()) {
            // check if alias available
            Contact target = ContactsManager.getInstance().resolveFavoriteAlias(contact);
            Analytics.getInstance().trackCallback(null);

            AppUtils.setLastDialedNumber(context, "");
            HttpManager.getInstance().callRoom(target, ((HomeScreenActivity)context).createTokenRefreshObserver(true, target));

        } else {
            // The vCard conf-call tag has the form "dial;room;pin", e.g. "18005550100;4321;99"
            // gives dial string "18005550100", room "4321" and pin "99". Missing fields stay null,
            // and an empty first field builds no request.
            if ((RoomManager.getInstance().isUvsEnabled() || AppUtils.isVoipDisabled()) && contact != null) {

                VCardBean vCardBean = ContactsManager.getInstance().getVCardBean(contact.getPager());

                if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getConfCall())) {
                    String conf = vCardBean.getConfCall();
                    String[] conf_info = conf.split(";");
                    String dialString = null;
                    String roomId = null;
                    String pin = null;
                    if (conf_info.length > 0) {
                        dialString = conf_info[0];
                        roomId = conf_info.length > 1 ? conf_info[1] : null;
                        pin = conf_info.length > 2 ? conf_info[2] : null;
                    }

                    if (!TextUtils.isEmpty(dialString)) {
                        dialRequest = buildRequest(context, dialString, roomId, pin,  callOption);
                    }
                }

                // if conference info not found check other modes
                if (dialRequest == null) {
                    // Without conference data, the bridge id derived from the contact's status
                    // note is dialed with the status as room id. Failing that, if the contact
                    // shares the current user's manager value, the user's own UVS service numbers
                    // are tried.
                    if (!TextUtils.isEmpty(XsiSessionManager.getBridgeIdFor(contact.getStatusNote()))) {
                        dialRequest = buildRequest(context, XsiSessionManager.getBridgeIdFor(contact.getStatusNote()), contact.getStatus(), callOption);
                    } else if (contact.getManager().equalsIgnoreCase(ContactsManager.getInstance().getCurrentUser().getManager())) {
                        UvsServiceInfo uvsInfo = CallingModuleManager.getInstance().getUvsServiceInfo();
                        if (uvsInfo != null) {
                            String dialString = XsiSessionManager.getBridgeIdFor(uvsInfo.getPrimaryNumber());

                            // The bridge id of the primary number is used when it differs from the
                            // primary number; otherwise the secondary number is used. The room
                            // comes from the first entry. Any exception, such as one from an empty
                            // entry list, is logged and leaves the request null, so startDial
                            // shows the toast.
                            try {
                                if (!dialString.equalsIgnoreCase(uvsInfo.getPrimaryNumber())) {
                                    dialRequest = buildRequest(context, XsiSessionManager.getBridgeIdFor(uvsInfo.getPrimaryNumber()), uvsInfo.getEntries().get(0).getConferenceId(),  callOption);
                                } else if (!TextUtils.isEmpty(uvsInfo.getSecondaryNumber())) {
                                    dialRequest = buildRequest(context, uvsInfo.getSecondaryNumber(), uvsInfo.getEntries().get(0).getConferenceId(),  callOption);
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, e.getMessage(), e);
                                Logger.warn(TAG, "Error in ownUvsData");
                            }
                        }
                    }
                }

            } else if (RoomManager.getInstance().isMeetMeEnabled() || AppUtils.isVoipDisabled() || RoomManager.getInstance().isOtherMeetingEnabled()) {
                // Only the user's own contact uses the meet-me bridge; when other meetings are
                // enabled and bridge info exists, that bridge replaces the meet-me request.
                if (ContactsManager.getInstance().isSameUser(contact)) {
                    CallTarget vidyoBridge = CallingModuleManager.getInstance().getMeetMeBridge();

                    if (vidyoBridge != null && vidyoBridge.getSipAddress() != null) {
                        dialRequest = buildRequest(context, vidyoBridge.getSipAddress().getNumber(), ContactsManager.getInstance().isSameUser(contact)? vidyoBridge.getUriValue() : vidyoBridge.getNumberValue(),
                                vidyoBridge.getSecurityPinValue(), callOption);
                    }
                    if (RoomManager.getInstance().isOtherMeetingEnabled()) {
                        if (RoomManager.getInstance().getBridgeInfo() != null) {
                            SipAddress sipAddress = RoomManager.getInstance().getBridgeInfo();
                            dialRequest = buildRequest(context, sipAddress.getNumber(), sipAddress.getUser(), sipAddress.getPin(),
                                    callOption);
                        }
                    }
                }

                // no conference details found: try the vcard tags
                if (dialRequest == null) {
                    // clear last number
                    AppUtils.setLastDialedNumber(context, "");

                    // A null contact looks up the vCard with a null pager.
                    VCardBean vcard = ContactsManager.getInstance().getVCardBean(contact != null ? contact.getPager() : null);

                    // call via vcard tags
                    if (vcard != null) {

                        // Effectively final copies captured by the lambdas of the stream below.
                        final VCardBean bean = vcard;
                        final int origin = callOption;
                        final Contact contactInfo = contact;

                        // return chat info as a stream
                        Observable.just(contact)
                                // use vcard chat tag
                                .flatMap(contact1 -> chatObservable(bean, contact1))
                                // build dial request from response
                                .flatMap(config -> conferenceFromResponse(bean, context, origin, config))
                                // use vcard conf-call tag
                                .onErrorResumeNext((Throwable e) -> fallbackDial(bean, context, origin, contactInfo, e))
                                // run chat request on separate thread than result
                                .subscribeOn(Schedulers.computation())
                                // wait for result on ui thread
                                .observeOn(AndroidSchedulers.mainThread())
                                // base implementation
                                .subscribe(request -> retryDial(context, request), e -> onDialError(context, e));
                    } else {
                        // start dialing actually
                        startDial(context, null);
                    }
                    // The stream finishes asynchronously and calls startDial itself through
                    // retryDial or onDialError, so the method must return before the startDial
                    // below.
                    return;
                }
            }

            // Also reached with a null request when neither the UVS branch nor the meet-me branch
            // applied, which ends in the toast.
            startDial(context, dialRequest);
        }
    }

    /**
     * chat config for target
     */
    private ObservableSource<MUCRoomConfigResponse> chatObservable(VCardBean bean, Contact contact) throws Exception {
        // A vCard without a chat tag fails the stream at once, which sends it to fallbackDial.
        if (!TextUtils.isEmpty(bean.getChat())) {
            return RoomManager.getInstance().fetchRoomConfig(contact.getPager(), bean.getChat());
        }
        return Observable.error(new Exception("vcard chatid/info not availble"));
    }

    /**
     * Fails when the room config has neither a dial-in number nor a conference id. If the vCard
     * conf-call dial string and room both match the response, ignoring case, the response's
     * number, room and pin are used. If they differ the vCard values win, e.g. a vCard room "4321"
     * against a config room "5555" dials room 4321 with the vCard pin. Without a conf-call tag the
     * response alone is used.
     */
    private ObservableSource<DialRequest> conferenceFromResponse(VCardBean bean, Context context, int origin, MUCRoomConfigResponse response) throws Exception {

        DialRequest dialRequest = null;

        if (TextUtils.isEmpty(response.getDialInNumber()) && TextUtils.isEmpty(response.getConferenceId())) {
            return Observable.error(new Exception("dialinfo not availble in config"));
        }

        if (!TextUtils.isEmpty(bean.getConfCall())) {
            String conf = bean.getConfCall();
            String[] conf_info = conf.split(";");
            String dialString = null;
            String roomId = null;
            String pin = null;
            if (conf_info.length > 0) {
                dialString = conf_info[0];
                roomId = conf_info.length > 1 ? conf_info[1] : null;
                pin = conf_info.length > 2 ? conf_info[2] : null;
            }

            if (!TextUtils.isEmpty(dialString) && dialString.equalsIgnoreCase(response.getDialInNumber()) && !TextUtils.isEmpty(roomId) && roomId.equalsIgnoreCase(response.getConferenceId())) {
                dialRequest = buildRequest(context, response.getDialInNumber(), response.getConferenceId(), response.getSecurityPin(), origin);
            } else {
                dialRequest = buildRequest(context, dialString, roomId, pin,  origin);
            }
        } else {

            dialRequest = buildRequest(context, response.getDialInNumber(), response.getConferenceId(), response.getSecurityPin(), origin);
        }

        return Observable.just(dialRequest);
    }

    /**
     * Runs for any stream error, whose cause is not looked at. A conf-call tag always yields a
     * request. Otherwise the status-note bridge id is tried, then resolveBridgeId when the lookup
     * returned the note unchanged. Only a bridge id different from the note is dialed, with the
     * contact status as room; anything else ends in onDialError and the toast.
     */
    private ObservableSource<DialRequest> fallbackDial(VCardBean bean, Context context, int origin, Contact contact, Throwable e) throws Exception {
        if (!TextUtils.isEmpty(bean.getConfCall())) {
            String conf = bean.getConfCall();
            String[] conf_info = conf.split(";");
            String dialString = null;
            String roomId = null;
            String pin = null;
            if (conf_info.length > 0) {
                dialString = conf_info[0];
                roomId = conf_info.length > 1 ? conf_info[1] : null;
                pin = conf_info.length > 2 ? conf_info[2] : null;
            }
            DialRequest dialRequest = buildRequest(context, dialString, roomId, pin,  origin);
            return Observable.just(dialRequest);
        } else {
            String bridgeId = XsiSessionManager.getBridgeIdFor(contact.getStatusNote());
            if (bridgeId.equalsIgnoreCase(contact.getStatusNote())) {
                bridgeId = XsiSessionManager.getInstance().resolveBridgeId(contact.getStatusNote());
            }
            if (bridgeId != null && !bridgeId.equalsIgnoreCase(contact.getStatusNote())) {
                return Observable.just(buildRequest(context, bridgeId, contact.getStatus(), origin));
            }
        }
        return Observable.error(new Exception("vcard chatid/info not availble"));
    }

    /**
     * Runs on the main thread because the stream observes there, so placeCall can show dialogs.
     */
    private void retryDial(Context context, DialRequest request) throws Exception {
        startDial(context, request);
    }

    /**
     * The error itself is dropped; startDial with null shows the "number not available" toast.
     */
    private void onDialError(Context context, Throwable throwable) throws Exception {
        startDial(context, null);
    }

    /**
     * Dismisses the progress shown through AppUtils, not this manager's own dialog, then places
     * the call or shows the toast when no request was found.
     */
    private void startDial(final Context context, final DialRequest request) {
        AppUtils.dismissProgress();
        if (request != null) {
            Analytics.getInstance().trackCallback(null);
            placeCall(context, request);
        } else {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Schedule dial after ensuring permission granted
     */
    public void dialWithPermission(Context context, final String number) {

        // A context that is not an Activity silently skips dialing, because the permission request
        // needs an Activity.
        if (context instanceof Activity) {
            NetworkHelper.runWithPhonePermission((Activity) context, () -> launchNativeDialer(number, context));
        }

    }

    /**
     * Dials number using native phone app
     */
    private void launchNativeDialer(final String number, Context context) {

        // The listener is registered before the call starts so the state changes of the native
        // call are seen. Uri.encode escapes commas and "#", so "18005550100,4321#" becomes
        // "tel:18005550100%2C4321%23" and the DTMF part is not taken as a URI fragment.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        final Intent intent = new Intent("android.intent.action.CALL");
        Uri uri = Uri.parse("tel:" + Uri.encode(number));
        intent.setData(uri);
        context.startActivity(intent);
        Logger.info(TAG, "Launching Native Dialer with Intent option" + intent.toString());
    }


    //============================================================================
    // Task to invoke asynch Dial request
    //============================================================================

    class DialTask extends AsyncTask<DialRequest, Void, Integer> {

        /**
         * Filled only by doInBackground: -2 for unauthorized or session failures, -1 for request
         * failures, -3 for other XSI failures, and otherwise the code from the server's error
         * payload.
         */
        public String errorMessage = null;
        public int errorCode = 0;
        DialRequest request = null;

        /**
         * Task outcomes; RESULT_EMERGENCY leads only to dismissing the dialog in onPostExecute
         * because the emergency path has already been handed off.
         */
        int RESULT_SUCCESS = 1;
        int RESULT_EMERGENCY = 2;
        int RESULT_ERROR = 3;

        @Override
        protected void onPreExecute() {
            // Resets the error state and shows "please wait" on dialContext, which must be an
            // Activity at this point.
            errorMessage = null;
            errorCode = 0;

            showDialog((Activity) dialContext, context.getString(R.string.pleasewait));
        }

        @Override
        protected Integer doInBackground(DialRequest... params) {
            // Emergency requests skip all server calls. prepareCall returns true when the native
            // dialer or an alert took over; on false the request may now carry callType 3, and the
            // VoIP start in onPostExecute handles it.
            request = params[0];
            if (request.emergency) {
                // prepares for cellular call if applicable
                return request.prepareCall((Activity) dialContext) ? RESULT_EMERGENCY : RESULT_SUCCESS;
            } else {
                try {
                    Logger.info(TAG,"Initiating the call with arguments::[type:"+request.callType+"],[number:"+request.dialString+"],[roomId:"+request.conferenceId+"]");
                    // check if one is callback
                    if (request.callType == 1) {
                        if (!TextUtils.isEmpty(request.conferenceId)) {
                            XsiSessionManager.getInstance().getXsiRequestManager(HttpManager.getInstance().getCredentials()).requestConferenceCallback(request.dialString, request.conferenceId, request.securityPin, request.isUvsCall());
                        } else {
                            XsiSessionManager.getInstance().getXsiRequestManager(HttpManager.getInstance().getCredentials()).requestCallback(request.dialString);
                        }
                    } else if (request.callType == 0) {

                        // Build final number with possible extension code
                        String dialNumber = DialManager.normalizeNumber(PreferenceUtil.getUserPhoneNumber(""));

                        // The server builds the final dial string from the user's normalised own
                        // number and the target, including room and pin for conferences; DTMF is
                        // then appended with the app's separator.
                        if (!TextUtils.isEmpty(request.conferenceId)) {
                            request.dialString = XsiSessionManager.getInstance().getXsiRequestManager(HttpManager.getInstance().getCredentials()).buildConferenceDialString(dialNumber, request.dialString, request.conferenceId, request.securityPin, request.isUvsCall());
                        } else {
                            request.dialString = XsiSessionManager.getInstance().getXsiRequestManager(HttpManager.getInstance().getCredentials()).buildDialString(dialNumber, request.dialString);
                        }

                        request.appendDtmf(AppUtils.getDtmfSeparator());
                    } else if (request.callType == 3 || request.callType == 8) {
                        // VoIP call types use ";" as the DTMF separator, e.g. "18005550100" with
                        // room "4321" and pin "99" becomes "18005550100;4321;99#".
                        request.appendDtmf(";");
                    } else if (request.callType == 2) {
                        // Type 2 goes to the native dialer, so the app-configured separator is
                        // used, as for type 0.
                        request.appendDtmf(AppUtils.getDtmfSeparator());
                    }
                } catch (ErrorResponseException e) {
                    // The server's own error code is kept; the other handlers map exception types
                    // to the fixed negative codes.
                    ErrorPayload error = e.getError();
                    errorMessage = error.getMessage();
                    errorCode = error.getCode();
                } catch (UnauthorizedException e) {
                    errorMessage = e.getMessage();
                    errorCode = -2;
                } catch (SessionException e) {
                    errorMessage = e.getMessage();
                    errorCode = -2;
                } catch (RequestException e) {
                    errorMessage = e.getMessage();
                    errorCode = -1;
                } catch (XsiException e) {
                    errorMessage = e.getMessage();
                    errorCode = -3;
                }

                // Any non-zero code marks the call as failed; an error payload with code 0
                // therefore counts as success.
                boolean onHttpError = errorCode != 0;

                return onHttpError ? RESULT_ERROR : RESULT_SUCCESS;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismissed first so the callback branch can show its own waiting dialog, since
            // showProgressDialog creates nothing while a dialog is still showing.
            dismissDialog();

            Logger.info(TAG,"Initiating Call Results +" + result + "\t Error code" + errorCode+ "\t Error Message " + errorMessage);

            // Errors are recorded as app notifications with the current time; no call is started
            // for any error code.
            if (result == RESULT_ERROR) {
                AppNotification notification = new AppNotification(errorCode, errorMessage, System.currentTimeMillis());
                ErrorLogManager.getInstance().addNotification(notification);
                if (errorCode == -2) {
                    return;
                }
            } else if (result == RESULT_SUCCESS) {

                // Type 8 starts a conference when a room id exists and a plain call otherwise. The
                // audio bit is checked before the video bit, and flags with neither bit start
                // nothing.
                if (request.callType == 8) {
                    if (!TextUtils.isEmpty(request.conferenceId)) {
                        if ((request.flags & DialRequest.FLAG_AUDIO) == DialRequest.FLAG_AUDIO) {
                            CallingModuleManager.getInstance().startVoiceConference(request.displayNumber, request.conferenceId, request.securityPin);
                        } else if ((request.flags & DialRequest.FLAG_VIDEO) == DialRequest.FLAG_VIDEO) {
                            CallingModuleManager.getInstance().startVideoConference(request.displayNumber, request.conferenceId, request.securityPin);
                        }
                    } else {
                        if ((request.flags & DialRequest.FLAG_AUDIO) == DialRequest.FLAG_AUDIO) {
                            CallingModuleManager.getInstance().startVoiceCall(request.dialString);
                        } else if ((request.flags & DialRequest.FLAG_VIDEO) == DialRequest.FLAG_VIDEO) {
                            CallingModuleManager.getInstance().startVideoCall(request.dialString);
                        }
                    }
                } else if (request.callType == 1) {
                    // Callback: a waiting dialog is shown and closed after 25000 ms if the
                    // activity is still alive. The phone listener also closes it when the callback
                    // rings. The timer is set only when the Activity is a BaseActivity.
                    StringBuilder message = new StringBuilder(context.getString(R.string.waiting_callback));
                    Activity activity = ((Activity) dialContext);
                    if(activity instanceof BaseActivity){
                        ((BaseActivity)activity).runDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(activity != null && !activity.isFinishing()) {
                                    dismissDialog();
                                }
                            }
                        }, 25000L);

                    }

                    message.append(context.getString(R.string.callback_on_primarynumber));
                    showDialog(activity, message.toString());
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

                } else if (request.callType == 0) {
                    // A recent-call entry is saved only when the lookup finds a contact; the dial
                    // string here already holds the server-built number with its DTMF suffix.
                    if (request.dialString != null) {
                        ContactLookup.ContactInfo contactInfo = ContactLookup.getInstance().lookup(request.dialString);
                        if (contactInfo != null) {
                            RecentCallsHelper.saveRecentCall(XsiSessionManager.getInstance(), contactInfo.getName(), request.dialString, contactInfo.getLabel());
                        }
                    }
                    dialWithPermission(dialContext, request.dialString);
                } else if (request.callType == 2) {
                    dialWithPermission(dialContext, request.dialString);
                } else if(request.callType == 3) {
                    // An emergency VoIP call made while SIP is not connected and cellular calling
                    // is enabled opens a callback dialog that prefills the native dialer.
                    // Otherwise the same start logic as type 8 applies.
                    CallController controller = (CallController) CallingModuleManager.getInstance().getCallController();
                    if(request.emergency && !controller.isSipConnected() && controller.getUCConfiguration().isCellularCallingEnabled()) {
                        CallFragments.showCallbackDialog(dialContext, (BaseActivity) dialContext,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Call911Manager.prepopulateNativeDialer((Activity) dialContext, request.dialString);
                                    }
                                });
                        return;
                    }

                    if (!TextUtils.isEmpty(request.conferenceId)) {
                        if ((request.flags & DialRequest.FLAG_AUDIO) == DialRequest.FLAG_AUDIO) {
                            CallingModuleManager.getInstance().startVoiceConference(request.displayNumber, request.conferenceId, request.securityPin);
                        } else if ((request.flags & DialRequest.FLAG_VIDEO) == DialRequest.FLAG_VIDEO) {
                            CallingModuleManager.getInstance().startVideoConference(request.displayNumber, request.conferenceId, request.securityPin);
                        }
                    } else {
                        if ((request.flags & DialRequest.FLAG_AUDIO) == DialRequest.FLAG_AUDIO) {
                            CallingModuleManager.getInstance().startVoiceCall(request.dialString);
                        } else if ((request.flags & DialRequest.FLAG_VIDEO) == DialRequest.FLAG_VIDEO) {
                            CallingModuleManager.getInstance().startVideoCall(request.dialString);
                        }
                    }
                }
            }
        }
    }

    // Listens for native call activity
    class CallStateListener extends PhoneStateListener {
        /**
         * Set on OFFHOOK so that only an IDLE state after a real call unregisters the listener; an
         * IDLE reported before that leaves it registered.
         */
        boolean offHook = false;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Each state is checked separately: OFFHOOK arms the flag, RINGING closes the waiting
            // dialog, and IDLE after OFFHOOK clears the flag and stops listening.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Logger.debug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Now");
                offHook = true;
            }

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                Logger.debug(TAG, "TelephonyManager.CALL_STATE_RINGING Now");
                dismissDialog();
            }

            if(offHook && state == TelephonyManager.CALL_STATE_IDLE){
                Logger.debug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Idle");
                offHook = false;
                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    //============================================================================
    // Dialog Display Routines
    //============================================================================


    /**
     * Show a progress dialog
     *
     * @param message  a progress dialog message
     */
    public void showDialog(Activity context, String message) {
        // Always cancelable; the icon argument passed on is false.
        showProgressDialog(context, true, false, message);
    }

    /**
     * Nothing happens while a dialog is showing, so a new message does not replace the visible
     * one. A null message becomes empty text and a null Activity shows nothing. Window attributes
     * are copied before show and set again after it, and the message text takes the branded
     * colour.
     */
    private void showProgressDialog(Activity context, boolean cancelable, boolean show_icon, String message) {
        if ((progressDialog == null) || (!progressDialog.isShowing())) {
            dismissProgressDialog();
            String msg = "";

            if (message != null) {
                msg = message;
            }

            if (context != null) {

                progressDialog = new ProgressDialog(context);

                progressDialog.setTitle(null);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(progressDialog.getWindow().getAttributes());

                progressDialog.getWindow().setBackgroundDrawableResource(R.color.ContentBackground);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(cancelable);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                progressDialog.show();
                TextView message_view = (TextView) progressDialog.findViewById(R.id.progressMessage);
                message_view.setTextColor(BrandingHelper.resolveColor(context, R.color.PrimaryContentText));
                progressDialog.getWindow().setAttributes(lp);
            }
        }
    }

    /**
     * Dismiss progress dialog
     */
    private void dismissProgressDialog() {
        // The reference is cleared only when the dialog was showing; a dialog that is no longer
        // showing stays referenced until replaced. Exceptions during dismiss are logged and
        // swallowed.
        try {
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Dismiss progress dialog
     */
    public void dismissDialog() {
        // Public wrapper so tasks, listeners and other classes can close the shared progress
        // dialog.
        dismissProgressDialog();
    }

    /**
     * Drops the shared instance without unregistering its phone listener or dismissing its dialog.
     */
    public static void reset() {
        instance = null;
    }


    /**
     * Option values: 1001 video, 1000 audio, 0 business or the persona label, 1 personal, 2 hidden
     * number. With dual persona supported, the dialog is skipped when the feature is disabled in
     * ConfigManager. Business is listed when the profile has an own number or extension, and
     * personal when the mobility number has a directory name. Hidden is always listed. With no
     * items, the dialog is not shown and the request is dropped.
     */
    public void showDualPersonaDialog(final Context callContext, final DialManager.DialRequest request) {

        Logger.debug(TAG,"showDualPersonaAskDialog called : "+ request.number);

        final ArrayList<OptionItem> items = new ArrayList<OptionItem>();

        if (AppUtils.isCallingSupported()) {
        if (AppUtils.isVideoCallSupported()) {
            items.add(new OptionItem(callContext.getString(R.string.voip_video_call), 1001));
        }

        items.add(new OptionItem(callContext.getString(R.string.voip_audio_call), 1000));

        if (!AppUtils.isDualPersonaSupported() && AppUtils.getDualPersonaLabel() != null) {
            items.add(new OptionItem(AppUtils.getDualPersonaLabel(), 0));
        }
        }
        if (AppUtils.isDualPersonaSupported()) {

            if (!ConfigManager.getInstance().isFeatureEnabled()) {
                return;
            }

            CallSettings callSettingInstance = CallSettings.getInstance();
            UserProfileData user = CallingModuleManager.getInstance().getUserProfile();
            String businessDialString = user != null ? (!TextUtils.isEmpty(user.getOwnPhoneNumber()) ? user.getOwnPhoneNumber() : user.getExtension()) : null;
            if (!TextUtils.isEmpty(businessDialString)) {
                items.add(new OptionItem(callContext.getString(R.string.dual_persona_business_label), 0));
            }

            String mobileDialString = callSettingInstance.getOwnPhoneNumber();
            if (!TextUtils.isEmpty(mobileDialString) && callSettingInstance.hasMobility()) {
                String directoryName = CallingModuleManager.getInstance().getDirectoryName(mobileDialString);
                if (!TextUtils.isEmpty(directoryName)) {
                    items.add(new OptionItem(callContext.getString(R.string.dual_persona_personal_label), 1));
                }
            }


            items.add(new OptionItem(context.getString(R.string.dual_persona_hidden_number), 2));

        }
        if (items.size() <= 0) {
            return;
        }

        // Adapter and list use the application context, while the dialog itself is themed from
        // callContext.
        final OptionAdapter adapter = new OptionAdapter(context, items);
        final ListView list = new ListView(context);

        list.setDivider(ContextCompat.getDrawable(context, R.color.Separators));
        list.setDividerHeight(1);
        list.setCacheColorHint(BrandingHelper.resolveColor(context, R.color.PrimaryBackground));

        list.setAdapter(adapter);

        final CallDialog dialog = new CallDialog.Builder(new ContextThemeWrapper(callContext, R.style.AppThemedAlertDialogTheme))
                .setView(list)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true).create();

        // handle option selection
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // When showCallOptionDialog returns false for audio or video, the dialog just
                // closes. Otherwise the choice becomes callType 8 with only the audio or video
                // flag, and selectedOption becomes 0 so the business configuration is applied.
                // Type -1 and 4 requests may go to the home screen. A VoIP-capable call without a
                // room asks voice or video first; all others configure the persona and dial.
                int selectedOption = adapter.getOption(position).getValue();
                if ((selectedOption == 1000
                        || selectedOption == 1001)
                        && !CallFragments.showCallOptionDialog(context, (BaseActivity) callContext, null)) {
                    dialog.dismiss();
                    return;
                } else if (selectedOption == 1000) {
                    request.callType = 8;
                    request.flags = DialRequest.FLAG_AUDIO;
                    selectedOption = 0;
                } else if (selectedOption == 1001) {
                    request.callType = 8;
                    request.flags = DialRequest.FLAG_VIDEO;
                    selectedOption = 0;
                }

                if (!(request.callType == -1 || request.callType == 4)
                        || !handleHomeScreen(callContext, request)) {
                    if (canCall(false) && TextUtils.isEmpty(request.conferenceId)) {
                        showCallTypeMenu(callContext, request, selectedOption);
                    } else {
                        DualPersonaConfigTask task = new DualPersonaConfigTask(callContext, request, selectedOption);
                        task.execute();
                    }
                }
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Show call type (Voice call, Video Call) dialog.
     */
    private void showCallTypeMenu(final Context callContext, final DialRequest request, final int selectedOption) {

        // create popup data for Voice Call and Video call
        final ArrayList<OptionItem> items = new ArrayList<OptionItem>();
        // Both entries carry the same option value; onCallTypeSelected tells them apart by their
        // label.
        items.add(new OptionItem(callContext.getString(R.string.contextmenu_voicecall), selectedOption));
        items.add(new OptionItem(callContext.getString(R.string.contextmenu_videocall), selectedOption));

        // create List
        final OptionAdapter adapter = new OptionAdapter(context, items);
        final ListView list = new ListView(context);

        list.setDivider(ContextCompat.getDrawable(context, R.color.Separators));
        list.setDividerHeight(1);
        list.setCacheColorHint(BrandingHelper.resolveColor(context, R.color.PrimaryBackground));

        list.setAdapter(adapter);

        // create dialog
        final CallDialog dialog = new CallDialog.Builder(new ContextThemeWrapper(callContext, R.style.AppThemedAlertDialogTheme))
                .setView(list)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true).create();

        list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onCallTypeSelected(adapter, callContext, request, selectedOption, dialog, parent, view, position, id)
        );
        dialog.show();
    }

    /**
     * The chosen label replaces the whole flags value, which removes FLAG_DUAL_PERSONA_ASK and the
     * 0x100 bit. The persona task then applies selectedOption on the server and dials on success.
     */
    private void onCallTypeSelected(OptionAdapter adapter, Context callContext, DialRequest request, int selectedOption, CallDialog dialog, AdapterView<?> parent, View view, int position, long id) {
        // return selected option on selection click
        CharSequence title = adapter.getOption(position).getLabel();
        if (callContext.getString(R.string.contextmenu_videocall).equals(title)) {
            request.flags = DialRequest.FLAG_VIDEO;
        } else {
            request.flags = DialRequest.FLAG_AUDIO;
        }
        DualPersonaConfigTask task = new DualPersonaConfigTask(callContext, request, selectedOption);
        task.execute();

        dialog.dismiss();
    }

    /**
     * Re-Configure call mode (Personal, Business, hidden number)
     */
    public void configureDualPersona(Context context, int optionType) {

        // With a null request, the task only changes the server configuration and reloads the
        // persona option; nothing is dialed.
        DualPersonaConfigTask task = new DualPersonaConfigTask(context, null, optionType);
        task.execute();
    }

    /**
     * Confirmation dialog for OTT with Broadworks and without Broadworks
     * @param dialString Dial string.
     */
    private void confirmCellularCall(final Activity context, final String dialString) {
        // If the device is not cellular-only it has no usable network, and only a "cannot call"
        // alert is shown. An OTT deployment with a stored portal number calls that portal number
        // natively instead of the target. Other deployments offer to call the target through the
        // native dialer.
        if (!NetworkState.isCellularOnly(context)) {
            AppUtils.showAlertDialog(context, context.getString(R.string.cannot_call), context.getString(R.string.call_no_network), context.getString(R.string.ok), null, null);
        } else {
            if(AppUtils.isOttDeployment() && !TextUtils.isEmpty(PreferenceUtil.getUserString("BroadworksPortalNumber", null))){
                Logger.debug(TAG, "OTT Deployment");
                AppUtils.showAlertDialog(context, context.getString(R.string.cellular_call), context.getString(R.string.ott_with_broadworks), context.getString(R.string.call), context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Logger.debug(TAG, "OTT - Onclick of Call");
                            String bwNumber = PreferenceUtil.getUserString("BroadworksPortalNumber", null);
                            if(!TextUtils.isEmpty(bwNumber)){
                                DialManager.getInstance().dialWithPermission(context, bwNumber);
                            }
                        }
                        else {
                            Logger.debug(TAG, "OTT - Onclick of Cancel");
                            dialog.dismiss();
                        }
                    }
                });
            }
            else{
                Logger.debug(TAG, "MNO Deployment");
                AppUtils.showAlertDialog(context,context.getString(R.string.personal_cellular_call),context.getString(R.string.ott_with_out_broadworks),context.getString(R.string.call),context.getString(R.string.cancel),new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            Logger.debug(TAG, "MNO-Onclick of Call");
                            //dial via native dialer
                            if (!TextUtils.isEmpty(dialString)) {
                                DialManager.getInstance().dialWithPermission(context, dialString);
                            }
                        }
                        else {
                            Logger.debug(TAG, "MNO-Onclick of Cancel");
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }


    /**
     * Changes the caller identity on the server in the background: types 0 and 1 set the mobility
     * number as business or personal, and type 2 turns on the hidden-number setting. On success it
     * dials the request through a DialTask; on failure it shows a toast, and it always reloads the
     * persona option.
     */
    class DualPersonaConfigTask extends AsyncTask<Boolean, Void, String> {

        private DialRequest request;
        /**
         * Shadows the outer dialContext; used only to read strings and show the error toast.
         */
        private Context dialContext;
        private int configType;

        public DualPersonaConfigTask(Context context, DialManager.DialRequest request, int configType) {
            this.request = request;
            this.configType = configType;
            this.dialContext = context;
        }
        
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Boolean... params) {

            String errorMsg = null;
            try {
                // Types 0 and 1 look up the directory name of the own number. When found, the
                // mobility number is set with personal true only for type 1. A missing name aborts
                // type 1 with an error, while type 0 continues. Service 206 is then updated with
                // false as its first setting, and type 2 sends true instead. Other types change
                // nothing.
                XsiRequestManager xsiRequestManager = CallController.getInstance().getXsiRequestManager();
                if (xsiRequestManager != null) {
                    switch (configType) {
                        case 0:
                        case 1:
                            String dirName = CallingModuleManager.getInstance().getDirectoryName(CallSettings.getInstance().getOwnPhoneNumber());
                            if(!TextUtils.isEmpty(dirName)) {
                                xsiRequestManager.setMobilityNumber(dirName, configType == 1);
                            } else if (configType == 1) {
                                errorMsg = dialContext.getResources().getString(R.string.incorrect_my_telephone_number);
                                return errorMsg;
                            }
                            xsiRequestManager.updateService(206, new ServiceSetting(false, null, false, -1));
                            Logger.debug(TAG, "Enable MobilityCallingId");
                            break;

                        case 2:
                            xsiRequestManager.updateService(206, new ServiceSetting(true, null, false, -1));
                            Logger.debug(TAG, "Enable CallingBlockingId");
                            break;
                    }
                } else {
                    // Without a request manager nothing is changed and a generic "unable to
                    // process" message is returned.
                    errorMsg = dialContext.getResources().getString(R.string.unable_to_process);
                    Logger.debug(TAG, "xsiRequestManager is null");
                }
            } catch (XsiException e) {
                // The message falls back from the exception message to the service reason, then to
                // the network error string, so the toast never shows empty text.
                Logger.warn(TAG, "Error while trying to configure dual persona call options.");
                errorMsg = e.getMessage();
                if (TextUtils.isEmpty(errorMsg)) {
                    if (e instanceof ServiceException) {
                        ServiceException exception = (ServiceException) e;
                        if (!TextUtils.isEmpty(exception.getReason())) {
                            errorMsg = exception.getReason();
                        } else {
                            errorMsg = dialContext.getResources().getString(R.string.networkerror);
                        }
                    } else {
                        errorMsg = dialContext.getResources().getString(R.string.networkerror);
                    }
                }
            }
            return errorMsg;
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            showResult(errorMsg);
        }

        /**
         * A non-empty error shows a toast and suppresses dialing. Success dials through a DialTask
         * that reads the outer dialContext.
         */
        protected void showResult(String errorMsg) {
            if (!TextUtils.isEmpty(errorMsg)) {
                Logger.warn(TAG, "error message :: " + errorMsg);
                Toast.makeText(dialContext, errorMsg, Toast.LENGTH_LONG).show();

            } else if(request != null) {
                new DialTask().execute(request);

            }
            // Runs on both success and failure so the stored persona option follows the server
            // state.
            CallingModuleManager.getInstance().loadDualPersonaOption();
        }
    }

    /**
     * Consulted by placeCall for the type 2 refusal and the VoIP-off check.
     */
    public void setPendingNumber(String pendingNumber){
        this.pendingNumber = pendingNumber;
    }

    /**
     * Returns true only for deployment types starting with "mno" in any case, with server item 208
     * enabled. Then either phone numbers are disabled in the config, or the stored phone number
     * matches the item's number by isNumberMatch at any level other than NO_MATCH or NOT_A_NUMBER.
     * A missing config, item or number gives false.
     */
    public boolean isOwnNumberMatch(){

        ConfigDetailsBean config = HttpManager.getInstance().getConfigDetails();
        if(config != null){
            String deploymentType = config.getDeploymentType();
            if(deploymentType != null && deploymentType.toLowerCase().startsWith("mno")) {
                BwksManager.ServerConfigItem item = BwksManager.getInstance().getServerConfigItem(208);
                if (item != null && item.isEnabled()) {
                    if (!config.isPhoneNumberEnabled())
                        return true;
                    String phoneNumber = PreferenceUtil.getUserPhoneNumber(null);
                    NumberInfo number = (NumberInfo) item.getData();
                    if(number != null && !TextUtils.isEmpty(phoneNumber)) {
                        PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(phoneNumber, number.getNumber());
                        if (!PhoneNumberUtil.MatchType.NO_MATCH.equals(match) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(match)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }



    /**
     * Placed call request with requested options.
     *
     */
    public static class DialRequest {

        /**
         * Bit flags combined in flags; audio and video are tested independently, and
         * FLAG_DUAL_PERSONA_ASK asks placeCall to open the persona chooser.
         */
        public static final int FLAG_AUDIO = 0x0001;
        public static final int FLAG_VIDEO = 0x0002;
        public static final int FLAG_DUAL_PERSONA_ASK = 0x1000;

        /**
         * Raw number as passed in; prepareCall and normalizeSipRequest rebuild dialString from it.
         */
        private String number;
        private String conferenceId;
        private String securityPin;
        /**
         * The string actually dialed; DialTask may replace it with a server-built string and
         * appendDtmf extends it.
         */
        private String dialString;

        /**
         * Default when only the shorter constructors are used: the audio bit plus the 0x100 bit.
         */
        private int flags = FLAG_AUDIO | 0x100;

        /**
         * Selects the dialing path: 0 server-built native call, 1 callback, 2 native dialer, 3 and
         * 8 VoIP; -1 and 4 lead to call selection screens.
         */
        private int callType;
        private boolean emergency;
        /**
         * Number shown for VoIP conferences; for phone numbers it has separators and dashes
         * removed.
         */
        private String displayNumber;

        /**
         * Phone numbers lose separators and dashes, e.g. "(800) 555-0100" becomes "8005550100",
         * which is also the dial string; other targets are kept as given. The emergency flag is
         * set when the controller's configuration lists the dial string. An empty number leaves
         * the strings null and emergency false.
         */
        public DialRequest(String number) {
            this.number = number;
            if (!TextUtils.isEmpty(number)) {
                if (!AppUtils.isPhoneNumber(number)) {
                    this.dialString = number;
                    this.displayNumber = dialString;
                } else {
                    displayNumber = PhoneNumberUtils.stripSeparators(number);
                    displayNumber = displayNumber.replaceAll("-", "");
                    this.dialString = displayNumber;
                }

                CallController controller = (CallController) CallingModuleManager.getInstance().getCallController();
                if(controller != null && controller.getUCConfiguration().isEmergencyNumber(dialString )) {
                    this.emergency = true;
                }
            }
        }

        /**
         * Chained constructors each add one field; callType stays 0 unless a callType-taking
         * constructor is used.
         */
        public DialRequest(String number, String conferenceId) {
            this(number);
            this.conferenceId = conferenceId;
        }

        public DialRequest(String number, String conferenceId, int callType) {
            this(number, conferenceId);
            this.callType = callType;
        }

        public DialRequest(String number, String conferenceId, String securityPin, int callType) {
            this(number, conferenceId, callType);
            this.securityPin = securityPin;
        }



        /**
         * Without the ask flag the 0x100 bit is added, e.g. FLAG_VIDEO gives 0x102; flags with the
         * ask flag are kept as given, e.g. 0x1001 stays 0x1001.
         */
        public DialRequest(String number, String conferenceId, String securityPin, int callOption, int flags) {
            this(number, conferenceId, securityPin, callOption);
            if ((flags & FLAG_DUAL_PERSONA_ASK) != FLAG_DUAL_PERSONA_ASK) {
                this.flags = flags | 0x100;
            } else {
                this.flags = flags;
            }
        }



        /**
         * Prepares an emergency call request.
         * @return true when the call was handed off to the native dialer or an alert
         */
        public boolean prepareCall(Activity context) {

            // Acts only on emergency requests not already of type 3; other requests return false
            // unchanged. With cellular calling enabled the call becomes VoIP, and the room is
            // appended as DTMF, e.g. number "911" with room "12" gives "911;12#". Otherwise the
            // native dialer is prefilled when the controller can call emergency numbers. Next, a
            // UC-routed setup switches to type 3. Last, the configured dial mode picks the native
            // dialer or an emergency alert Activity.
            boolean preparedCall = false;

            CallController controller = (CallController) CallingModuleManager.getInstance().getCallController();

            if (callType != 3 && emergency ) {

                if (controller.getUCConfiguration().isCellularCallingEnabled()) {
                    callType = 3;

                    dialString = TextUtils.isEmpty(conferenceId) ? number : number + ";" + conferenceId + "#";
                } else if (controller.canCallEmergencyNumbers()) {
                    Call911Manager.prepopulateNativeDialer(context, number);
                    preparedCall = true;
                }
                else if(controller.getUCConfiguration().isUcCallRouted()){
                    callType = 3;
                } else {
                    String dialMode = controller.getUCConfiguration().getEmergencyDialMode();
                    if ("native-dialer".equals(dialMode)) {
                        Call911Manager.prepopulateNativeDialer(context, number);
                        preparedCall = true;
                    } else {
                        // other modes are expected to be showing alerts with detailed instructions
                        Intent intent = new Intent(context, DialogActivity.class);
                        intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
                        intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
                        context.startActivity(intent);
                        preparedCall = true;
                    }
                }

            }

            return preparedCall;
        }

        /**
         * Appends room id and pin to the dial string using the given dtmf separator,
         * terminating the sequence with a pound when needed.
         * @param separator dtmf separator
         */
        public void appendDtmf(String separator) {
            // Builds on the current dialString, so each call appends the suffix again. For example
            // dialString "18005550100", room "4321", pin "99" and separator "," give
            // "18005550100,4321,99#". A room already ending in "#" with no pin gets no extra "#".
            StringBuilder dtmfBuilder = new StringBuilder(); // accumulate dtmf string if pattern provided
            dtmfBuilder.append(this.dialString);

            boolean requiresPound = false;

            if (!TextUtils.isEmpty(conferenceId)) { // append roomId if available
                dtmfBuilder.append(separator);
                dtmfBuilder.append(conferenceId);
                // dtmf string is always terminated with pound !
                if (!conferenceId.endsWith("#")) {
                    requiresPound = true;
                }
            }
            if (!TextUtils.isEmpty(securityPin)) { // append pin if available
                dtmfBuilder.append(separator);
                dtmfBuilder.append(securityPin);
                requiresPound = true;
            }
            if (requiresPound) {
                dtmfBuilder.append("#"); // indicate secondary dialing complete
            }

            this.dialString = dtmfBuilder.toString();
        }

        /**
         * Checks if dial string contains uvs entry.
         * @return  target string is of type UVS or Other
         */
        public boolean isUvsCall(){
            // The caller info is built from the dial string, room and pin; the type "UVS" or
            // "Other", ignoring case, gives true, and a null result gives false.
            SipAddress sipAddress = CallingModuleManager.getInstance().buildCallerInfo(dialString, conferenceId, securityPin, null);
            if (sipAddress != null) {
                return "UVS".equalsIgnoreCase(sipAddress.getType())
                        || "Other".equalsIgnoreCase(sipAddress.getType());
            }
            return false;
        }
    }

}
