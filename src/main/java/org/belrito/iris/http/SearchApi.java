/*
 * Wraps the messaging server's subscriber REST calls, each run synchronously with execute. The
 * Observable methods run on their subscriber's thread, the plain methods on the caller's, and
 * searchContacts on a private single thread. Every call takes the REST interface through rest,
 * which fails with an IOException when none is held. toContacts turns responses into directory
 * contacts, and fetchContacts caches its results by IMP id in a shared map.
 */
package org.belrito.iris.http;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.http.UMSRestInterface;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.errors.XsiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import org.belrito.iris.util.AppUtils;
import retrofit2.Response;

/**
 * Enterprise search through the messaging server: subscribers by id, by number or by name, and
 * the web address of a user's room. Contacts fetched by IMP id are kept until clearContacts.
 */
public class SearchApi {

    /**
     * Page size for full searches. searchByNumber reads a single page of this size, so it returns
     * at most 50 matches.
     */
    private static final int PAGE_SIZE = 50;
    private static final int SUGGESTION_SIZE = 10;
    private static SearchApi instance;

    /**
     * A concurrent map, because fetchContacts may run on several threads at once.
     */
    private final Map<String, Contact> contacts = new ConcurrentHashMap<>();
    /**
     * One thread, so a new searchContacts waits for the previous one to finish rather than
     * interleaving its pages with it.
     */
    private final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();

    public static synchronized SearchApi getInstance() {
        if (instance == null) {
            instance = new SearchApi();
        }
        return instance;
    }

    /**
     * Read on every call, so a REST interface that is set or replaced later is picked up.
     */
    private static UMSRestInterface rest() throws IOException {
        UMSRestInterface rest = HttpManager.getInstance().restInterface;
        if (rest == null) {
            throw new IOException("Messaging server not connected");
        }
        return rest;
    }

    /**
     * The contacts of the given IMP ids. Ids no subscriber has are left out.
     */
    public Observable<List<Contact>> fetchContacts(List<String> ids) {
        return Observable.create(emitter -> {
            List<Contact> found = new ArrayList<>();
            // A set, so an uncached id listed twice is asked for once. A cached id is added to the
            // result each time it appears.
            HashSet<String> missing = new HashSet<>();
            for (String id : ids) {
                Contact contact = contacts.get(id);
                if (contact != null) {
                    found.add(contact);
                } else {
                    missing.add(id);
                }
            }
            if (!missing.isEmpty()) {
                Response<List<SubscriberDetailsResponse>> response = rest()
                        .getSubscriberDetails(new SubscriberDetailsRequest(missing, SubscriberDetailsRequest.SearchType.IMP))
                        .execute();
                if (response.isSuccessful()) {
                    // Each contact is cached under the IMP id the server reports, not the id that
                    // was asked for.
                    for (Contact contact : toContacts(response.body())) {
                        contacts.put(contact.getImpId(), contact);
                        found.add(contact);
                    }
                } else if (response.code() != 404) {
                    throw new IOException(response.message());
                }
            }
            // Cached matches come first in the order asked, then the fetched ones in server order.
            emitter.onNext(found);
            emitter.onComplete();
        });
    }

    public void clearContacts() {
        contacts.clear();
    }

    /**
     * The subscribers with the given ids. A lookup that matches no id fails with "Not Found".
     */
    public Observable<List<SubscriberDetailsResponse>> searchSubscribers(HashSet<String> ids, SubscriberDetailsRequest.SearchType searchType) {
        // Neither reads nor fills the cache.
        return Observable.create(emitter -> {
            Response<List<SubscriberDetailsResponse>> response = rest()
                    .getSubscriberDetails(new SubscriberDetailsRequest(ids, searchType))
                    .execute();
            // A successful response without a body is also emitted as an error.
            if (response.isSuccessful() && response.body() != null) {
                emitter.onNext(response.body());
                emitter.onComplete();
            } else {
                emitter.onError(new Exception(response.message()));
            }
        });
    }

    /**
     * The found subscribers as directory contacts; "Not Found" entries are left out.
     */
    public Observable<List<Contact>> mapResponse(List<SubscriberDetailsResponse> subscribers) {
        return Observable.fromCallable(() -> toContacts(subscribers));
    }

    /**
     * Throws when the server cannot be asked.
     */
    public List<Contact> searchByNumber(String number) throws Exception {
        // Starts at 1 with no sort order.
        Response<List<SubscriberDetailsResponse>> response = rest()
                .searchSubscribers(number, 1, PAGE_SIZE, null)
                .execute();
        if (!response.isSuccessful()) {
            throw new IOException(response.message());
        }
        return toContacts(response.body());
    }

    /**
     * Throws when the server cannot be asked; an unknown user gives an empty list.
     */
    public List<Contact> searchByUserId(String userId) throws Exception {
        HashSet<String> ids = new HashSet<>();
        ids.add(userId);
        Response<List<SubscriberDetailsResponse>> response = rest()
                .getSubscriberDetails(new SubscriberDetailsRequest(ids, SubscriberDetailsRequest.SearchType.USERID))
                .execute();
        // The 404 is checked before isSuccessful, so an unknown user gives an empty list instead
        // of an exception.
        if (response.code() == 404) {
            return new ArrayList<>();
        }
        if (!response.isSuccessful()) {
            throw new IOException(response.message());
        }
        return toContacts(response.body());
    }

    /**
     * Searches names and numbers on the search thread, from the start-th record (counted from 1).
     * Each page goes to onContactsFetched with the total, the whole result to onContactsChanged,
     * a failure to onError. requestAll reads on to the last page; a suggestion search reads a
     * short page.
     */
    public void searchContacts(boolean isRemote, int start, String searchText, String sortBy,
                               DirectoryListener listener, boolean requestAll, boolean isSuggestionSearch) {
        searchExecutor.execute(() -> {
            // Example: a full search from 1 reads records 1–50, then 51–100 and so on, while a
            // suggestion search reads 10. A start below 1 is raised to 1.
            int size = isSuggestionSearch ? SUGGESTION_SIZE : PAGE_SIZE;
            int first = Math.max(start, 1);
            ArrayList<Contact> all = new ArrayList<>();
            try {
                while (true) {
                    Response<List<SubscriberDetailsResponse>> response = rest()
                            .searchSubscribers(searchText, first, size, sortBy)
                            .execute();
                    if (!response.isSuccessful()) {
                        throw new IOException(response.message());
                    }
                    ArrayList<Contact> page = toContacts(response.body());
                    all.addAll(page);
                    // The default passed here is the count gathered so far. If it is used, for
                    // example 50 after one full page, first becomes 51 and exceeds it, so the loop
                    // ends after that page.
                    int total = AppUtils.parseIntOrDefault(response.headers().get("X-Total-Count"), all.size());
                    listener.onContactsFetched(page, searchText, AccountType.ENTERPRISE, total);
                    first += size;
                    // Example: with requestAll and a total of 120, reads start at 1, 51 and 101.
                    // That last page holds 20 of 50, so the loop stops.
                    if (!requestAll || page.size() < size || first > total) {
                        break;
                    }
                }
                // Reached only when every page succeeded. A later failure skips this call, though
                // the earlier pages have already gone to onContactsFetched.
                listener.onContactsChanged(all, Collections.singletonList(AccountType.ENTERPRISE), searchText);
            } catch (Exception e) {
                Logger.error("SearchApi", "Enterprise search failed", e);
                // Listener methods are called on the search thread, not the main thread.
                listener.onError(new XsiException(e.getMessage()));
            }
        });
    }

    /**
     * The web address of the user's room, emitted as the result's value.
     */
    public Observable<AppUtils.Result> getRoomUrl(String userId) {
        return Observable.create(emitter -> {
            Response<ResponseBody> response = rest().getRoomUrl(userId).execute();
            if (response.isSuccessful() && response.body() != null) {
                emitter.onNext(AppUtils.Result.of(response.body().string().trim()));
                emitter.onComplete();
            } else {
                emitter.onError(new Exception(response.message()));
            }
        });
    }

    private static ArrayList<Contact> toContacts(List<SubscriberDetailsResponse> subscribers) {
        ArrayList<Contact> list = new ArrayList<>();
        // A null body, which a successful response may carry, gives an empty list.
        if (subscribers == null) {
            return list;
        }
        for (SubscriberDetailsResponse item : subscribers) {
            // The comparison ignores case and accepts a null message, so entries without a message
            // are kept.
            if (!"Not Found".equalsIgnoreCase(item.getMessage())) {
                list.add(toContact(item));
            }
        }
        return list;
    }

    private static Contact toContact(SubscriberDetailsResponse item) {
        Contact contact = new Contact();
        contact.setDevice(AccountType.ENTERPRISE);
        contact.setUserId(item.getBwuserid());
        contact.setImpId(item.getImpid());
        contact.setFirstName(item.getFirstname());
        contact.setLastName(item.getLastname());
        // Missing names count as empty and the result is trimmed: only a first name gives that
        // name without a trailing space, and no names give an empty string.
        String displayName = ((item.getFirstname() != null ? item.getFirstname() : "") + " "
                + (item.getLastname() != null ? item.getLastname() : "")).trim();
        contact.setDisplayName(displayName);
        contact.setName(displayName);
        contact.setEmail(item.getEmailAddress());
        contact.setExtension(item.getExtension());
        contact.setWorkNumber(item.getPrimaryphonenumber());
        // The optional identity details fill the two extra fields only when they are present.
        if (item.getCiDetails() != null) {
            contact.setWebexEmail(item.getCiDetails().getEmail());
            contact.setWebexGuid(item.getCiDetails().getId());
        }
        return contact;
    }
}
