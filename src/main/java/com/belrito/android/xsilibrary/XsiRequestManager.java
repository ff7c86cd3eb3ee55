/*
 * Turns each public call into one or more HTTP requests under the server root, the actions path,
 * then "/v2.0/user/" and the user id. It parses each XML reply with XsiDocument and maps it into
 * the app's core objects. Every request goes through send(), which runs check() first and then
 * turns RestClient status failures into NetworkException, AccessDeniedException or
 * SessionException. RestClient's auth callbacks set the shared sessionInvalid flag, which check()
 * reads before every later request; reset() replaces the client and clears that flag and the
 * bridge cache. ApiVersion supplies the protocol version sent with profile, directory and voice
 * message requests, and it follows the server only after fetchServerInfo or setServerInfo has run.
 */
package com.belrito.android.xsilibrary;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.address.BridgeInfo;
import com.belrito.android.xsilibrary.address.BridgeKey;
import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.core.CallCapabilities;
import com.belrito.android.xsilibrary.core.CallDetails;
import com.belrito.android.xsilibrary.core.CallInfo;
import com.belrito.android.xsilibrary.core.CallList;
import com.belrito.android.xsilibrary.core.CallLogItem;
import com.belrito.android.xsilibrary.core.CallLogRequest;
import com.belrito.android.xsilibrary.core.CallLogs;
import com.belrito.android.xsilibrary.core.CallPullInfo;
import com.belrito.android.xsilibrary.core.CallPullResponse;
import com.belrito.android.xsilibrary.core.Device;
import com.belrito.android.xsilibrary.core.EndpointInfo;
import com.belrito.android.xsilibrary.core.FacCode;
import com.belrito.android.xsilibrary.core.FeatureStatus;
import com.belrito.android.xsilibrary.core.NumberInfo;
import com.belrito.android.xsilibrary.core.ServerInfo;
import com.belrito.android.xsilibrary.core.ServiceInfo;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.core.SubscriberInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.VersionEntry;
import com.belrito.android.xsilibrary.core.Voicemail;
import com.belrito.android.xsilibrary.core.VoicemailContent;
import com.belrito.android.xsilibrary.core.XsiData;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.errors.AccessDeniedException;
import com.belrito.android.xsilibrary.errors.AuthenticationException;
import com.belrito.android.xsilibrary.errors.ErrorResponseException;
import com.belrito.android.xsilibrary.errors.NetworkException;
import com.belrito.android.xsilibrary.errors.RequestException;
import com.belrito.android.xsilibrary.errors.ServiceException;
import com.belrito.android.xsilibrary.errors.SessionException;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.belrito.android.xsilibrary.parser.XsiDocument;
import com.belrito.android.xsilibrary.version.ApiVersion;
import com.belrito.android.xsilibrary.version.RestClient;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's XSI client for one signed-in user: reads and changes the user's profile, services,
 * directories, call logs, voice messages and calls on the XSI actions server named by the login.
 * Every call blocks, so it must run off the main thread; the directory search that takes a
 * listener runs on the manager's own thread. Once the server refuses the credentials the session
 * counts as invalid: further calls throw SessionException until reset.
 */
public class XsiRequestManager {

    /**
     * Log tag for the cancelled-search message.
     */
    private static final String TAG = "XsiRequestManager";

    /**
     * Records asked for per directory page, and for a suggestion list.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Used as the results count when isSuggestionSearch is set; every other search asks for
     * PAGE_SIZE.
     */
    private static final int SUGGESTION_SIZE = 10;

    /**
     * May be null; check() then throws AuthenticationException before any URL is built, and
     * isReady returns false.
     */
    private final LoginInfo loginInfo;
    /**
     * May be null; the wrapper callbacks in createClient still mark the session invalid, they just
     * forward nothing.
     */
    private final AuthCallbacks callbacks;
    private final String userAgent;
    /**
     * Holds the protocol versions used for profile, enterprise directory and voice message
     * requests; setServerInfo fills it.
     */
    private final ApiVersion apiVersion = new ApiVersion();
    /**
     * Keyed by bridgeId + "_" + key; findBridge and cacheBridge synchronize on the map, so callers
     * on several threads can share it.
     */
    private final Map<String, BridgeInfo> bridges = new HashMap<>();
    /**
     * A single thread, so listener searches run one at a time in the order they were submitted;
     * once disconnect shuts it down, later execute calls are rejected.
     */
    private final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Not final because reset swaps in a new client.
     */
    private RestClient restClient;
    /**
     * Volatile because requests run both on callers' threads and on the search thread, and a flag
     * set by a callback on one must be seen by check() on the others.
     */
    private volatile boolean sessionInvalid;

    public XsiRequestManager(Context context, LoginInfo loginInfo, AuthCallbacks callbacks,
                             String userAgent) {
        this.loginInfo = loginInfo;
        this.callbacks = callbacks;
        this.userAgent = userAgent;
        restClient = createClient();
    }

    private RestClient createClient() {
        // With no login, SSL errors are not ignored.
        return new RestClient(userAgent, loginInfo != null && loginInfo.isIgnoreSslErrors(),
                new AuthCallbacks() {
                    @Override
                    public void onUnauthorized() {
                        // Set before forwarding, so a request started from inside the app's
                        // callback already fails check() with SessionException.
                        sessionInvalid = true;
                        if (callbacks != null) {
                            callbacks.onUnauthorized();
                        }
                    }

                    @Override
                    public void onAccountDisabled() {
                        sessionInvalid = true;
                        if (callbacks != null) {
                            callbacks.onAccountDisabled();
                        }
                    }
                });
    }

    // SESSION

    /**
     * Ends the session: the server is no longer told of auth failures and every connection is
     * closed.
     */
    public void disconnect() {
        restClient.clearCallbacks();
        restClient.releaseAll();
        // shutdownNow interrupts a search sleeping through its delay; that search ends in the
        // InterruptedException branch and its listener is never told.
        searchExecutor.shutdownNow();
    }

    /**
     * Starts a fresh session with the same login, which also clears an invalid session.
     */
    public void reset() throws XsiException {
        // The old client's callbacks are cleared first, as in disconnect, so a late failure on it
        // no longer reaches this manager.
        restClient.clearCallbacks();
        restClient.releaseAll();
        // The search thread is not recreated, so after disconnect a reset still leaves listener
        // searches rejected.
        restClient = createClient();
        sessionInvalid = false;
        // Cached bridges are dropped so later lookups go to the server under the new session.
        bridges.clear();
    }

    public boolean isReady() {
        // The same conditions check() enforces, returned as a boolean instead of thrown.
        return loginInfo != null && !TextUtils.isEmpty(loginInfo.getUserId())
                && !TextUtils.isEmpty(loginInfo.getPassword())
                && !TextUtils.isEmpty(loginInfo.getServerRoot()) && !sessionInvalid;
    }

    /**
     * The protocol versions sent from now on follow this server release.
     */
    public void setServerInfo(ServerInfo serverInfo) {
        apiVersion.loadFeatures(serverInfo);
    }

    public ServerInfo fetchServerInfo() throws XsiException {
        XsiDocument doc = get(baseUrl() + "/versions", null);
        List<EndpointInfo> endpoints = new ArrayList<>();
        for (XsiDocument endpoint : doc.list("endpoint")) {
            List<VersionEntry> versions = new ArrayList<>();
            for (XsiDocument version : endpoint.list("version")) {
                versions.add(new VersionEntry(version.value()));
            }
            // Each endpoint keeps its path and its versions in document order.
            endpoints.add(new EndpointInfo(endpoint.text("path"), versions));
        }
        ServerInfo info = new ServerInfo(doc.text("release"), endpoints);
        // Stored right away, so every later request takes its protocol version from this release.
        setServerInfo(info);
        return info;
    }

    // PROFILE AND SERVICES

    public UserProfileData fetchUserProfileData() throws XsiException {
        // Wraps the whole profile document; fetchSubscriberInfo fetches the same document again
        // and keeps only its leaves.
        return new UserProfileData(get(userUrl("profile"), apiVersion.getProfileVersion()));
    }

    public SubscriberInfo fetchSubscriberInfo() throws XsiException {
        return new SubscriberInfo(get(userUrl("profile"), apiVersion.getProfileVersion()).leaves());
    }

    public List<Device> getDeviceList() throws XsiException {
        List<Device> devices = new ArrayList<>();
        // Each accessDevice element becomes one Device, in document order; none gives an empty
        // list.
        for (XsiDocument device : get(userUrl("profile/device"), null).list("accessDevice")) {
            devices.add(new Device(device));
        }
        return devices;
    }

    /**
     * Servers of release 20 and later keep the capabilities in their own document; older ones
     * only list the services.
     */
    public CallCapabilities fetchCallCapabilities(boolean aboveVersion20) throws XsiException {
        // The caller decides the release; nothing here reads apiVersion.
        String path = aboveVersion20 ? "profile/CallCapabilities" : "services";
        return new CallCapabilities(get(userUrl(path), null).leaves());
    }

    public CallInfo fetchCallInfo() throws XsiException {
        return new CallInfo(get(userUrl("profile/CallInfo"), null).leaves());
    }

    public FacCode fetchFacCode() throws XsiException {
        return new FacCode(get(userUrl("profile/Fac"), null).leaves());
    }

    /**
     * Any document below the user, e.g. "services/CallForwardingAlways".
     */
    public XsiData fetchData(String uri) throws XsiException {
        // uri is appended as given, without encoding, after the user's path.
        return new XsiData(get(userUrl(uri), null).leaves());
    }

    public ServiceInfo fetchServiceInfo() throws XsiException {
        // A set, so a service listed twice is kept once.
        Set<String> names = new HashSet<>();
        for (XsiDocument service : get(userUrl("services"), null).list("service")) {
            names.add(service.text("name"));
        }
        return new ServiceInfo(names);
    }

    /**
     * The settings of the service a feature id stands for.
     */
    public FeatureStatus fetchFeatureStatus(int featureId) throws XsiException {
        // An unknown feature id makes serviceUri throw RequestException before any request goes
        // out.
        return new FeatureStatus(get(userUrl("services/" + serviceUri(featureId)), null).leaves());
    }

    /**
     * Switches a service, named as in its path, on or off.
     */
    public void updateServiceSetting(String serviceName, String isOn) throws XsiException {
        // serviceName is both the path segment and the root element name, inserted as given, so it
        // must be a valid XML element name; isOn is written as passed, e.g. "true".
        put(userUrl("services/" + serviceName), "<" + serviceName + "><active>" + isOn
                + "</active></" + serviceName + ">");
    }

    public void updateService(int featureId, ServiceSetting setting) throws XsiException {
        String name = serviceUri(featureId);
        // Child elements follow in the order active, phoneNumber, ringSplash, numberOfRings, all
        // inside an element named after the service.
        StringBuilder xml = new StringBuilder("<").append(name).append("><active>")
                .append(setting.isActive()).append("</active>");
        // A null number leaves the element out; a present one is escaped.
        if (setting.getPhoneNumber() != null) {
            xml.append("<phoneNumber>").append(escape(setting.getPhoneNumber())).append("</phoneNumber>");
        }
        xml.append("<ringSplash>").append(setting.isRingSplash()).append("</ringSplash>");
        // A negative ring count leaves the element out, while 0 is still sent.
        if (setting.getNumberOfRings() >= 0) {
            xml.append("<numberOfRings>").append(setting.getNumberOfRings()).append("</numberOfRings>");
        }
        put(userUrl("services/" + name), xml.append("</").append(name).append(">").toString());
    }

    /**
     * Sets the mobile number of the mobility service and whether calls show it (personal) or
     * the business number.
     */
    public void setMobilityNumber(String number, boolean personal) throws XsiException {
        // personal is written as true or false; the number is escaped, and null becomes empty
        // text.
        put(userUrl("services/BroadWorksMobility"), "<BroadWorksMobility><mobileNumber>"
                + escape(number) + "</mobileNumber><useMobilityCallingLineID>" + personal
                + "</useMobilityCallingLineID></BroadWorksMobility>");
    }

    public NumberInfo fetchMobilityNumber() throws XsiException {
        return new NumberInfo(get(userUrl("services/BroadWorksMobility"), null).text("mobileNumber"));
    }

    /**
     * The numbers of the anywhere service's call-through portals.
     */
    public List<String> fetchPortalNumbers() throws XsiException {
        List<String> numbers = new ArrayList<>();
        for (XsiDocument number : get(userUrl("services/BroadWorksAnywhere"), null)
                .list("phoneNumber")) {
            // Every phoneNumber value in document order, duplicates included.
            numbers.add(number.value());
        }
        return numbers;
    }

    // TOKENS AND SERVER ENTRIES

    /**
     * A single sign-on token for the user's other services.
     */
    public String getHubToken() throws XsiException {
        // The token element's text from the session user's login-token document.
        return get(userUrl("profile/loginToken"), null).text("token");
    }

    /**
     * A token for another user, e.g. a device's own account, signed in with its credentials.
     */
    public String fetchAuthToken(String user, String password) throws XsiException {
        // user goes into the path unencoded.
        String url = baseUrl() + "/user/" + user + "/profile/loginToken";
        // Signs in with the given user and password, not the session's, yet send() still runs
        // check(), so the session's login must also be present and valid.
        Reader reader = send(() -> restClient.getDocumentReader(url, user, password, false, null));
        // Parsed here instead of through get(), because get() always signs in with the session's
        // login.
        return XsiDocument.parse(reader).text("token");
    }

    /**
     * The body of a document on another server, fetched with the given credentials.
     */
    public String fetchServerEntry(String url, String user, String password) throws XsiException {
        // url is used as given; only check() ties this call to the session.
        return send(() -> restClient.fetchString(url, user, password));
    }

    /**
     * The body of a document on another server for a user, fetched with the session's login.
     */
    public String fetchServerEntryByUser(String url, String userId) throws XsiException {
        check();
        String query = (url.contains("?") ? "&" : "?") + "user=" + encode(userId);
        return send(() -> restClient.fetchString(url + query, loginInfo.getUserId(),
                loginInfo.getPassword()));
    }

    // DIRECTORIES

    /**
     * Looks a number up in the given directories; a short code is matched as an extension.
     */
    public List<Contact> searchDirectory(String number, List<AccountType> sources,
                                         boolean shortCode) throws XsiException {
        List<Contact> contacts = new ArrayList<>();
        // shortCode selects the extension field; each directory is capped at PAGE_SIZE records.
        String query = (shortCode ? "extension=" : "number=") + encode(number);
        // One request per source, with results concatenated in source order; the first failure
        // throws and drops the contacts read so far, and an empty source list makes no request.
        for (AccountType source : sources) {
            contacts.addAll(readDirectory(source, query + "&results=" + PAGE_SIZE, null));
        }
        return contacts;
    }

    /**
     * Searches names and numbers in each directory on the manager's thread. Each directory's
     * page goes to onContactsFetched with its total; the whole result then goes to
     * onContactsChanged, or the first failure to onError.
     *
     * @param delayMillis wait before searching, so a search typed on replaces it cheaply
     * @param exactMatch  match whole values instead of parts
     * @param start       the first record wanted, counted from 1
     */
    public void searchDirectory(final String searchText, final String sortBy,
                                final DirectoryListener listener, final long delayMillis,
                                final List<AccountType> sources, final boolean exactMatch,
                                final int start, final boolean isSuggestionSearch) {
        searchExecutor.execute(() -> {
            try {
                if (delayMillis > 0) {
                    Thread.sleep(delayMillis);
                }
                // Partial matching wraps the text in asterisks, which URLEncoder leaves unchanged,
                // so "ann" is sent as "*ann*".
                String value = exactMatch ? searchText : "*" + searchText + "*";
                // The same value goes into all four fields and searchCriteriaModeOr lets a match
                // in any one of them count; a start below 1 is sent as 1, and a null sortBy as
                // empty.
                String query = "firstName=" + encode(value) + "&lastName=" + encode(value)
                        + "&number=" + encode(value) + "&extension=" + encode(value)
                        + "&searchCriteriaModeOr=true&sortColumn=" + encode(sortBy)
                        + "&start=" + Math.max(start, 1)
                        + "&results=" + (isSuggestionSearch ? SUGGESTION_SIZE : PAGE_SIZE);
                ArrayList<Contact> all = new ArrayList<>();
                for (AccountType source : sources) {
                    // One-element array used as an out parameter: readDirectory writes the
                    // directory's total into it.
                    int[] total = new int[1];
                    ArrayList<Contact> page = readDirectory(source, query, total);
                    all.addAll(page);
                    // Listeners are called on the search thread, not the main thread.
                    listener.onContactsFetched(page, searchText, source, total[0]);
                }
                // Reached only when every source succeeded.
                listener.onContactsChanged(all, sources, searchText);
            } catch (XsiException e) {
                // Pages already passed to onContactsFetched stay delivered; onContactsChanged is
                // skipped.
                listener.onError(e);
            } catch (InterruptedException e) {
                Logger.debug(TAG, "Directory search cancelled");
            }
        });
    }

    public List<Contact> lookupContactsByNumber(String number) throws XsiException {
        // Exact number, enterprise directory only, and no results count is sent.
        return readDirectory(AccountType.ENTERPRISE, "number=" + encode(number), null);
    }

    public List<Contact> searchByUser(String userId) throws XsiException {
        return readDirectory(AccountType.ENTERPRISE, "userId=" + encode(userId), null);
    }

    /**
     * total, when given, receives the number of records the directory holds for the query.
     */
    private ArrayList<Contact> readDirectory(AccountType source, String query, int[] total)
            throws XsiException {
        // query is appended after "?" as given, so callers must encode its values; the directory's
        // protocol version comes from apiVersion per source.
        XsiDocument doc = get(userUrl("directories/" + directoryName(source)) + "?" + query,
                apiVersion.getEnterpriseVersion(source));
        ArrayList<Contact> contacts = new ArrayList<>();
        for (XsiDocument entry : doc.list("entry")) {
            contacts.add(toContact(entry, source));
        }
        if (total != null) {
            String count = doc.text("totalAvailableRecords");
            // Without totalAvailableRecords the page size stands in: a page of 50 out of 120
            // reports 120 when the element is present and 50 when it is missing. A non-numeric
            // count throws NumberFormatException.
            total[0] = count != null ? Integer.parseInt(count) : contacts.size();
        }
        return contacts;
    }

    private static String directoryName(AccountType source) {
        // ENTERPRISE and any source not listed here map to the enterprise directory.
        switch (source) {
            case ENTERPRISE_COMMON:
                return "EnterpriseCommon";
            case GROUP_COMMON:
                return "GroupCommon";
            case PERSONAL:
                return "Personal";
            default:
                return "Enterprise";
        }
    }

    private static Contact toContact(XsiDocument entry, AccountType source) {
        Contact c = new Contact();
        c.setDevice(source);
        c.setUserId(entry.text("userId"));
        c.setImpId(entry.text("impId"));
        c.setFirstName(entry.text("firstName"));
        c.setLastName(entry.text("lastName"));
        String displayName = entry.text("displayName");
        // Fallback name: first name "Ann" with no last name gives "Ann" after trim; with neither,
        // the name is empty.
        if (TextUtils.isEmpty(displayName)) {
            displayName = ((c.getFirstName() != null ? c.getFirstName() : "") + " "
                    + (c.getLastName() != null ? c.getLastName() : "")).trim();
        }
        c.setDisplayName(displayName);
        // name and displayName always carry the same value.
        c.setName(displayName);
        c.setWorkNumber(entry.text("number"));
        c.setMobileNumber(entry.text("mobile"));
        c.setHomeNumber(entry.text("homeNumber"));
        c.setExtension(entry.text("extension"));
        c.setEmail(entry.text("emailAddress"));
        c.setPager(entry.text("pager"));
        c.setManager(entry.text("manager"));
        c.setTitle(entry.text("title"));
        c.setDepartment(entry.text("department"));
        c.setLocation(entry.text("location"));
        c.setGroupId(entry.text("groupId"));
        c.setStreet(entry.text("addressLine1"));
        c.setAddressLine2(entry.text("addressLine2"));
        c.setCity(entry.text("city"));
        c.setState(entry.text("stateOrProvince"));
        c.setCountry(entry.text("country"));
        c.setPostalCode(entry.text("zipOrPostalCode"));
        c.setHiraganaFirstName(entry.text("hiraganaFirstName"));
        c.setHiraganaLastName(entry.text("hiraganaLastName"));
        c.setConferenceNumber(entry.text("conferenceNumber"));
        c.setConferencePin(entry.text("conferencePin"));
        // roomId is stored as the status and bridgeId as the status note.
        c.setStatus(entry.text("roomId"));
        c.setStatusNote(entry.text("bridgeId"));
        return c;
    }

    // CONFERENCE BRIDGES

    /**
     * A bridge already looked up, or null.
     */
    public BridgeInfo findBridge(BridgeKey bridgeKey, String bridgeId) throws XsiException {
        synchronized (bridges) {
            // The key is built as cacheBridge builds it, bridgeId + "_" + key; a null id becomes
            // the text "null".
            return bridges.get(bridgeId + "_" + bridgeKey.getKey());
        }
    }

    /**
     * Looks a bridge up in the enterprise directory by the field the key names; null when no
     * entry matches.
     */
    public BridgeInfo fetchBridge(String bridgeId, String key) throws XsiException {
        // Both the field name and the id are encoded; only the first matching entry is used, and
        // nothing is cached here.
        List<Contact> found = readDirectory(AccountType.ENTERPRISE,
                encode(key) + "=" + encode(bridgeId), null);
        return found.isEmpty() ? null : new BridgeInfo(bridgeId, key, found.get(0));
    }

    public void cacheBridge(BridgeInfo bridgeInfo) throws XsiException {
        // Marked cached before it goes into the map; a bridge with the same id and key replaces
        // the older one.
        bridgeInfo.setCached(true);
        synchronized (bridges) {
            bridges.put(bridgeInfo.getBridgeId() + "_" + bridgeInfo.getKey(), bridgeInfo);
        }
    }

    /**
     * The directory entry of the bridge with that number, from the cache; with lookup set, a
     * bridge not cached yet is looked up by number and cached.
     */
    public Contact getCachedBridge(String bridgeNumber, boolean lookup) throws XsiException {
        // The cache and the lookup both use the number field, so a bridge cached here is found by
        // the next call.
        BridgeInfo bridge = findBridge(new BridgeKey("number"), bridgeNumber);
        // Two threads that miss at the same time both fetch, and the later cacheBridge wins.
        if (bridge == null && lookup) {
            bridge = fetchBridge(bridgeNumber, "number");
            if (bridge != null) {
                cacheBridge(bridge);
            }
        }
        return bridge != null ? bridge.getContact() : null;
    }

    // CALLS

    /**
     * Click to dial: the server rings the user's phone and then calls the number.
     */
    public void requestCallback(String number) throws XsiException {
        // The address travels encoded in the query, and the POST has no body.
        post(userUrl("calls/new") + "?address=" + encode(number), null);
    }

    /**
     * Click to dial into a conference: a video bridge takes the room after ";", other bridges
     * take room and pin as tones.
     */
    public void requestConferenceCallback(String number, String roomId, String pin, boolean uvs)
            throws XsiException {
        String address;
        // With number "0123", room "4567" and pin "89", a video bridge gets "0123;4567#" with the
        // pin dropped, while others get "0123,4567,89#", or "0123,4567#" without a pin;
        // requestCallback then encodes the punctuation for the query.
        if (uvs) {
            address = number + ";" + roomId + "#";
        } else {
            address = number + "," + roomId + (TextUtils.isEmpty(pin) ? "" : "," + pin) + "#";
        }
        requestCallback(address);
    }

    /**
     * Call through: the server's access number for the user's own phone, then the number as
     * tones.
     */
    public String buildDialString(String ownNumber, String number) throws XsiException {
        // Commas are dial-string pauses, so access number "0800" and number "123" give
        // "0800,123#"; the string is returned unencoded for dialing, not sent.
        return fetchAccessNumber(ownNumber) + "," + number + "#";
    }

    /**
     * Call through into a conference: the access number and the bridge number; the caller adds
     * room and pin as tones.
     */
    public String buildConferenceDialString(String ownNumber, String number, String roomId,
                                            String pin, boolean uvs) throws XsiException {
        // Same as buildDialString but without the closing "#".
        return fetchAccessNumber(ownNumber) + "," + number;
    }

    private String fetchAccessNumber(String ownNumber) throws XsiException {
        String access = get(userUrl("calls/CallThrough") + "?phoneNumber=" + encode(ownNumber), null)
                .text("accessNumber");
        // A missing or empty access number throws, so callers never get an empty prefix.
        if (TextUtils.isEmpty(access)) {
            throw new RequestException("No call-through number for " + ownNumber);
        }
        return access;
    }

    public CallList getCalls() throws XsiException {
        List<String> ids = new ArrayList<>();
        // Call ids in document order; no calls gives an empty list.
        for (XsiDocument call : get(userUrl("calls"), null).list("call")) {
            ids.add(call.text("callId"));
        }
        return new CallList(ids);
    }

    public CallDetails getCallDetails(String callId) throws XsiException {
        // callId goes into the path unencoded.
        XsiDocument call = get(userUrl("calls/" + callId), null);
        return new CallDetails(call.text("number"), call.text("name"));
    }

    /**
     * The number to dial to pull a call that is going on at another of the user's devices.
     */
    public CallPullResponse fetchCallPullInfo() throws XsiException {
        String number = get(userUrl("calls/CallPull"), null).text("number");
        // No number gives a response holding null rather than an error.
        return new CallPullResponse(TextUtils.isEmpty(number) ? null : new CallPullInfo(number));
    }

    // CALL LOGS

    public CallLogs fetchCallLogs() throws XsiException {
        XsiDocument doc = get(userUrl("directories/CallLogs"), null);
        ArrayList<CallLogItem> items = new ArrayList<>();
        // Placed, then received, then missed; each entry carries the flag of the list it came
        // from.
        readCallLogs(doc, "placed", CallLogItem.FLAG_PLACED, items);
        readCallLogs(doc, "received", CallLogItem.FLAG_RECEIVED, items);
        readCallLogs(doc, "missed", CallLogItem.FLAG_MISSED, items);
        return new CallLogs(items);
    }

    private static void readCallLogs(XsiDocument doc, String kind, int flags,
                                     List<CallLogItem> items) {
        for (XsiDocument list : doc.list(kind)) {
            for (XsiDocument entry : list.list("callLogsEntry")) {
                // A missing time becomes 0, and a non-numeric one throws NumberFormatException.
                String time = entry.text("time");
                items.add(new CallLogItem(entry.text("callLogId"), entry.text("name"),
                        entry.text("phoneNumber"), time != null ? Long.parseLong(time) : 0L,
                        flags));
            }
        }
    }

    /**
     * Deletes one entry from its list; an entry the server no longer keeps is left alone.
     */
    public void deleteCallLog(CallLogRequest request) throws XsiException {
        // Only enabled requests send a delete; others return without error.
        if (request.isEnabled()) {
            // callId goes into the path unencoded.
            delete(userUrl("directories/CallLogs/" + callLogList(request.getFlags()) + "/"
                    + request.getCallId()));
        }
    }

    /**
     * Empties one list by the flags of its entries; 0 empties all of them.
     */
    public void deleteCallLogsOfType(int flags) throws XsiException {
        if (flags == 0) {
            deleteAllCallLogs();
        } else {
            delete(userUrl("directories/CallLogs/" + callLogList(flags)));
        }
    }

    public void deleteAllCallLogs() throws XsiException {
        delete(userUrl("directories/CallLogs"));
    }

    private static String callLogList(int flags) {
        // Placed and missed have their own lists; any other value, including received or a
        // combination such as placed with missed, maps to Received.
        switch (flags) {
            case CallLogItem.FLAG_PLACED:
                return "Placed";
            case CallLogItem.FLAG_MISSED:
                return "Missed";
            default:
                return "Received";
        }
    }

    // VOICE MESSAGES

    public List<Voicemail> listVoicemails() throws XsiException {
        List<Voicemail> voicemails = new ArrayList<>();
        // The voice messaging protocol version from apiVersion goes with the request.
        for (XsiDocument m : get(userUrl("VoiceMessagingMessages"), apiVersion.getVoiceVersion())
                .list("message")) {
            // A read value other than "true" in any case, missing included, counts as new; missing
            // time, duration and folder become 0, and duration and folder are narrowed to int.
            voicemails.add(new Voicemail(m.text("id"), m.text("name"), m.text("number"),
                    m.text("userId"), parseLong(m.text("time")), (int) parseLong(m.text("duration")),
                    (int) parseLong(m.text("folder")), !"true".equalsIgnoreCase(m.text("read"))));
        }
        return voicemails;
    }

    /**
     * Total and unread message counts, under "total" and "new".
     */
    public HashMap<String, String> fetchVoiceMailCounts() throws XsiException {
        int total = 0;
        int unread = 0;
        // Counts come from the full list, so each call downloads every message entry.
        for (Voicemail voicemail : listVoicemails()) {
            total++;
            if (voicemail.isNew()) {
                unread++;
            }
        }
        // Five messages with two unread give total "5" and new "2".
        HashMap<String, String> counts = new HashMap<>();
        counts.put("total", String.valueOf(total));
        counts.put("new", String.valueOf(unread));
        return counts;
    }

    public void markRead(String voicemailId) throws XsiException {
        // PUT with no body: the action is in the path, and the id is unencoded.
        put(userUrl("VoiceMessagingMessages/" + voicemailId + "/MarkAsRead"), null);
    }

    public void markUnread(String voicemailId) throws XsiException {
        put(userUrl("VoiceMessagingMessages/" + voicemailId + "/MarkAsUnread"), null);
    }

    /**
     * Deletes one message; a null id deletes them all.
     */
    public void deleteVoicemail(String voicemailId) throws XsiException {
        // An empty id, unlike null, leaves a trailing slash on the path.
        delete(userUrl("VoiceMessagingMessages" + (voicemailId != null ? "/" + voicemailId : "")));
    }

    public VoicemailContent downloadVoicemail(String voicemailId) throws XsiException {
        XsiDocument doc = get(userUrl("VoiceMessagingMessages/" + voicemailId),
                apiVersion.getVoiceVersion());
        String content = doc.text("content");
        // Missing content gives null bytes; Base64.decode throws IllegalArgumentException on
        // malformed input.
        return new VoicemailContent(content != null ? Base64.decode(content, Base64.DEFAULT) : null,
                doc.text("mediaType"));
    }

    // HELPERS

    private interface Request<T> {
        /**
         * Lets send() wrap any RestClient call; only these two checked failures can leave run().
         */
        T run() throws ServiceException, ErrorResponseException;
    }

    private String baseUrl() throws XsiException {
        check();
        String root = loginInfo.getServerRoot().replaceAll("/+$", "");
        String path = loginInfo.getServerHost() != null
                ? loginInfo.getServerHost().replaceAll("^/+|/+$", "") : "";
        return root + (path.isEmpty() ? "" : "/" + path) + "/v2.0";
    }

    private String userUrl(String path) throws XsiException {
        // userId is inserted unencoded: user "u1" with path "calls" gives the base plus
        // "/user/u1/calls".
        return baseUrl() + "/user/" + loginInfo.getUserId() + "/" + path;
    }

    private void check() throws XsiException {
        // Checked in order: credentials, then server root, then session state, so a missing
        // password is reported even when the session is also invalid.
        if (loginInfo == null || TextUtils.isEmpty(loginInfo.getUserId())
                || TextUtils.isEmpty(loginInfo.getPassword())) {
            throw new AuthenticationException("No XSI credentials");
        }
        if (TextUtils.isEmpty(loginInfo.getServerRoot())) {
            throw new RequestException("No XSI server address");
        }
        if (sessionInvalid) {
            throw new SessionException("The XSI session is no longer valid");
        }
    }

    private XsiDocument get(String url, String protocol) throws XsiException {
        // Every GET signs in with the session's user and password; protocol is the version for
        // that kind of resource, or null.
        return XsiDocument.parse(send(() -> restClient.getDocumentReader(url,
                loginInfo.getUserId(), loginInfo.getPassword(), false, protocol)));
    }

    private void put(String url, String xml) throws XsiException {
        send(() -> restClient.putDocument(url, loginInfo.getUserId(), loginInfo.getPassword(),
                false, xml, null));
    }

    private void post(String url, String xml) throws XsiException {
        send(() -> restClient.postDocument(url, loginInfo.getUserId(), loginInfo.getPassword(),
                false, xml, null));
    }

    private void delete(String url) throws XsiException {
        send(() -> restClient.removeDocument(url, loginInfo.getUserId(), loginInfo.getPassword(),
                false, null));
    }

    /**
     * Runs a request and turns transport failures into the errors callers tell apart: -1 is a
     * network failure, 403 a refused service, and a bad request after the credentials were
     * refused is the invalid session.
     */
    private <T> T send(Request<T> request) throws XsiException {
        check();
        try {
            // check() runs again here because fetchServerEntry and fetchAuthToken do not build
            // their URLs through baseUrl.
            return request.run();
        } catch (ServiceException e) {
            if (e.getStatusCode() == -1) {
                throw new NetworkException(e.getReason());
            } else if (e.getStatusCode() == 403) {
                throw new AccessDeniedException(e.getReason());
            } else if (sessionInvalid && e.getStatusCode() == 400) {
                throw new SessionException(e.getReason());
            }
            // Any other status reaches the caller as the original exception, and
            // ErrorResponseException is never caught here.
            throw e;
        }
    }

    private static String serviceUri(int featureId) throws RequestException {
        String name = ServiceInfo.getServiceName(featureId);
        if (name == null) {
            throw new RequestException("Unknown feature " + featureId);
        }
        // Spaces are removed to form the path segment and element name, so a name like "Call
        // Forwarding Always" becomes "CallForwardingAlways".
        return name.replace(" ", "");
    }

    private static String encode(String value) {
        try {
            // null is sent as an empty value, and a space becomes "+".
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String value) {
        // & is replaced first so the entities added for < and > are not escaped twice; quotes are
        // left as they are, which is allowed inside element text.
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private static long parseLong(String value) {
        // Empty or null gives 0; anything non-numeric throws NumberFormatException.
        return TextUtils.isEmpty(value) ? 0L : Long.parseLong(value);
    }
}
