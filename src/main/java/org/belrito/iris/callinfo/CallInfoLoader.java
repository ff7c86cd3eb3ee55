/*
 * Keeps a process-wide cache of call lookup entries and starts contact lookups for calls.
 * loadCallInfo normalises the number and drops empty or excluded numbers. It then creates or
 * updates the cached entry through obtainCachedInfo and passes that entry to the calling module's
 * lookupContact. The first contact delivered to onContactsChanged supplies the name, email and
 * company sent to the caller's listener. All cache access goes through static methods synchronized
 * on the class. CachedCallInfo holds the requested name and numbers, plus a result, a state and a
 * list of account sources still pending.
 */
package org.belrito.iris.callinfo;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.lookup.CallInfoProvider;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.errors.XsiException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.util.AppUtils;

public class CallInfoLoader implements CallInfoProvider {

    /**
     * Keyed by the request id given to obtainCachedInfo, which loadCallInfo passes as the number
     * exactly as received.
     */
    private static Hashtable<String, CachedCallInfo> cache = new Hashtable<String, CachedCallInfo>();

    /**
     * Get info by request ID
     * @param id request Id
     * @return Call info
     */

    public static synchronized CachedCallInfo getCachedInfo (String id) {
        if(cache != null)
            return cache.get(id);
        else
            return null;
    }

    /**
     * Remove display info by request id
     * @param id Request Id
     */

    public static synchronized void removeCachedInfo(String id) {
        if(cache != null)
            cache.remove(id);
    }

    public static synchronized void clearCache() {
        if(cache != null)
            cache.clear();
    }
    /**
     * Obtain CachedInfo by request id. If id is found, the cached info is updated with the numbers and display name.
     * If id is not found, new cached info is created, cached and returned.
     * @param request request id
     * @param numbers phone numbers
     * @param displayName display name
     * @return the cached info for the request
     */
    public static synchronized CachedCallInfo obtainCachedInfo(String request, String[] numbers, String displayName) {
        CachedCallInfo info = null;
        if (cache.containsKey(request)) {
            info = cache.get(request);

            /*If requested name is not null, but and the name in the cache is null, or
             * requested numbers is not null, but numbers in the cache is null,
             * remove the pending flag to allow re-request*/
            if (info.getNumbers() == null && numbers != null || info.getName() == null && displayName != null) {
                ContactsManager.getInstance().removePendingId(request);
            }
            
            // The new values overwrite the cached ones even when they are null, so a later request
            // without a name clears a name cached earlier.
            info.setName(displayName);
            info.setNumbers(numbers);
        } else {
            info = new CachedCallInfo(request, displayName, numbers);
            cache.put(request, info);
        }

        return info;
    }

    @Override
    public void loadCallInfo(String number, String displayName, String[] numbers, final CallInfoUpdateListener listener) {
        Logger.d("CallInfoLoader", "phone number " + number);
        String request = number;

        if (AppUtils.isPhoneNumber(number)) {
            // The stripped form is used only for the empty and exclusion checks; for example,
            // "0123 456" is checked as "0123456" but cached under "0123 456".
            request = PhoneNumberUtils.stripSeparators(number);
        }
        //Empty number can't be used to resolve contact
        if (TextUtils.isEmpty(request)) {
            return;
        }

        if(CallingModuleManager.getInstance().getCallController().getUCConfiguration().isExcludedNumber(request)){
            return;
        }

        // The cache key is the unstripped number, so the same number written with and without
        // separators gets separate entries.
        CachedCallInfo info = obtainCachedInfo(number, numbers, displayName);


        // onContactsFetched and onError are empty, so the caller's listener hears back only
        // through onContactsChanged.
        CallingModuleManager.getInstance().lookupContact(info, new DirectoryListener() {
            @Override
            public void onContactsFetched(ArrayList<Contact> contacts, String searchText, AccountType source, int total) {
            }

            @Override
            public void onContactsChanged(ArrayList<Contact> contacts, List<AccountType> sources, String searchText) {
                String displayName = null;
                String email = null;
                String company = null;
                // Only the first contact is used; a null or empty list, or a null first entry,
                // still calls the listener, with all three values null.
                if (contacts != null && contacts.size() > 0){
                    Contact contactInfo = contacts.get(0);
                    if (contactInfo != null) {
                        displayName = contactInfo.getName();
                        email = contactInfo.getEmail();
                        company = contactInfo.getCompany();
                    } else {
                        Logger.d("CallInfoLoader", "contact Info is null for number : " + searchText);
                    }
                } else {
                    Logger.d("CallInfoLoader", "Unable to find Contact Info for search string : " + searchText);
                }
                
                Logger.d("CallInfoLoader", "DisplayName: " + displayName + " FirstName : " + email + " LastName: " + company);
                listener.onCallInfoUpdated(displayName, email, company);
            }

            @Override
            public void onError(XsiException e) {
                
            }
        }, true);
    }

    public static class CachedCallInfo {
        public static int STATE_NONE = 0;
        public static int STATE_PENDING = 1;
        public static int STATE_LOADED = 2;
        public static int STATE_FAILED = 3;
        public static int STATE_CANCELLED = 4;
        public static int STATE_TIMEOUT = 5;
        public static int STATE_RETRY = 6;
        public static int STATE_DONE = 7;

        /**
         * Zero counts as success in isSuccess, and the field starts at zero, so a new entry
         * reports success until setResult is called.
         */
        private int result;

        private String[] numbers;
        private String name;
        private String number;

        private ArrayList<AccountType> pendingCalls;

        /**
         * Compared for exact equality with the STATE_ constants in hasState; it starts at 0, the
         * value of STATE_NONE.
         */
        private int state;

        public CachedCallInfo(String number, String name, String[] numbers) {
            this.numbers = numbers;
            this.number = number;
            this.name = name;
        }
        public String getNumber() {
            return number;
        }
        /**
         * The name given by the requester of the lookup request.
         */
        public String getName() {
            return name;
        }

        /**
         * The phone numbers of the contact.
         */
        public String[] getNumbers() {
            return numbers;
        }
        public void setName(String name) {
            this.name = name;
        }

        public void setNumbers(String[] numbers) {
            this.numbers = numbers;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public int getResult() {
            return result;
        }

        public boolean isSuccess() {
            if(result == 0)
                return true;
            else
                return false;
        }

        public void setState(int state) {
            this.state = state;
        }

        public boolean hasState(int state) {
            return this.state == state;
        }

        public void setPendingCalls(List<AccountType> pendingCalls) {
            // Copies the given list, so later removals do not change the caller's list.
            this.pendingCalls = new ArrayList<AccountType>(pendingCalls);
        }

        /**
         * Removes one occurrence of each given source and returns true only when the pending list
         * ends up empty. For example, pending [A, B] minus [A] returns false, and then minus [B]
         * returns true. It returns false if setPendingCalls was never called.
         */
        public boolean removeCalls(List<AccountType> serverInfos) {
            if(pendingCalls != null) {
                for(AccountType serverinfo: serverInfos) {
                    if(pendingCalls.contains(serverinfo))
                        pendingCalls.remove(serverinfo);
                }

                if(pendingCalls.size() == 0)
                    return true;
                else
                    return false;
            } else {
                return false;
            }
        }
    }
}
