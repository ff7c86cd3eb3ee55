/*
 * Resolves display names for call history on a background thread and makes them available through
 * LiveData. syncCallLog gives each call-log address a name, msisdn and image, stores them with
 * CallHistoryManager.putEntry, then posts the list. Addresses with no local contact are gathered
 * into a map and, only when the XSI session is signed in, looked up in the directory by
 * loadContacts, which stores the contacts it finds and marks the rest as pending so later syncs
 * skip them. When the lookup stream completes, a contacts-update change is dispatched through the
 * call log database. The subscription field holds the running lookup, and loadContacts disposes
 * any earlier one first.
 */
package org.belrito.iris.viewmodel;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.LoginInfo;
import com.bt.btcloudvoice.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactPhoneNumber;
import org.belrito.iris.contacts.CallHistoryManager;
import org.belrito.iris.contacts.ContactLookup;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;

public class  CallLogViewModel extends ViewModel {

    /**
     * Returned to callers and written only with postValue, because syncCallLog runs on a
     * background executor.
     */
    private MutableLiveData<List<CallLogEntry>> callLogs;

    /**
     * At most one directory lookup is kept here at a time, so a new one can replace the old.
     */
    private DisposableObserver<Pair<Contact2, String>> subscription ;

    public CallLogViewModel(){
        callLogs = new MutableLiveData<>();
    }

    /**
     * Returns the same LiveData at once, and the value arrives later; each call starts a fresh
     * sync on the background executor.
     */
    public MutableLiveData<List<CallLogEntry>> loadCallLogs() {
        AppUtils.getBackgroundExecutor().execute(() -> syncCallLog());
        return callLogs;
    }

    /**
     * Resolves a display name, msisdn and image for each call log address and stores them with
     * putEntry. Addresses that still have no contact are gathered for a directory lookup after
     * login.
     */
    private void syncCallLog() {
        // Maps an address to the name the call log gave it, or "" when that name is empty; an
        // address already present is not put again, so an address that repeats in the call log is
        // looked up only once.
        HashMap<String,String> contactNameMap = new HashMap<>();
        List<CallLogEntry> callLogEntries =  CallHistoryManager.getInstance().getCallLogs();
        // A null list is posted as null, so observers can tell it apart from an empty list, and no
        // directory lookup starts.
        if (callLogEntries == null) {
            callLogs.postValue(null);
            return;
        }
        for (CallLogEntry callLog : callLogEntries) {
            String phone = callLog.getDisplayAddress();
            if (AppUtils.isPhoneNumber(phone)) {
                // Separators are stripped only from values AppUtils accepts as phone numbers, e.g.
                // "+44 20 1234 5678" becomes "+442012345678", so the same number written in
                // different ways gives one key.
                phone = PhoneNumberUtils.stripSeparators(phone);
            }
            // Empty addresses, and those that already have an entry, are skipped before any
            // lookup, so they are never queued for the directory either.
            if (TextUtils.isEmpty(phone) || CallHistoryManager.getInstance().hasEntry(phone)) {
                continue;
            }
            Contact2 contact = null;

            List<Contact2> contacts = AppUtils.isPhoneNumber(phone) ? ContactsManager.getInstance().findContactsByNumber(phone) : ContactsManager.getInstance().findContacts(phone);

            // Among the local candidates, the one matching the name recorded in the call log is
            // chosen; it may be null.
            contact = ContactsManager.getInstance().findContactByCallLogName(contacts,callLog.getDisplayName());

            if (contact != null && contact.getPhoneNumbers() != null) {
                for (ContactPhoneNumber number: contact.getPhoneNumbers()) {
                    // When the matched contact has a number of type 3 equal to this address, the
                    // contact is swapped for the cached bridge contact if there is one; otherwise
                    // it is dropped, so the address goes on to the directory lookup below.
                    if (number.getType() == 3 && phone.equalsIgnoreCase(number.getNumber()) ) {
                        com.belrito.android.xsilibrary.directory.Contact cachedBridgeNumber = XsiSessionManager.getInstance().getCachedBridgeNumber(phone, true);
                        if(cachedBridgeNumber != null){
                            contact = ContactsManager.getInstance().resolveContact(cachedBridgeNumber);
                            break;
                        }
                        contact = null;
                    }
                }
            }

            String displayName = null;
            String msisdn = null;
            String imageUrl = null;
            if (contact != null) {
                displayName = AppUtils.formatContactName(contact, true);
                msisdn = contact.getImpId();
                imageUrl = AppUtils.getImageUrl(contact);
            //Fetching the latest VCard
            if(!TextUtils.isEmpty(msisdn)) {
                // A vCard fetch is scheduled only when the database has none stored for this
                // msisdn, so repeated syncs do not fetch it again.
                IrisApp irisApp = (IrisApp) AppUtils.getAppContext().getApplicationContext();
                CallLogDatabase db = irisApp.getDatabase();
                if (db != null && db.getVCardBean(msisdn) == null) {
                    HttpManager.getInstance().scheduleVCardFetch(msisdn);

                }
            }

            }
            // Remember unresolved numbers for a directory lookup
            if (contact == null && !contactNameMap.containsKey(phone) && !ContactsManager.getInstance().getPendingContactIds().contains(phone)) {
                // Addresses still marked pending, which loadContacts adds after a failed directory
                // search, are not queued again.
                contactNameMap.put(phone,TextUtils.isEmpty(callLog.getDisplayName()) ? "" : callLog.getDisplayName());
            }
            if (TextUtils.isEmpty(displayName)) {
                // The device lookup runs only for phone numbers longer than four characters, so a
                // short value like "2001" skips it, and its result is used only when it has a
                // contact id.
                ContactLookup.ContactInfo contactInfo = phone.length() > 4 && AppUtils.isPhoneNumber(phone) ? ContactLookup.getInstance().lookup(phone) : null;
                if(contactInfo != null && contactInfo.getContactId() != null) {
                    displayName = contactInfo.getName();
                    msisdn = contactInfo.getMsisdn();
                }
            }
            if(TextUtils.isEmpty(displayName)){
                // Last fallback is the name stored in the call log itself.
                displayName = callLog.getDisplayName() ;
            }

            // Missing or withheld names fall back to the number itself
            if ((TextUtils.isEmpty(displayName) || "Unavailable".equalsIgnoreCase(displayName) ||
                    "Unknown".equalsIgnoreCase(displayName) || "Anonymous".equalsIgnoreCase(displayName) ||
                    "Private".equalsIgnoreCase(displayName)) && AppUtils.isPhoneNumber(phone)) {
                // The number becomes the name and its image comes from getPrivateImageUrl; this
                // replaces any image url found earlier.
                displayName = phone;
                imageUrl= AppUtils.getPrivateImageUrl(displayName);
            }

            // Formatting runs after every fallback, so a number used as the name is formatted too.
            displayName = AppUtils.formatDisplayName(displayName);

            // Without an image url, derive one from the display name
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = AppUtils.getProfileImageUrl(displayName,null);
            }
            // An address that ends with no name gets no entry here.
            if (!TextUtils.isEmpty(displayName)) {
                CallHistoryManager.getInstance().putEntry(phone,displayName,msisdn,imageUrl);
            }
        }
        // Posted after the loop, so observers get the list once the locally resolved entries are
        // stored; directory results arrive later through putEntry and the change dispatch.
        callLogs.postValue(callLogEntries);
        // Directory lookups go ahead only when the XSI session is logged in.
        if(!XsiSessionManager.getInstance().isSignedIn()){
            return;
        }
        ((IrisApp)AppUtils.getAppContext()).getAppInitializer().getXsiSession()
                .flatMap(loginInfo -> refreshAccount(contactNameMap, loginInfo))
                .subscribeOn(((IrisApp)AppUtils.getAppContext()).getAppInitializer().ioScheduler())
                .subscribe(success -> onSubscribeResult(success), error -> logMissingCredentials(error));
    }


    /**
     * Ignores the result of the login chain.
     * @param success the emitted result
     */
    private static void onSubscribeResult(Boolean success) throws Exception {
    }

    /**
     * Logs a failed login information request.
     * @param throwable The error
     * @throws Exception Comes from method reference, but is here for consistency with other
     * consumer classes
     */
    private static void logMissingCredentials(Throwable throwable) throws Exception {
        // Only logs; nothing else happens when the login chain fails.
        Logger.e("CallLogViewModel", "Either username or password is empty,so launching the LoginActivity");
    }


    /**
     * Hands the login information to the XSI session and looks up the collected numbers.
     * @return An Observable of individual Boolean items
     */
    private ObservableSource<Boolean> refreshAccount( HashMap<String, String> contactNameMap, LoginInfo loginInfo) throws Exception {
        // With no login info, the chain finishes with true and the collected addresses are not
        // looked up.
        if(loginInfo == null){
            return Observable.just(true);
        }
        // The login info is set before loadContacts, so it is in place when the directory lookups
        // it schedules run.
        XsiSessionManager.getInstance().setLoginInfo(loginInfo);
        loadContacts(contactNameMap);

        // Always emits true; lookup results come through the separate subscription, not through
        // this Observable.
        return Observable.just(true);
    }


    /**
     * Looks up each collected address in the directory on the io scheduler and handles each
     * contact it finds on the main thread. Any lookup still running is disposed first, so only the
     * latest map is processed.
     */
    public void loadContacts(HashMap<String, String> contactNameMap) {
        disposeSubscription();
        subscription =  Observable.fromIterable(contactNameMap.entrySet())
                .flatMap(new Function<Map.Entry<String, String>, ObservableSource<Pair<Contact2, String>>>(){
                    @Override
                    public ObservableSource<Pair<Contact2, String>> apply(Map.Entry<String, String> record) throws Exception {
                        Contact2 contact = null;
                        String key = record.getKey();

                        // A phone number with a cached bridge number gets a null list instead of a
                        // directory search; phone numbers are searched with findDirectoryContacts,
                        // and other values with fetchEnterpriseContacts.
                        List<com.belrito.android.xsilibrary.directory.Contact> contacts = AppUtils.isPhoneNumber(key) ?
                                 XsiSessionManager.getInstance().getCachedBridgeNumber(key, false) != null ? null: XsiSessionManager.getInstance().findDirectoryContacts(key) : XsiSessionManager.getInstance().fetchEnterpriseContacts(key);
                        // The map value, the name from the call log, picks the matching directory
                        // contact.
                        com.belrito.android.xsilibrary.directory.Contact identifiedContact =ContactsManager.getInstance().findByCallLogName(contacts,record.getValue());

                        if (identifiedContact != null) {
                            XsiSessionManager.getInstance().cacheBridgeId(identifiedContact);
                            contact = ContactsManager.getInstance().resolveContact(identifiedContact);
                        } else {
                            // Marked pending so syncCallLog does not queue this address on later
                            // runs.
                            ContactsManager.getInstance().addPendingId(key);
                        }

                        // A pair is emitted even when no contact was found, and the filter below
                        // drops those with a null contact.
                        return Observable.just(new Pair<>(contact, key));
                    }
                })
                .filter(new Predicate<Pair<Contact2, String>>(){
                    @Override
                    public boolean test(Pair<Contact2, String> record) throws Exception {
                        return record.first != null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Pair<Contact2, String>>() {

                        @Override
                        public void onNext(Pair<Contact2, String> record) {
                            // Runs on the main thread because of observeOn above.
                            handleResolved(record);
                        }

                        private void handleResolved(Pair<Contact2, String> record) {
                            Contact2 contact = record.first;
                            String key = record.second;
                            Logger.d("CallLogViewModel", "Found the contact for " + key);
                            // The contact is cached under the address and its aliases so later
                            // local lookups can find it.
                            ContactsManager.getInstance().cacheContactByKey(contact,key);
                            ContactsManager.getInstance().cacheContactAliases(contact);
                            String displayName = AppUtils.formatContactName(contact, true);
                            String msisdn = contact.getImpId();
                            String profilePic = AppUtils.getImageUrl(contact);
                            if(!TextUtils.isEmpty(msisdn)) {
                                // Unlike syncCallLog, no check is made for a stored vCard before
                                // scheduling the fetch.
                                HttpManager.getInstance().scheduleVCardFetch(msisdn);
                            }
                            if(!TextUtils.isEmpty(displayName)) {
                                CallHistoryManager.getInstance().putEntry(key, displayName, msisdn, profilePic);
                            }

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // An error ends the stream, so onComplete does not run and no
                            // contacts-update change is dispatched.
                            Logger.d("CallLogViewModel", "onError"+throwable.getMessage());
                        }

                        @Override
                        public void onComplete() {
                            Logger.d("CallLogViewModel", "onComplete");
                            // Posting to the main looper runs the dispatch on a later turn of the
                            // main loop, after this callback returns.
                            new Handler(Looper.getMainLooper()).post(()->notifyContactsChanged());

                        }

                        private void notifyContactsChanged() {
                            IrisApp irisApp = (IrisApp) AppUtils.getAppContext().getApplicationContext();
                            CallLogDatabase db = irisApp.getDatabase();
                            if (db != null) {
                                // The URI comes from the contactsupdate string resource, and false
                                // is passed as the second argument.
                                db.dispatchChange(false, Uri.parse(AppUtils.getAppContext().getString(R.string.contactsupdate)));
                            }
                        }
                    });
    }

    /**
     * Does nothing when no lookup was started or it is already disposed.
     */
    public void disposeSubscription() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

}
