/*
 * Keeps the app's contacts consistent across an in-memory cache, the local call-log database,
 * directory lookups through XsiSessionManager and SearchApi, and a contact-storage XML document
 * kept in local storage and on a server. Lookups try the case-insensitive cache and the database
 * first and fall back to a background fetch whose result is cached, saved and announced to content
 * observers after a short delay. Favourite and group edits run on worker threads in a set order:
 * refresh the storage, begin a database transaction, change local rows, then pass a rebuilt XML
 * section to replaceContactStorage, which rewrites the stored document, uploads it, waits for the
 * answer and ends the transaction. One search session per search type runs a local search and then
 * a remote one on its executor and counts results per source for paging. A resync pass refreshes
 * database contacts older than a cutoff and then deletes the stale ones, and syncState stops two
 * passes from overlapping.
 */
package org.belrito.iris.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.Favorite;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.android.xsilibrary.directory.ContactKey;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.bt.btcloudvoice.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import org.belrito.iris.cache.AvatarCache;
import org.belrito.iris.callinfo.CallInfoLoader;
import org.belrito.iris.datamodel.AppNotification;
import org.belrito.iris.datamodel.RemoteContactInfo;
import org.belrito.iris.datamodel.db.CallLogDatabase;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactAddress;
import org.belrito.iris.datamodel.db.ContactBundle;
import org.belrito.iris.datamodel.db.ContactDetails;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.datamodel.db.ContactPhoneNumber;
import org.belrito.iris.datamodel.db.ContactProfile;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.HttpErrorListener;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.SearchApi;
import org.belrito.iris.listeners.GroupDataListener;
import org.belrito.iris.listeners.SearchListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.belrito.iris.app.IrisApp;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.greendao.DaoException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactsManager {
	Context context;
	Handler handler;

	/**
	 * One session for each search type 1, 2 and 3. searchContactsFromSources creates each on first
	 * use and then reuses it, so a new search of the same type can cancel the future of the
	 * previous one.
	 */
	private ContactSearchSession searchSessionOne;
	private ContactSearchSession searchSessionTwo;
	private ContactSearchSession searchSessionThree;
	/**
	 * Resync progress. startDbResync starts only from none and moves to progress; markSyncWaiting
	 * parks none as wait, and resumeSyncIfWaiting turns wait back into none and starts. done is
	 * set when a pass finds nothing to sync, when cleanupStaleContacts finishes, or when a
	 * subscriber fetch fails with an error other than "Not Found".
	 */
	private enum SyncState {none, progress, wait, done}
	
	/**
	 * Contacts keyed by whatever identifier found them (IMP id, user id, number or private id).
	 * The TreeMap uses String.CASE_INSENSITIVE_ORDER, so "Bob@x" and "bob@x" are the same key. The
	 * synchronized wrapper makes single calls atomic, but walking its entries needs a lock on the
	 * map, as cleanupStaleContacts takes.
	 */
	private Map<String, Contact2> contactCache = Collections
			.synchronizedMap(new TreeMap<String, Contact2>(String.CASE_INSENSITIVE_ORDER));
	/**
	 * Identifiers whose remote fetch is in flight, mapped to true. fetchContact creates the map on
	 * first use and its worker removes the entry when done, so a repeat request for the same
	 * identifier is dropped while the first one runs.
	 */
	private Map<String, Boolean> pendingLookups = null;
	/**
	 * Monitor the endDocument step of replaceContactStorage waits on until the upload callback
	 * sets answered and calls notify.
	 */
	Object storageMonitor = new Object();

	/**
	 * Identifiers whose remote fetch found nothing. fetchContact skips the remote query for them
	 * until removePendingId takes them out.
	 */
	private List<String> pendingContactIds = Collections
			.synchronizedList(new ArrayList<String>());
	/**
	 * Set through setCurrentUser. getCurrentUser falls back to a database lookup while this is
	 * null, but isSameUser compares only with this field.
	 */
	private Contact currentUser;
	/**
	 * Compared by reference in getContactRecord, which then answers with profileContactRecord
	 * instead of a database lookup.
	 */
	private Contact profileContact;
	private Contact2 profileContactRecord;
	private static ContactsManager instance;
	/**
	 * Static lock held around bulk contact writes (replaceContacts in saveContactStorage,
	 * saveContacts in saveContactInfos) so that two batches do not interleave.
	 */
	private static final Object syncLock = new Object();
	/**
	 * Ordinals of the SubscriberDetailsRequest search types still in flight during a resync.
	 * performDbResync refills it each pass, and stale contacts are removed only once it becomes
	 * empty.
	 */
	private List<Integer> pendingSyncTypes;
	private SyncState syncState = SyncState.none;
	/**
	 * Private so that callers go through getInstance. The handler runs on the main looper and
	 * carries the delayed change notifications. If setup throws, handler stays null and
	 * getInstance builds a new manager on its next call.
	 */
	private ContactsManager(Context aContext) {
		try {
			this.context = aContext;
			handler = new Handler(Looper.getMainLooper());

		} catch (Exception e) {
			Logger.error("ContactsManager", e.getMessage(), e);
		}
	}

	public void setCurrentUser(Contact currentUser) {
		this.currentUser = currentUser;
	}

	/**
	 * When no user has been set, builds one from the stored contact of the signed-in profile,
	 * trying its IMP id before its user id. That result is not kept in currentUser, so each call
	 * repeats the lookup until setCurrentUser is called; null comes back when nothing matches.
	 */
	public Contact getCurrentUser() {
		if (currentUser == null) {
			CallLogDatabase db = ((IrisApp) context.getApplicationContext())
					.getDatabase();
			if (db != null) {
				UserProfileData user = XsiSessionManager
						.getInstance().getUserProfile();
				if (user != null) {
					Contact2 contact = null;
					if (!TextUtils.isEmpty(user.getImpId())) {
						contact = db.findContactById(user.getImpId());
					}
					if (contact == null && !TextUtils.isEmpty(user.getUserId())) {
						contact = db.findContactById(user.getUserId());
					}
					if (contact != null) {
						return toContactInfo(contact);
					}
				}
			}
		}
		return currentUser;
	}

	/**
	 * True when both sides have the same non-empty IMP id, or else the same non-empty user id,
	 * ignoring case. A null side or a currentUser that was never set gives false.
	 */
	public boolean isSameUser(Contact contact) {
		if (currentUser == null || contact == null)
			return false;
		if (!TextUtils.isEmpty(currentUser.getImpId())
				&& !TextUtils.isEmpty(contact.getImpId())
				&& currentUser.getImpId().equalsIgnoreCase(contact.getImpId())) {
			return true;
		}

		if (!TextUtils.isEmpty(currentUser.getUserId())
				&& !TextUtils.isEmpty(contact.getUserId())
				&& currentUser.getUserId().equalsIgnoreCase(
						contact.getUserId())) {
			return true;
		}

		return false;
	}

	/**
	 * Cache only: no database query and no fetch. An empty identifier gives null.
	 */
	public Contact2 getCachedContact(String identifier) {
		if (TextUtils.isEmpty(identifier))
			return null;
		return contactCache.get(identifier);
	}

	/**
	 * Cache first, then the database by id, then by the normalized form of the identifier as a
	 * phone number. A hit is cached under the identifier as given; a miss is not recorded, so the
	 * next call repeats both queries.
	 */
	public Contact2 findContact(String identifier) {
		if (TextUtils.isEmpty(identifier))
			return null;
		if (contactCache.containsKey(identifier)) {
			Contact2 c = contactCache.get(identifier);
			if (c != null)
				return c;
		}
		CallLogDatabase db = context != null ? ((IrisApp) context
				.getApplicationContext()).getDatabase() : null;

		Contact2 contact = null;
		if (db != null) {
			contact = db.findContactById(identifier);
			if (contact == null) {
				String normalizedNumber = AppUtils
						.normalizeNumber(identifier);
				contact = db.findContactByNormalizedNumber(normalizedNumber);
			}
		}
		cacheContactByKey(contact, identifier);
		return contact;
	}

	/**
	 * On a cache hit returns a one-element list; otherwise asks the database by IMP id and, when
	 * that finds nothing, by normalized number. Unlike findContact, results are not put into the
	 * cache.
	 */
	public List<Contact2> findContacts(String identifier) {
		if (TextUtils.isEmpty(identifier))
			return null;
		List<Contact2> contactList = new ArrayList<Contact2>();
		if (contactCache.containsKey(identifier)) {
			Contact2 c = contactCache.get(identifier);
			if (c != null) {
				contactList.add(c);
				return contactList;
			}
		}
		CallLogDatabase db = context != null ? ((IrisApp) context
				.getApplicationContext()).getDatabase() : null;

		if (db != null) {
			contactList = db.findContactsByImpId(identifier);
			if (contactList == null || contactList.size() == 0) {
				String normalizedNumber = AppUtils
						.normalizeNumber(identifier);
				contactList = db.findContactsByNumber(normalizedNumber);
			}
		}
		return contactList;
	}

	/**
	 * Looks up by normalized number in the cache, then in the database, then, for numbers longer
	 * than six characters, by the national part of the number as libphonenumber parses it with the
	 * device's region. For example "+441234567890" parses to national number 1234567890, which is
	 * then searched.
	 */
	public List<Contact2> findContactsByNumber(String identifier) {
		if (TextUtils.isEmpty(identifier))
			return null;
		String normalizedNumber = AppUtils.normalizeNumber(identifier);
		if (contactCache.containsKey(normalizedNumber)) {
			Contact2 c = contactCache.get(normalizedNumber);
			if (c != null) {
				// Arrays.asList gives a fixed-size list, so callers cannot add to or remove from a
				// cached result.
				List<Contact2> contactList = Arrays.asList(c);
				return contactList;
			}
		}
		CallLogDatabase db = context != null ? ((IrisApp) context
				.getApplicationContext()).getDatabase() : null;
		List<Contact2> contactList = null;

		if (db != null) {
			contactList = db.findContactsByNumber(normalizedNumber);
		}
		// Six characters or fewer, such as a four-digit extension "1234", skips the
		// national-number step; inside that step isPrivate is therefore false whenever it is
		// passed on.
		boolean isPrivate = normalizedNumber.length() <= 6;
		if ((contactList == null || contactList.size() == 0) && !isPrivate) {
			try {
				// A number libphonenumber cannot parse is logged, and the empty database result is
				// returned unchanged.
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				PhoneNumber e164Number = phoneUtil.parse(normalizedNumber,
						Locale.getDefault().getCountry());
				normalizedNumber = String.valueOf(e164Number.getNationalNumber());
				if (db != null) {
					contactList = db.findContactsByNationalNumber(normalizedNumber, isPrivate);
				}
			} catch (NumberParseException numberParseException) {
				Logger.debug("ContactsManager", "Number Format Exception");
			}
		}
		
		return contactList;
	}

	/**
	 * Same cache-then-database order as findContact, but the database query is by private id and
	 * there is no number fallback.
	 */
	public Contact2 findContactByPrivateId(String identifier) {
		if (TextUtils.isEmpty(identifier))
			return null;
		if (contactCache.containsKey(identifier)) {
			Contact2 c = contactCache.get(identifier);
			if (c != null)
				return c;
		}
		CallLogDatabase db = context != null ? ((IrisApp) context
				.getApplicationContext()).getDatabase() : null;

		Contact2 contact = null;
		if (db != null) {
			contact = db.findContactByPrivateId(identifier);
		}
		cacheContactByKey(contact, identifier);
		return contact;
	}

	public Contact2 findContactByImpId(String impId) {
		return lookupContact(impId, LookupType.IMP_ID, null);
	}

	/**
	 * Unlike findContact this asks the database before the cache. A database hit is cached; a
	 * cache hit gets its timestamp refreshed, which also saves it. With neither, a background
	 * fetch starts and null is returned at once, so the caller learns of the result only through
	 * the later change notification.
	 */
	public Contact2 lookupContact(String identifier, LookupType lookupType,
			ContactInfoPredicate predicate) {
		if (context == null || TextUtils.isEmpty(identifier))
			return null;
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		Contact2 contact = null;
		if (db != null) {
			contact = db.findContactById(identifier);
		}
		
		if (contact != null) {
			cacheContactByKey(contact, identifier);
			return contact;
		}
		
		if (contactCache != null) {
			Contact2 cachedContact = contactCache.get(identifier);
			if (cachedContact != null) {
				updateContactTimestamp(cachedContact);
				return cachedContact;
			}
			// A key present without a contact counts as already resolved to nothing, so no fetch
			// is started for it.
			if (contactCache.containsKey(identifier)) {
				return null;
			}
		}
		fetchContact(identifier, lookupType, false, predicate);
		return null;
	}

	/**
	 * Does nothing while offline. The lookup type picks the source: enterprise contacts for
	 * IMP_ID, directory by number for NUMBER, directory by user id for USER_ID, and the local
	 * database for COMBINATION_SEARCH.
	 */
	public void fetchContact(final String identifier,
			final LookupType lookupType, final boolean bwLookup,
			final ContactInfoPredicate predicate) {
		if (!NetworkState.getInstance().isConnected(this.context)) {
			return;
		}
		if (pendingLookups == null) {
			pendingLookups = new HashMap<String, Boolean>();
		}
		// A missing entry or false means no fetch is running for this identifier.
		Boolean isRunning = pendingLookups.get(identifier);
		if (isRunning == null || !isRunning) {
			pendingLookups.put(identifier, true);

			// A new thread for each lookup; it queries the chosen source, then caches, saves and
			// announces a hit, or records a miss.
			Thread searchThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Contact2 contact = null;
					Contact contactInfo = null;
					List<Contact> contactInfoList = null;
					// Identifiers that missed before are not queried again, so contact stays null
					// and the identifier is added to the pending list once more, where it already
					// is.
					if (!getPendingContactIds().contains(identifier)) {
						if (lookupType == LookupType.IMP_ID) {
							contactInfoList = XsiSessionManager
									.getInstance()
									.fetchEnterpriseContacts(
											identifier);
						} else if (lookupType == LookupType.NUMBER) {
							contactInfoList = XsiSessionManager
									.getInstance()
									.findDirectoryContacts(identifier);
						} else if (lookupType == LookupType.USER_ID) {
							contactInfoList = XsiSessionManager
									.getInstance()
									.getContactsByUserId(identifier);
						} else if (lookupType == LookupType.COMBINATION_SEARCH) {
							// The combination search returns a stored Contact2 directly and
							// bypasses the predicate and the merge below.
							contact = ContactsManager
									.getInstance()
									.findFirstContactInDb(
											identifier);
						}

						if (contactInfoList != null) {
							
							// The predicate picks one of several directory entries by call-log
							// name; with no predicate the first entry is used, and with no match
							// nothing is merged.
							contactInfo = findByPredicate(contactInfoList,
									predicate);
						}
						if (contactInfo != null) {
							contact = resolveContact(contactInfo);
						}
					}

					// A hit is cached under the identifier, replaces any cached number aliases, is
					// stamped and saved by updateContactTimestamp, and is announced with its
					// identifier as the contactId query parameter.
					if (contact != null) {
						cacheContactByKey(contact, identifier);
						cacheContactAliases(contact);
						updateContactTimestamp(contact);
						notifyContactChanged(identifier);
					} else {
						addPendingId(identifier);
					}
					// Cleared last, whatever the outcome, so a later call may start a fresh fetch.
					pendingLookups.remove(identifier);
				}
			});
			searchThread.start();
		}
	}

	/**
	 * Merges a directory entry with its stored contact through resolveContact and caches the
	 * result under the identifier; nothing is saved to the database here.
	 */
	public void cacheContactInfo(Contact info, String identifier) {
		if( info != null ) {
			Contact2 entry = resolveContact(info);
			cacheContactByKey(entry, identifier);
		}
	}

	public void cacheContactByKey(Contact2 contact, String identifier) {
		if (TextUtils.isEmpty(identifier) || contact == null)
			return;
		contactCache.put(identifier, contact);
	}

	/**
	 * Only number keys that are already in the cache are repointed at this contact; numbers never
	 * looked up are not added. For example, if "2001" was cached from an earlier lookup, it now
	 * maps to this newer object.
	 */
	public void cacheContactAliases(Contact2 contact) {
		if (contact != null && contact.getPhoneNumbers() != null) {
			for (ContactPhoneNumber number : contact.getPhoneNumbers()) {
				if (number != null && !TextUtils.isEmpty(number.getNumber())
						&& contactCache.containsKey(number.getNumber())) {
					contactCache.put(number.getNumber(), contact);
				}
			}
		}
	}

	/**
	 * Exact id lookup in the database with no cache and no fallback; null when there is no context
	 * or database.
	 */
	public Contact2 findContactInDb(String identifier) {
		if (context == null)
			return null;
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		if (db == null)
			return null;
		return db.findContactById(identifier);
	}

	/**
	 * First of the database's lookup matches for the identifier, or null when there are none.
	 */
	public Contact2 findFirstContactInDb(String identifier) {
		if (context == null)
			return null;
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		if (db == null)
			return null;
		List<Contact2> contactList = db.findContactsForLookup(identifier);
		if (contactList != null && contactList.size() > 0) {
			return contactList.get(0);
		}
		return null;
	}

	/**
	 * Expects the parser on a favourite start tag and reads its id and its sort position "q",
	 * which falls back to 0 when absent or not numeric. It then advances to the next event named
	 * favourite, which for a self-closing tag is its end tag, so the caller's next call to next
	 * moves past it.
	 */
	private Favorite parseFavorite(XmlPullParser xpp) throws XmlPullParserException,
			IOException {
		int event;
		event = xpp.getEventType();
		Favorite favorite = new Favorite();
		if (xpp.getName().equalsIgnoreCase("favourite")) {
			favorite.setId(xpp.getAttributeValue(null, "id"));
			String sequence = xpp.getAttributeValue(null, "q");
			favorite.setSortOrder(AppUtils.parseIntOrDefault(sequence, 0));
		}
		// The first advance is not stored in event; the loop stops on the element name, and on
		// END_DOCUMENT only once a later advance stores it.
		xpp.next();
		while (event != XmlPullParser.END_DOCUMENT
				&& !"favourite".equalsIgnoreCase(xpp.getName())) {
			event = xpp.next();
		}
		return favorite;
	}

	/**
	 * Reads a group's display name, id and sort position from its start tag, then collects each
	 * member element's id as a GroupMember of this group until the group's end tag, leaving the
	 * parser on that end tag.
	 */
	private ContactGroup parseGroup(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		int event;
		event = xpp.getEventType();
		ContactGroup group = new ContactGroup();
		if (xpp.getName().equalsIgnoreCase("group")) {
			group.setName(xpp.getAttributeValue(null, "display_name"));
			group.setId(xpp.getAttributeValue(null, "id"));
			String sequence = xpp.getAttributeValue(null, "q");
			group.setSortOrder(AppUtils.parseIntOrDefault(sequence, 0));
		}
		xpp.next();
		List<GroupMember> members = new ArrayList<GroupMember>();
		while (event != XmlPullParser.END_DOCUMENT
				&& !"group".equalsIgnoreCase(xpp.getName())) {
			if (xpp.getEventType() == XmlPullParser.START_TAG) {
				if(xpp.getName().equalsIgnoreCase("member")) {
					String memberId = xpp.getAttributeValue(null, "id");
					GroupMember member = new GroupMember();
					member.setGroupId(group.getId());
					member.setContactId(memberId);
					members.add(member);
				}
			} else if (xpp.getEventType() == XmlPullParser.TEXT) {
				// Text inside a group is read and dropped; only member ids are kept.
				xpp.getText();
			}
			event = xpp.next();
		}
		group.setMembers(members);
		return group;
	}

	/**
	 * Builds a Contact2 with a new profile, address, details and number list from one contact
	 * element. The id attribute becomes the private id (sipUri). Several tags land in fields with
	 * other names (hiragana names in the profile's username and domain, location in avatarUrl,
	 * department in sipUri); toContactInfo and buildContactStorageXml use the same fields, so the
	 * three must change together.
	 */
	private Contact2 parseContact(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		Logger.info("ContactsManager", "Parsing Contact XML from private Storage Data");
		Contact2 contact = new Contact2();
		ContactProfile profile = new ContactProfile();
		ContactAddress address = new ContactAddress();
		List<ContactPhoneNumber> phoneNumbers = new ArrayList<ContactPhoneNumber>();
		ContactDetails contactDetails = new ContactDetails();
		String contactTag;
		String ldapNumber =null;

		contact.setSipUri(xpp.getAttributeValue(null, "id"));
		int event;
		event = xpp.getEventType();
		contactTag = null;
		xpp.next();
		while (event != XmlPullParser.END_DOCUMENT
				&& !"contact".equalsIgnoreCase(xpp.getName())) {
			if (xpp.getEventType() == XmlPullParser.START_TAG) {
				contactTag = xpp.getName();
				// A communication's type attribute picks a numeric code: home 0, jid 1, work 2,
				// conference 3, extension 4, bw_userid 5, sip 7, mobile 8, pager 9, webex_guid 10,
				// webex_email 11. Its pin1 and pin2 attributes go to the normalized and raw
				// number.
				if (contactTag.equalsIgnoreCase("communication")) {
					int type = -1;
					String subType = xpp.getAttributeValue(null, "type");
					String normalizedNumber = xpp.getAttributeValue(null, "pin1");
					String rawNumber = xpp.getAttributeValue(null, "pin2");
					// A communication without a type attribute is skipped together with its text.
					if (subType == null) {
						event = xpp.next();
						continue;
					}
					// The value is taken from the event right after the start tag; the loop's own
					// advance then lands on the end tag, so the TEXT branch never sees
					// communication values.
					xpp.next();
					String text = xpp.getText();
					ContactPhoneNumber number = new ContactPhoneNumber();
					
					if("work_phone".equalsIgnoreCase(subType)) {
						type = 2;
					} else if( "home_phone".equalsIgnoreCase(subType)) {
						type = 0;
					} else if("extension_number".equalsIgnoreCase(subType)) {
						type = 4;
					} else if("bw_userid".equalsIgnoreCase(subType)) {
						type = 5;
					} else if( "conference_number".equalsIgnoreCase(subType)) {
						type = 3;
					} else if("jid".equalsIgnoreCase(subType)) {
						// Both jid and sip set the contact id, and whichever comes later in the
						// element wins. Without a jid the id is replaced after the loop anyway, so
						// a sip value survives only after a jid.
						type = 1;
						contact.setImpId(text);
						contact.setContactId(text);
						contactDetails.setJid(text);
					} else if("sip".equalsIgnoreCase(subType)) {
						type = 7;
						contact.setContactId(text);
					} else if("mobile_phone".equalsIgnoreCase(subType)) {
						type = 8;
					} else if("pager".equalsIgnoreCase(subType)) {
						type = 9;
					} else if("webex_guid".equalsIgnoreCase(subType)) {
						type = 10;
						contactDetails.setWebexGuid(text);
					} else if("webex_email".equalsIgnoreCase(subType)) {
						type = 11;
						contactDetails.setWebexEmail(text);
					}
					
					// jid and the two webex types are kept in the contact and its details and are
					// not added as numbers. A type name not listed above keeps code -1 and is
					// still stored.
					if(type != 1 && type != 10 && type != 11) {
						number.setType(type);
						number.setNumber(text);
						number.setNormalizedNumber(normalizedNumber);
						number.setRawNumber(rawNumber);
						phoneNumbers.add(number);
						if(type == 5) {
							ldapNumber = number.getNumber();
						}
					}
				}
			} else if (xpp.getEventType() == XmlPullParser.TEXT) {
				String text;
				// contactTag is the most recent start tag and is cleared on every end tag, so text
				// between elements is not assigned to the previous field.
				if (contactTag != null) {
					text = xpp.getText();
					if (contactTag.equalsIgnoreCase("display_name")) {
						contact.setDisplayName(text);
					} else if (contactTag.equalsIgnoreCase("group_id")) {

					} else if (contactTag.equalsIgnoreCase("first_name")) {
						contact.setFirstName(text);
					} else if (contactTag
							.equalsIgnoreCase("hiragana_first_name")) {
						profile.setUsername(text);
					} else if( contactTag.equalsIgnoreCase("last_name") ) {
						contact.setLastName(text);
					} else if (contactTag.equalsIgnoreCase("hiragana_last_name")) {
						profile.setDomain(text);
					} else if(contactTag.equalsIgnoreCase("email")) {
						contact.setEmail(text);
					} else if (contactTag.equalsIgnoreCase("title")) {
						profile.setTitle(text);
					} else if (contactTag.equalsIgnoreCase("location")) {
						profile.setAvatarUrl(text);
					} else if (contactTag.equalsIgnoreCase("department")) {
						profile.setSipUri(text);
					} else if (contactTag.equalsIgnoreCase("web")) {
						profile.setWebsite(text);
					} else if (contactTag.equalsIgnoreCase("street")) {
						address.setStreet(text);
					} else if (contactTag.equalsIgnoreCase("postal_code")) {
						address.setPostalCode(text);
					} else if (contactTag.equalsIgnoreCase("city")) {
						address.setCity(text);
					} else if (contactTag.equalsIgnoreCase("region")) {
						address.setRegion(text);
					} else if (contactTag.equalsIgnoreCase("country")) {
						address.setCountry(text);
					} else if (contactTag.equalsIgnoreCase("state")) {
						address.setState(text);
					}
				}
			} else if (xpp.getEventType() == XmlPullParser.END_TAG) {
				contactTag = null;
			}
			event = xpp.next();
		}
		
		// Without a jid the contact id becomes the bw_userid number if one was read, otherwise the
		// private id. For example id="42" with a bw_userid of "u1" and no jid gives contact id
		// "u1".
		if( TextUtils.isEmpty(contact.getImpId()) ) {
			if( TextUtils.isEmpty(ldapNumber) ) {
				contact.setContactId(contact.getSipUri());
			} else {
				contact.setContactId(ldapNumber);
			}
		}
		
		// The contact id is copied into the profile's status message, the address label, the
		// details and every number's extension, which link these records to the contact.
		String contactId = contact.getContactId();
		profile.setStatusMessage(contactId);
		address.setLabel(contactId);
		contactDetails.setContactId(contactId);
		for(ContactPhoneNumber number : phoneNumbers ) {
			number.setExtension(contactId);
		}
		contact.setProfile(profile);
		contact.setAddress(address);
		contact.setPhoneNumbers(phoneNumbers);
		contact.setPresence(contactDetails);
		return contact;
	}
	
	/**
	 * Accepts the storage as Base64 of XML, or as plain XML when Base64 decoding throws. Each
	 * contact is saved to the database as it is parsed, groups and favourites are collected, and
	 * once the whole document parses, the bytes are written to local storage for
	 * replaceContactStorage to read later. Empty input gives null; parse errors propagate and
	 * nothing is written.
	 */
	public ContactBundle parseContactStorage(String contactStorage) throws Exception {
		if(TextUtils.isEmpty(contactStorage))
			return null;
		Logger.info("ContactsManager", "Parsing Private Contact Storage Data");
		ContactBundle contactBundle = new ContactBundle();
		List<Contact2> contacts = new ArrayList<>();
		List<Favorite> favorites = null;
		List<ContactGroup> groups = null;
		
		byte[] data = null;
		try {
			data = Base64.decode(contactStorage.getBytes(), Base64.NO_WRAP);
			String convertedData = new String(data);
			// A replacement character U+FFFD in the default-charset decoding means the bytes were
			// not valid in that charset; they are read again as ISO-8859-1 and encoded back in the
			// default charset.
			if(convertedData.indexOf(0xfffd) != -1) {
				convertedData = new String(data, StandardCharsets.ISO_8859_1);
				data = convertedData.getBytes();
			}
		} catch(Exception e) {
			data = contactStorage.getBytes();
		}

		boolean shouldWrite = false;
		try {
			if (data != null && data.length > 0) {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new InputStreamReader(new ByteArrayInputStream(data),
						StandardCharsets.UTF_8));
				int event = xpp.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					if (event == XmlPullParser.START_TAG) {
						// A contacts element starts a fresh list, so contacts parsed before it are
						// not returned.
						if (xpp.getName().equalsIgnoreCase("contacts")) {
							contacts = new ArrayList<Contact2>();
						} else if (xpp.getName().equalsIgnoreCase("contact")) {
							Contact2 contact = parseContact(xpp);
							CallLogDatabase db = ((IrisApp) context
									.getApplicationContext()).getDatabase();
							// The saved instance returned by the database replaces the parsed one
							// in the list.
							if (db != null) {
								contact = db.saveContact(contact);
							}
							contacts.add(contact);
						} else if (xpp.getName().equalsIgnoreCase("groups")) {
							groups = new ArrayList<>();
						} else if (xpp.getName().equalsIgnoreCase("favourites")) {
							favorites = new ArrayList<>();
						} else if (xpp.getName().equalsIgnoreCase("group")) {
							// group and favourite elements are expected inside their groups and
							// favourites elements, which create the lists they are added to.
							ContactGroup contactGroup = parseGroup(xpp);
							groups.add(contactGroup);
						} else if (xpp.getName().equalsIgnoreCase("favourite")) {
							Favorite favorite = parseFavorite(xpp);
							favorites.add(favorite);
						}
					}
					event = xpp.next();
				}
				// Reached only after the whole document parsed without error; favourites go into
				// the bundle through setAccounts.
				shouldWrite = true;
			} 
		} catch (Exception e) {
			throw e;
		}
		if( shouldWrite ) {
			contactBundle.setContacts(contacts);
			contactBundle.setGroups(groups);
			contactBundle.setAccounts(favorites);
			AppUtils.writeContactStorage(data);
		}
		return contactBundle;
	}

	public void clearCache() {
		if (contactCache != null) {
			contactCache.clear();
		}
	}

	/**
	 * Stamps the contact with the current time in milliseconds as a decimal string and saves it.
	 * cleanupStaleContacts parses this string with Long.parseLong and compares it with the sync
	 * cutoff, so the format must stay a plain number.
	 */
	public void updateContactTimestamp(Contact2 contact) {
		if (context == null || contact == null) {
			return;
		}
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		if (db != null) {
			contact.setLastUpdated("" + System.currentTimeMillis());
			db.saveContact(contact);
		}
	}

	public void refreshContacts() {
		notifyContactChanged(null);
	}

	/**
	 * Posts a change 100 ms later on the main thread. A null contactId dispatches the base URI
	 * from the contactsupdate resource; otherwise a URI is built with that resource string as a
	 * path segment and contactId as a query parameter.
	 */
	public void notifyContactChanged(final String contactId) {
		if (context == null)
			return;

		try {
			CallLogDatabase db = ((IrisApp) context.getApplicationContext())
					.getDatabase();
			if (db != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(context == null) return;
						Uri baseUri = Uri.parse(context
								.getString(R.string.contactsupdate));
						Uri contactUri = baseUri;
						if (contactId != null) {
							contactUri = new Uri.Builder()
									.appendPath(
											context.getString(R.string.contactsupdate))
									.appendQueryParameter("contactId",
											contactId).build();
						}
						db.dispatchChange(false, contactUri);
					}
				}, 100);
			}
		} catch (Exception e) {
			Logger.error("ContactsManager", e.getMessage(), e);
		}
	}

	/**
	 * Builds a new manager when none exists or when the last one's handler was never created.
	 * After clearInstance the next call starts with an empty cache and no search sessions.
	 */
	public static ContactsManager getInstance() {
		if (instance == null || instance.handler == null) {
			instance = new ContactsManager(AppUtils.getAppContext());
		}
		return instance;
	}

	/**
	 * Walks the vCard XML and copies the text of known elements into the bean. Element names are
	 * matched with case, so "sipuri" is ignored. CALL and CHAT text is decoded again with
	 * AppUtils.decodeText. Errors are logged and leave the bean partly filled.
	 */
	public void parseVCard(VCardBean vCardBean) {
		Logger.info("ContactsManager", "Parsing VCard Info");
		try {
			String vCard = AppUtils.decodeText(vCardBean.getVcard());
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			String contactTag = null;
			xpp.setInput(new StringReader(vCard));
			int event = xpp.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					contactTag = xpp.getName();
					break;
				case XmlPullParser.END_TAG:
					contactTag = null;
					break;
				case XmlPullParser.TEXT:
					String text = xpp.getText();
					if (contactTag != null) {
						if (contactTag.equals("SIPURI")) {
							vCardBean.setSipURI(text);
						} else if (contactTag.equals("CALL")) {
							vCardBean.setConfCall(AppUtils.decodeText(text));
						} else if (contactTag.equals("CHAT")) {
							if (!TextUtils.isEmpty(text))
								vCardBean.setChat(AppUtils.decodeText(text));
						} else if (contactTag.equals("BINVAL")) {
							vCardBean.setAvatar(text);
						} else if (contactTag.equals("TYPE")) {
							vCardBean.setMimeType(text);
						}else if(contactTag.equals("PRODID")) {
							vCardBean.setProdId(text);
						} else if(contactTag.equals("PLATFORMSELECTION")){
							vCardBean.setPlatformSelection(text);
						} else if(contactTag.equals("WEBEXMEETINGSURL")) {
							vCardBean.setWebexMeetingsUrl(text);
						}
					}
					break;
				}
				event = xpp.next();
			}
		} catch(Exception e) {
		    Logger.error("ContactsManager", e.getMessage(), e);
			Logger.error("VCardBean", "Error parsing vCardBean", e);
		}
	}

	/**
	 * Sets the display name from the given names, then runs a ContactStorageParseTask on a new
	 * thread with the contact's type-0 field value from AppUtils.getContactFieldValue.
	 */
	public void updateContactInBackground(Contact2 contactEntry, String firstName, String lastName,
										  HttpErrorListener errorListener) {
		contactEntry.setDisplayName(AppUtils.formatDisplayName(firstName, lastName));
		Thread thread = new Thread(new ContactStorageParseTask(this, contactEntry,
				AppUtils.getContactFieldValue(contactEntry, 0, false), null, errorListener));
		thread.start();
	}

	/**
	 * For each bean holding a vCard: unwrap the JSON form for the signed-in user, parse it, drop
	 * the raw vCard once a SIP URI was found, store the avatar unless the bean is the user's own,
	 * then save the bean without avatar bytes. A bean with neither vCard nor timestamp has its
	 * avatar file removed and is saved as is.
	 */
	public void initializeVCards(List<VCardBean> vCardReads, boolean notify) {
		Logger.debug("ContactsManager","[ContactsManager] initializing VCards");
		if (vCardReads != null) {
			try {
				for (VCardBean vCardBean : vCardReads) {
					if (vCardBean.getVcard() != null) {
						unwrapJsonVCard(vCardBean);
						parseVCard(vCardBean);
						if(vCardBean.getSipURI() != null) {
							vCardBean.setVcard(null);
						}
						boolean isSameUser = false;
						if(AppUtils.isSignedIn() && vCardBean.getJid().equals(HttpManager.getInstance().getUsername())) {
							isSameUser = true;
						}
						if (!isSameUser) {
							storeAvatar(vCardBean);
						}
						// Avatar bytes are cleared before saving, so the database row never holds
						// the image; storeAvatar has already written it to disk.
						vCardBean.setAvatar(null);
						saveVCardToDb(vCardBean);
					} else if (vCardBean.getVcard() == null && vCardBean.getTs() == null) {
						removeAvatarFromCache(vCardBean);
						saveVCardToDb(vCardBean);
					}
				}
			} catch (Throwable t) {
				// With notify set, observers are still told after a failure and the error is
				// rethrown; without it the error is swallowed and no notification is posted.
				if (notify) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								CallLogDatabase db = ((IrisApp) context
										.getApplicationContext()).getDatabase();
								if (db != null) {
									Uri contactUri = Uri
											.parse("observer:contactupdate");
									db.dispatchChange(false, contactUri);
								}
							} catch (Exception e) {
								Logger.error(
										"ContactsManager",
										"In intializeVCard() "
												+ e.getLocalizedMessage(), e);
							}

						}
					}, 100);
					throw t;
				}
				return;
			}
		}
		if (!notify) {
			return;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					CallLogDatabase db = ((IrisApp) context
							.getApplicationContext()).getDatabase();
					if (db != null) {
						Uri contactUri = Uri
								.parse("observer:contactupdate");
						db.dispatchChange(false, contactUri);
					}
				} catch (Exception e) {
					Logger.error(
							"ContactsManager",
							"In intializeVCard() "
									+ e.getLocalizedMessage(), e);
				}

			}
		}, 100);
	}

	/**
	 * Only for the signed-in user's own jid: if the decoded text contains "{", it is read as
	 * {"vcards":[{"vcard":...}]} and replaced by the first entry's vcard string. A JSON error is
	 * logged and the bean is left unchanged.
	 */
	private void unwrapJsonVCard(VCardBean vCardBean) {
		if (!TextUtils.isEmpty(vCardBean.getJid()) && vCardBean.getJid().equalsIgnoreCase(HttpManager.getInstance().getUsername())) {
			String vCard = AppUtils.decodeText(vCardBean.getVcard());
			try {
				if(!TextUtils.isEmpty(vCard) && vCard.contains("{")) {
					JSONObject json = new JSONObject(vCard);
					JSONArray jsonArray = json.getJSONArray("vcards");
					vCard = jsonArray.getJSONObject(0).getString("vcard");
					vCardBean.setVcard(vCard);
				}
			} catch (JSONException e) {
				Logger.error("ContactsManager", "", e);
			}
		}
	}

	/**
	 * Looks for "<jid>.png" in the folder stored under VCARD_LOC, falling back to the lower-cased
	 * jid when that file does not exist. Null for an empty jid or when the resolved path lies
	 * outside that folder, for example with a jid of "../x".
	 */
	public File getAvatarFile(String jid) {
		File downloadedFileLoc = null;
		if (!TextUtils.isEmpty(jid)) {
			String fileLoc = PreferenceUtil.getUserString(
					"VCARD_LOC", null);
			downloadedFileLoc = new File(fileLoc, jid + ".png");
			if (!downloadedFileLoc.exists()) {
				downloadedFileLoc = new File(fileLoc, jid.toLowerCase()
						+ ".png");
			}
			if (!isInAvatarFolder(fileLoc, downloadedFileLoc)) {
				Logger.debug("ContactsManager", "Avatar path outside avatar folder for jid " + jid);
				downloadedFileLoc = null;
			}
		}
		return downloadedFileLoc;
	}

	/**
	 * Compares canonical paths. The folder's path comes through a child "a" and its parent, and a
	 * separator is appended so that a sibling folder sharing the prefix fails: with folder
	 * "/data/av", "/data/av/x.png" passes but "/data/avatar/x.png" does not. An IOException counts
	 * as outside.
	 */
	private static boolean isInAvatarFolder(String folder, File file) {
		try {
			String base = new File(folder, "a").getAbsoluteFile().getParentFile().getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			Logger.error("ContactsManager", e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Deletes the jid's avatar file and evicts it from AvatarCache; with no such file only a debug
	 * line is logged.
	 */
	public void removeAvatarFromCache(VCardBean vCardBean) {
		if(vCardBean == null) {
			Logger.debug(
					"ContactsManager",
					"In writeAvatar() vcard is null, cannot store avatar"
							+ " image in device memory");
			return;
		}
		String jid = vCardBean.getJid();
		File downloadedFileLoc = getAvatarFile(jid);
		if( downloadedFileLoc != null && downloadedFileLoc.exists()) {
			downloadedFileLoc.delete();
			AvatarCache.getInstance(AppUtils.getAppContext()).evict(jid, true);
		} else {
			Logger.debug("ContactsManager", "Image doesnot exist to remove from cache for jid "+ jid);
		}
	}
	
	/**
	 * Decodes the Base64 avatar into a bitmap, writes it as PNG to "<jid>.png" in the avatar
	 * folder and puts it into AvatarCache with its path and size. With no image or no jid, an
	 * existing file is deleted and evicted instead. Bytes that do not decode to a bitmap leave any
	 * existing file in place.
	 */
	private void storeAvatar(VCardBean vCardBean) {

		if(vCardBean == null) {
			Logger.debug(
					"ContactsManager",
					"In writeAvatar() vcard is null, cannot store avatar"
							+ " image in device memory");
			return;
		}
		Logger.info("ContactsManager", "Storing Avatar image in the device memory");
		String image = vCardBean.getAvatar();
		String jid = vCardBean.getJid();
		FileOutputStream out = null;
		String fileLoc = PreferenceUtil.getUserString(
				"VCARD_LOC", null);
		File downloadedFileLoc = new File(fileLoc, jid + ".png");
		if (!isInAvatarFolder(fileLoc, downloadedFileLoc)) {
			Logger.debug("ContactsManager", "Avatar path outside avatar folder for jid " + jid);
			return;
		}
		if (image != null && jid != null) {
		    byte[] decodedString = Base64.decode(image, Base64.NO_WRAP);
		    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0,
		                decodedString.length);
			if(bitmap != null) {
				try {
					out = new FileOutputStream(downloadedFileLoc);
					// PNG is lossless, so the quality argument has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					Logger.debug("ContactsManager", "savedImage " + jid);
					AvatarCache.getInstance(AppUtils.getAppContext()).put(
							jid,
							new BitmapDrawable(null, bitmap),
							downloadedFileLoc.getAbsolutePath(), "png",
							downloadedFileLoc.length());
				} catch (Exception e) {
					Logger.error("ContactsManager", e.getMessage(), e);
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						Logger.error("ContactsManager", e.getLocalizedMessage(),
								e);
					}
				}
			}
		} else {
			if(downloadedFileLoc.exists()) {
				downloadedFileLoc.delete();
				if(!TextUtils.isEmpty(jid)) {
					AvatarCache.getInstance(AppUtils.getAppContext()).evict(
							jid, true);
				}
			} else {
				Logger.debug("ContactsManager", "Image doesnot exist to remove from cache for jid "+ jid);
			}
		}
	}

	private void saveVCardToDb(@NonNull VCardBean vCardBean) {
		if (context == null)
			return;
		Logger.info("ContactsManager", "Updating VCard to DB");
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		db.saveVCard(vCardBean);
	}

	/**
	 * Clears and refills the favourites table, carries user ids over to incoming contacts, then
	 * under syncLock replaces all contacts, clears the cache and rewrites groups and members.
	 * parseContact never sets a user id, so without the carry-over stored user ids would be lost
	 * on every storage sync.
	 */
	public void saveContactStorage(@NonNull ContactBundle contactBundle) {
		long currentTime = System.currentTimeMillis();
		CallLogDatabase callLogDatabase =  ((IrisApp) context.getApplicationContext()).getDatabase();
		List<Contact2> contacts;
		List<Favorite> favorites = contactBundle.getAccounts();
		List<ContactGroup> groups = null;
		callLogDatabase.clearTable(Favorite.class);
		if(favorites != null) {
			callLogDatabase.saveFavorites(favorites);
		}
		groups = contactBundle.getGroups();
		contacts = contactBundle.getContacts();
		List<Contact2> contactsList = callLogDatabase.getContactsForMerge();
		if(contactsList != null && contacts != null) {
			for(Contact2 contact : contacts) {
				// A contact that already has a user id keeps it. Otherwise the first stored
				// contact with the same contact id or IMP id, ignoring case, supplies it: stored
				// "a@x" with user id "u1" gives incoming "A@X" the user id "u1".
				if(contact == null || !TextUtils.isEmpty(contact.getUserId())) continue;
				for(Contact2 oldContact : contactsList) {
					if( (!TextUtils.isEmpty(oldContact.getContactId()) && oldContact.getContactId().equalsIgnoreCase(contact.getContactId())) ||
							(!TextUtils.isEmpty(oldContact.getImpId()) && oldContact.getImpId().equalsIgnoreCase(contact.getImpId()))) {
						contact.setUserId(oldContact.getUserId());
						break;
					}
				}
			}
		}
		synchronized (syncLock) {
			callLogDatabase.replaceContacts(contacts, true);
			// Goes through getInstance, so it clears the cache of the current singleton, which is
			// this manager unless clearInstance ran meanwhile.
			getInstance().clearCache();
			callLogDatabase.clearTable(ContactGroup.class);
			callLogDatabase.clearTable(GroupMember.class);
			if(groups != null) {
				callLogDatabase.saveGroups(groups);
			}
		}
		Logger.debug("ContactsManager", "Updated CS took : "+(System.currentTimeMillis() - currentTime));
	}
	
	/**
	 * Uses the configured default sources, local lookup on and page size 0.
	 */
	public void searchContacts(int searchType, String searchText,
			SearchListener listener) {
		List<AccountType> searchSources = getDefaultSearchSources();
		searchContactsFromSources(searchType, searchText, searchSources, listener, true, 0);
	}

	/**
	 * Types 1 and 2 run as remote searches and type 3 as a non-remote one; any other type does
	 * nothing. pageSize reaches dispatchSearch as its searchType argument through the session and
	 * task, where 0 or less becomes 1 and -1 also requests all results.
	 */
	public void searchContactsFromSources(int searchType, final String searchText, List<AccountType> searchSources,
										   final SearchListener listener, boolean withLocalLookup, int pageSize) {

		if(searchType == 1) {
			if(searchSessionOne == null) {
				searchSessionOne = new ContactSearchSession(context, searchType);
			}
			searchSessionOne.startSearch(true, searchText,
					searchSources, listener, withLocalLookup, pageSize);
		} else if(searchType ==2) {
			if( searchSessionTwo == null ) {
				searchSessionTwo = new ContactSearchSession(context, searchType);
			}
			searchSessionTwo.startSearch(true, searchText,
					searchSources, listener, withLocalLookup, pageSize);
		} else if( searchType == 3) {
			if( searchSessionThree == null ) {
				searchSessionThree = new ContactSearchSession(context, searchType);
			}
			searchSessionThree.startSearch(false, searchText,
					searchSources, listener, withLocalLookup, pageSize);
		}
	}

	/**
	 * Any type other than 1 or 2 gives the third session, which is null until a type-3 search has
	 * run.
	 */
	public ContactSearchSession getSearchSession(int searchType) {
		if(searchType == 1)
			return searchSessionOne;
		else if(searchType == 2)
			return searchSessionTwo;
		else
			return searchSessionThree;
	}

	/**
	 * Only when enterprise search is enabled; otherwise, or for an empty identifier, null.
	 */
	public Contact lookupUmsContact(String identifier) {
		if( TextUtils.isEmpty(identifier)) {
			return null;
		}
		if(AppUtils.isEnterpriseSearchEnabled()) {
			return XsiSessionManager.getInstance().findContactByNumber(identifier);
		}
		return null;
	}

	/**
	 * Runs on a session's executor: an optional local database search reported through
	 * onContactsFound, then either a remote dispatch or, when offline, empty results so the
	 * listener stops waiting.
	 */
	public static class ContactSearchTask implements Runnable {
		private Context context;
		private String searchText;
		private SearchListener listener;
		private boolean withLocalLookup;
		private int searchType;
		private List<AccountType> sources;
		private boolean remoteSearch;

		public ContactSearchTask(boolean isRemote, Context aContext, String searchText,
								 List<AccountType> sources, SearchListener aListener,
								 boolean aWithLocalLookup, int searchType) {
			this.context = aContext;
			this.searchText = searchText;
			this.listener = aListener;
			this.withLocalLookup = aWithLocalLookup;
			this.searchType = searchType;
			this.sources = sources;
			this.remoteSearch = isRemote;
		}

		@Override
		public void run() {
			if (withLocalLookup) {
				CallLogDatabase db = ((IrisApp) context.getApplicationContext())
						.getDatabase();
				if (db != null) {
					List<Contact2> contactList = db
							.findContactsBySearchText(searchText);
					if (contactList != null && contactList.size() > 0) {
						List<Contact2> cachedContacts = new ArrayList<Contact2>();
						Iterator<Contact2> iterator = contactList.iterator();
						while( iterator.hasNext() ) {
							Contact2 contact = iterator.next();
							// A local match with no type-2 value is swapped for its cached copy
							// (keyed by IMP id, else user id) when that copy has one. Swapped
							// entries are moved to the end of the list, so result order changes.
							String phoneNumber = AppUtils.getContactFieldValue(contact, 2, false);
							if(TextUtils.isEmpty(phoneNumber)) {
								String key = TextUtils.isEmpty(contact.getImpId()) ? contact.getUserId(): contact.getImpId();
								Contact2 cachedContact = ContactsManager.getInstance()
										.getCachedContact(key);
								if(cachedContact != null && !TextUtils.isEmpty(AppUtils.getContactFieldValue(cachedContact, 2, false))) {
									Logger.debug("ContactsManager", "Replace cache contact");
									iterator.remove();
									cachedContacts.add(cachedContact);
								}
							}
						}
						if(cachedContacts.size() > 0) {
							contactList.addAll(cachedContacts);
						}
					}
					ArrayList<Contact> searchResults = ContactsManager
							.getInstance().toContactInfoList(contactList);

					// Called on the executor thread, before any remote result arrives.
					listener.onContactsFound(searchResults, searchText);
				}
			}
			if (NetworkState.getInstance().isConnected(context)) {
				ContactsManager.getInstance().dispatchSearch(remoteSearch, searchText,
						sources, listener, searchType, false);
			} else {
				// Reports an empty enterprise update with total 0 followed by completion for all
				// requested sources.
				if( listener != null) {
					listener.onSearchUpdated(new ArrayList<Contact>(), searchText, AccountType.ENTERPRISE, 0);
					listener.onSearchCompleted(new ArrayList<Contact>(), sources, searchText);
				}
			}
		}
	}
	
	/**
	 * Favourite check by contact number in the database; false without context or database.
	 */
	public boolean isFavoriteContact(String contactNumber) {
		if (context == null) {
			return false;
		}
		Logger.info("ContactsManager",
				"Checking the Contact with contactId:" + contactNumber + " is favorite or not");
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		if (db != null) {
			return db.isFavoriteContact(contactNumber);
		}
		return false;
	}

	/**
	 * Same check by private id.
	 */
	public boolean isFavoritePrivateContact(String privateId) {
		if (context == null) {
			return false;
		}
		Logger.info("ContactsManager",
				"Checking the Contact with privateId:" + privateId + " is favorite or not");
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		if (db != null) {
			return db.isFavoritePrivateContact(privateId);
		}
		return false;
	}

	/**
	 * Same check by contact id.
	 */
	public boolean isFavoriteContactId(String contactId) {
		if (context == null) {
			return false;
		}
		Logger.info("ContactsManager",
				"Checking the Contact with contactId:" + contactId + " is favorite or not");
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		if (db != null) {
			return db.isFavoriteContactId(contactId);
		}
		return false;
	}
	
	/**
	 * Reads all groups on a new thread and hands them to the listener on that thread.
	 */
	public void loadGroups(final GroupDataListener listener) {
		Thread thread = new Thread("Groups") {
			@Override
			public void run() {
				super.run();
				CallLogDatabase db = ((IrisApp) context.getApplicationContext())
						.getDatabase();
				if (db != null) {
					List<ContactGroup> contacts = db.getAllGroups();
					if(listener != null) {
						listener.onDataLoaded(contacts);
					}
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Reads the groups matching one id on a new thread and hands them to the listener on that
	 * thread.
	 */
	public void loadGroupContacts(final String groupId, final GroupDataListener listener) {
		Thread thread = new Thread("Group") {
			@Override
			public void run() {
				super.run();
				CallLogDatabase db = ((IrisApp) context.getApplicationContext())
						.getDatabase();
				if (db != null) {
					List<ContactGroup> contacts = db.getGroupById(groupId);
					if(listener != null) {
						listener.onDataLoaded(contacts);
					}
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Splits a search between SearchApi and the XSI directory. When enterprise is enabled and
	 * requested, ENTERPRISE goes to SearchApi and is removed from the rest; otherwise it stays in
	 * the XSI list. For example sources [ENTERPRISE, PERSONAL] with searchType -1 send SearchApi
	 * page 1 with requestAll set, and XSI gets [PERSONAL].
	 */
	public void dispatchSearch(final boolean isRemote, final String searchText,
			final List<AccountType> providedSources, final DirectoryListener listener, int searchType, final boolean isSuggestionSearch) {
		String sortBy = AppUtils.sortFirstNameFirst ? "firstName" : "lastName";
		List<AccountType> seedSources = providedSources;
		if (seedSources == null) {
			seedSources = getDefaultSearchSources();
		}
		// Copies the sources so that removing ENTERPRISE leaves the caller's list untouched.
		List<AccountType> searchSources = new ArrayList<>(seedSources);
		if (AppUtils.isEnterpriseEnabled()
				&& seedSources.contains(AccountType.ENTERPRISE)) {
			searchSources.remove(AccountType.ENTERPRISE);
			// -1 asks for all results; both -1 and 0 are then sent as 1. This adjustment happens
			// only on the enterprise path, so XSI gets the raw value otherwise.
			boolean requestAll = searchType == -1;
			if (searchType <= 0) {
				searchType = 1;
			}
			SearchApi.getInstance().searchContacts(isRemote, searchType, searchText,
					sortBy, listener, requestAll, isSuggestionSearch);
		}
		if (searchSources.size() > 0) {
			// Without login info the XSI sources are silently skipped, and no update comes back
			// for them.
			if (XsiSessionManager.getInstance().getLoginInfo() != null) {
				XsiSessionManager
						.getInstance()
						.getXsiRequestManager(
								XsiSessionManager.getInstance()
										.getLoginInfo())
						.searchDirectory(searchText, sortBy, listener, 0l,
								searchSources, false, searchType, isSuggestionSearch);
			}
		} 
	}

	/**
	 * Clears SearchApi's contacts when enterprise is enabled.
	 */
	public void syncEnterpriseContacts() {
		if (AppUtils.isEnterpriseEnabled()) {
			SearchApi.getInstance().clearContacts();
		}
	}

	/**
	 * Finds the stored contact with the entry's IMP id, else its user id, and merges the entry
	 * into it, or into a new unsaved Contact2 when none exists. Null for a null entry or no
	 * context.
	 */
	public Contact2 resolveContact(Contact contactInfo) {
		if (contactInfo != null && context != null) {
			Contact2 contact = null;
			CallLogDatabase db = ((IrisApp) context.getApplicationContext())
					.getDatabase();
			if (db != null) {
				if (!TextUtils.isEmpty(contactInfo.getImpId())) {
					contact = db.findContactById(contactInfo.getImpId());
				}
				if (contact == null && !TextUtils.isEmpty(contactInfo.getUserId())) {
					contact = db.findContactById(contactInfo.getUserId());
				}
			}
			return mergeContactInfo(contact, contactInfo);
		}
		return null;
	}

	/**
	 * Appends numbers built from the entry in a set order, using the type codes parseContact uses.
	 * Conference, extension, mobile and pager entries are added even when empty;
	 * buildContactStorageXml skips empty ones. It also changes contactInfo's home and work
	 * numbers, and every entry's extension is the contact id, so that id must be set first.
	 */
	public ArrayList<ContactPhoneNumber> buildCommunications(ArrayList<ContactPhoneNumber> phoneNumbers, Contact2 contact, Contact contactInfo) {

		String subType = null;
		ContactPhoneNumber number;
		number = new ContactPhoneNumber();
		// For a RemoteContactInfo the work entry carries the remote name, else the address key,
		// else the work number, and an alternate number becomes the home number.
		if( contactInfo instanceof RemoteContactInfo) {
			RemoteContactInfo details = (RemoteContactInfo)contactInfo;
			String remoteName = details.getRemoteName();
			subType = remoteName;
			if( TextUtils.isEmpty(subType )) {
				ContactKey key  = contactInfo.getAddress();
				if(key != null && !TextUtils.isEmpty(key.getKey()) ) {
					subType = key.getKey();
				}
			}
			if( !TextUtils.isEmpty(details.getAlternateNumber()) ) {
				contactInfo.setHomeNumber(details.getAlternateNumber());
			}
		} else {
			// A non-enterprise entry with a work number but no home number has the work number
			// moved to home, leaving the work entry to fall back to a null work number.
			if (contactInfo.getDevice() != null && !AccountType.ENTERPRISE.equals(contactInfo.getDevice())
					&& TextUtils.isEmpty(contactInfo.getHomeNumber())
					&& !TextUtils.isEmpty(contactInfo.getWorkNumber())) {
				contactInfo.setHomeNumber(contactInfo.getWorkNumber());
				contactInfo.setWorkNumber(null);
			}
		}
		String subtype = TextUtils.isEmpty(subType) ? contactInfo.getWorkNumber() : subType;
		number.setNumber(subtype);
		number.setPrimary(true);
		number.setType(2);
		number.setExtension(contact.getContactId());
		phoneNumbers.add(number);

		number = new ContactPhoneNumber();
		number.setNumber(contactInfo.getConferenceNumber());
		number.setSortOrder(1);
		number.setNormalizedNumber(contactInfo.getConferencePin());
		number.setType(3);
		number.setExtension(contact.getContactId());
		phoneNumbers.add(number);

		number = new ContactPhoneNumber();
		number.setNumber(contactInfo.getExtension());
		number.setSortOrder(1);
		number.setType(4);
		number.setExtension(contact.getContactId());
		phoneNumbers.add(number);

		number = new ContactPhoneNumber();
		number.setNumber(contactInfo.getMobileNumber());
		number.setSortOrder(1);
		number.setType(8);
		number.setExtension(contact.getContactId());
		phoneNumbers.add(number);

		number = new ContactPhoneNumber();
		number.setNumber(contactInfo.getPager());
		number.setSortOrder(1);
		number.setType(9);
		number.setExtension(contact.getContactId());
		phoneNumbers.add(number);

		// an extension of the form "prefix-number" is stored as two entries
		String mobile = contactInfo.getExtension();
		String intlPrefix = null;
		if (!TextUtils.isEmpty(mobile)) {
			// "44-1234" gives prefix "44" (type 12) and number "1234" (type 13); "a-b-c" keeps
			// only "a" and "b". A value without a dash adds neither entry.
			String[] numberParts = mobile.split("-");
			if (numberParts != null && numberParts.length > 1) {
				intlPrefix = numberParts[0];
				mobile = numberParts[1];
			}
		}
		if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(intlPrefix)) {
			number = new ContactPhoneNumber();
			number.setNumber(intlPrefix);
			number.setSortOrder(1);
			number.setType(12);
			number.setExtension(contact.getContactId());
			phoneNumbers.add(number);

			number = new ContactPhoneNumber();
			number.setNumber(mobile);
			number.setSortOrder(1);
			number.setType(13);
			number.setExtension(contact.getContactId());
			phoneNumbers.add(number);
		}

		if (!TextUtils.isEmpty(contactInfo.getGroupId())) {
			number = new ContactPhoneNumber();
			number.setNumber(contactInfo.getGroupId());
			number.setSortOrder(1);
			number.setType(14);
			number.setExtension(contact.getContactId());
			phoneNumbers.add(number);
		}
		if (!TextUtils.isEmpty(contactInfo.getHomeNumber())) {
			number = new ContactPhoneNumber();
			number.setNumber(contactInfo.getHomeNumber());
			number.setSortOrder(1);
			number.setType(0);
			number.setExtension(contact.getContactId());
			phoneNumbers.add(number);
		}
		// The user id becomes a bw_userid entry (type 5) only when there is no IMP id.
		if (TextUtils.isEmpty(contactInfo.getImpId())) {
			number = new ContactPhoneNumber();
			number.setNumber(contactInfo.getUserId());
			number.setSortOrder(1);
			number.setType(5);
			number.setExtension(contact.getContactId());
			phoneNumbers.add(number);
		}
		return phoneNumbers;
	}

	
	/**
	 * Copies a directory entry into a stored contact or a new one. Names, email, IMP id, phone and
	 * user id are overwritten even with empty values, address fields keep their old value when the
	 * new one is empty, profile fields are overwritten, and the number list is rebuilt from
	 * scratch. The stored private id is kept; a new contact gets none.
	 */
	public Contact2 mergeContactInfo(Contact2 entry,  Contact contactInfo) {
		String contactId = null;
		ContactAddress address = null;
		ContactProfile profile = null;
		if(entry == null) {
			entry = new Contact2();
			entry.setDisplayName(contactInfo.getDisplayName());
		} else {
			contactId = entry.getSipUri();
			// A non-empty type-0 value from the stored contact is copied into the entry as its
			// home number, so the rebuilt list keeps it.
			String contactField = AppUtils.getContactFieldValue(entry, 0, false);
			if(!TextUtils.isEmpty(contactField)) {
				contactInfo.setHomeNumber(contactField);
			}
			entry.setDisplayName(entry.getDisplayName());
			// greenDAO throws DaoException when a detached entity loads a relation; the relation
			// is then treated as missing and a new one is created below.
			try {
				address = entry.getAddress();
			} catch (DaoException e) {
				Logger.error("ContactsManager", "Entity is detached from DAO context", e);
			}
			try {
				profile = entry.getProfile();
			} catch (DaoException e) {
				Logger.error("ContactsManager", "Entity is detached from DAO context", e);
			}
		}


		entry.setFirstName(contactInfo.getFirstName());
		entry.setLastName(contactInfo.getLastName());
		entry.setEmail(contactInfo.getEmail());
		entry.setImpId(contactInfo.getImpId());
		entry.setPhone(contactInfo.getWorkNumber());
		// The IMP id was just copied from the entry, so this picks the IMP id when present, else
		// the user id.
		if(TextUtils.isEmpty(entry.getContactId())) {
			String contactId2 = !TextUtils.isEmpty(entry.getImpId()) ? contactInfo.getImpId() : contactInfo.getUserId() ;
			entry.setContactId(contactId2);
		}
		// Still empty means neither id exists: the stored private id is used, else a generated id.
		if(TextUtils.isEmpty(entry.getContactId())) {
			String contactId2 = !TextUtils.isEmpty(contactId) ? contactId :String.valueOf(AppUtils.generateId());
			entry.setContactId(contactId2);
		}
		entry.setUserId(contactInfo.getUserId());
		// New contacts get an empty private id. updateContactGroups, updateFavoriteContact and
		// replaceGroupMembers take an empty private id as the sign that the contact is not in the
		// storage yet.
		entry.setSipUri(contactId);
		if( address == null) {
			address = new ContactAddress();
			address.setLabel(entry.getContactId());
			entry.setAddress(address);
		}
		address.setCity(TextUtils.isEmpty(contactInfo.getCity()) ? address.getCity() : contactInfo.getCity());
		address.setStreet(TextUtils.isEmpty(contactInfo.getStreet()) ? address.getStreet() : contactInfo.getStreet());
		address.setAddressLine2(TextUtils.isEmpty(contactInfo.getAddressLine2()) ? address.getAddressLine2() : contactInfo.getAddressLine2());
		address.setCountry(TextUtils.isEmpty(contactInfo.getCountry()) ? address.getCountry() : contactInfo.getCountry());
		address.setPostalCode(TextUtils.isEmpty(contactInfo.getPostalCode()) ? address.getPostalCode() : contactInfo.getPostalCode());
		// Region comes from the entry's location, which the profile's avatarUrl also receives
		// below.
		address.setRegion(TextUtils.isEmpty(contactInfo.getLocation()) ? address.getRegion() : contactInfo.getLocation());
		address.setType(1);
		address.setState(TextUtils.isEmpty(contactInfo.getState()) ? address.getState() : contactInfo.getState());

		if( profile == null ) {
			profile = new ContactProfile();
			profile.setStatusMessage(entry.getContactId());
			entry.setProfile(profile);
		}
		profile.setUsername(contactInfo.getHiraganaFirstName());
		profile.setDomain(contactInfo.getHiraganaLastName());
		profile.setTitle(contactInfo.getTitle());
		profile.setSipUri(contactInfo.getDepartment());
		profile.setAvatarUrl(contactInfo.getLocation());
		entry.setPhoneNumbers(buildCommunications(new ArrayList<ContactPhoneNumber>(),entry, contactInfo));
		return entry;
	}

	/**
	 * Reverse of mergeContactInfo: the user id falls back to the contact id and then the private
	 * id. Each relation is read inside its own try because detached entities throw; a failure only
	 * logs and leaves those fields empty. For numbers, a later entry of the same type overwrites
	 * an earlier one, and a type-2 entry replaces the work number taken from the phone field.
	 */
	public Contact toContactInfo(Contact2 contact) {
		if( contact == null ) {
			return null;
		}
		Contact contactInfo = new Contact();
		contactInfo.setFirstName(contact.getFirstName());
		contactInfo.setLastName(contact.getLastName());
		if( !TextUtils.isEmpty(contact.getDisplayName()) ) {
			contactInfo.setDisplayName(contact.getDisplayName());
		}
		try {
			contactInfo.setImpId(contact.getImpId());
		} catch( Exception e ) {
			Logger.warn("ContactsManager",e.getMessage());
		}
		contactInfo.setEmail(contact.getEmail());
		contactInfo.setWorkNumber(contact.getPhone());
		String userId = !TextUtils.isEmpty(contact.getUserId()) ? contact.getUserId() : (TextUtils.isEmpty(contact.getContactId()) ? contact.getSipUri(): contact.getContactId());
		contactInfo.setUserId(userId);
		try {
			ContactAddress address = contact.getAddress();
			if( address != null ) {
				contactInfo.setStreet(address.getStreet());
				contactInfo.setAddressLine2(address.getAddressLine2());
				contactInfo.setCity(address.getCity());
				contactInfo.setCountry(address.getCountry());
				contactInfo.setPostalCode(address.getPostalCode());
				contactInfo.setLocation(address.getRegion());
				contactInfo.setState(address.getState());
			}
		} catch( Exception e ) {
			Logger.warn("ContactsManager",e.getMessage());
		}

		try {
			ContactProfile profile = contact.getProfile();
			if( profile != null ) {
				contactInfo.setHiraganaFirstName(profile.getUsername());
				contactInfo.setHiraganaLastName(profile.getDomain());
				contactInfo.setDepartment(profile.getSipUri());
				contactInfo.setTitle(profile.getTitle());
				contactInfo.setLocation(profile.getAvatarUrl());
			}
		} catch( Exception e ) {
			Logger.warn("ContactsManager",e.getMessage());
		}

		try {
			List<ContactPhoneNumber> phoneNumbers = contact.getPhoneNumbers();
			// A null number list lands in the catch below and only logs.
			for( ContactPhoneNumber phoneNumber : phoneNumbers ) {
				if( phoneNumber.getType() == 8) {
					contactInfo.setMobileNumber(phoneNumber.getNumber());
				} else if( phoneNumber.getType() == 3) {
					contactInfo.setConferenceNumber(phoneNumber.getNumber());
					contactInfo.setConferencePin(phoneNumber.getNormalizedNumber());
				} else if( phoneNumber.getType() == 4) {
					contactInfo.setExtension(phoneNumber.getNumber());
				} else if( phoneNumber.getType() == 2) {
					contactInfo.setWorkNumber(phoneNumber.getNumber());
				} else if( phoneNumber.getType() == 9) {
					contactInfo.setPager(phoneNumber.getNumber());
				} else if( phoneNumber.getType() == 0) {
					contactInfo.setHomeNumber(phoneNumber.getNumber());
				} else if( phoneNumber.getType() == 12) {
					contactInfo.setIntlPrefix(phoneNumber.getNumber());
				} else if( phoneNumber.getType() == 13) {
					contactInfo.setIntlNumber(phoneNumber.getNumber());
				} else if( phoneNumber.getType() == 14) {
					contactInfo.setGroupId(phoneNumber.getNumber());
				}
			}
		} catch( Exception e ) {
			Logger.warn("ContactsManager",e.getMessage());
		}

		// Webex ids come from the stored details for this user id and IMP id, not from the number
		// list.
		ContactDetails details = AppUtils.findContactDetails(contact.getUserId(), contact.getImpId());
		if( details != null ) {
			contactInfo.setWebexGuid(details.getWebexGuid());
			contactInfo.setWebexEmail(details.getWebexEmail());
		}
		return contactInfo;
	}

	/**
	 * Every converted entry is given presence state 2; a null list gives null.
	 */
	public ArrayList<Contact> toContactInfoList(List<Contact2> contactList) {
		if( contactList == null )
			return null;
		ArrayList<Contact> contactInfos = new ArrayList<Contact>();
		for( Contact2 contact : contactList ) {
			Contact info =toContactInfo(contact);
			info.setPresenceState(2);
			contactInfos.add(info);
		}
		return contactInfos;
	}

	/**
	 * Reads favourites on a new thread and passes them to the listener on that thread.
	 */
	public void loadFavoriteContacts(final GroupDataListener listener) {
		Logger.info("ContactsManager", "Getting list of favorites contacts");
		Thread thread = new Thread("searchDirectory") {
			@Override
			public void run() {
				CallLogDatabase db = ((IrisApp) context.getApplicationContext())
						.getDatabase();
				if (db != null) {
					List<Contact2> contacts = db.getFavoriteContacts();
					listener.onDataLoaded(contacts);
				}
			}
		};
		thread.start();
	}

	/**
	 * Register and unregister both use the class's simple name as the key, so unregistering uses
	 * the observer argument only for the null check.
	 */
	public void registerContentObserver(ContentObserver mContactObserver) {
		if (mContactObserver == null || context == null )
			return;
		Logger.info("ContactsManager", "Registering the ContentObserver"
				+ mContactObserver);
		CallLogDatabase db = ((IrisApp)context.getApplicationContext()).getDatabase();
		if( db != null ) {
			db.registerContentObserver(ContactsManager.class
					.getSimpleName(), mContactObserver);
		}
	}

	public void unregisterContentObserver(ContentObserver mContactObserver) {
		if (mContactObserver == null || context == null )
			return;
		Logger.info("ContactsManager", "UnRegistering the ContentObserver"
				+ mContactObserver);
		try {
			CallLogDatabase db = ((IrisApp) context.getApplicationContext())
					.getDatabase();
			if (db != null) {
				db.unregisterContentObserver(ContactsManager.class.getSimpleName());
			}
		} catch (Exception e) {
			Logger.error("ContactsManager", e.getMessage(), e);
		}
	}
	
	/**
	 * The next getInstance builds a fresh manager; this one's cache and sessions are dropped with
	 * it.
	 */
	public static void clearInstance() {
		Logger.info("ContactsManager", "Clear Instance");
		instance = null;
	}
	
	/**
	 * On a new thread: refresh the storage, begin a transaction, resolve the contact, add it to
	 * the storage if it has no private id, update its group links and push all groups. The
	 * transaction begun here is ended only inside replaceContactStorage, reached through
	 * pushGroupsToStorage.
	 */
	public void updateContactGroups(final Contact contact, final List<ContactGroup> groupList,
			final HttpErrorListener errorListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("ContactsManager", "SyncIssue::refreshContactStorage Before Calling for updateGroupsForContact");
				HttpManager.getInstance().refreshContactStorage();
				Logger.debug("ContactsManager", "SyncIssue::refreshContactStorage After Calling for updateGroupsForContact");
				
				if (context == null)
					return;
				CallLogDatabase db = ((IrisApp) context.getApplicationContext())
						.getDatabase().getWritable();
				String contactsXml = null;
				String contactsKey = null;
				Contact2 resolvedContact = null;
				db.getTransaction().begin();
				// The IMP id is the lookup key, else the user id; with neither, the directory
				// entry is merged into a new contact.
				if(!TextUtils.isEmpty(contact.getImpId())) {
					contactsKey = contact.getImpId();
				} else {
					contactsKey = contact.getUserId();
				}
				if( !TextUtils.isEmpty(contactsKey) ) {
					resolvedContact = db.findContactById(contactsKey);
				}
				if( resolvedContact == null ) {
					resolvedContact = resolveContact(contact);
				}
				
				// For remote entries the IMP id, user id and bw_userid number are cleared, so the
				// stored contact is tied to the number only.
				if(contact instanceof RemoteContactInfo) {
					stripBwUserId(resolvedContact);
				}
				// An empty private id means the contact is not in the storage: it gets a generated
				// private id (and contact id if missing), is saved, and becomes a one-contact XML
				// fragment that replaceContactStorage appends to the contacts element.
				if(TextUtils.isEmpty(resolvedContact.getSipUri())) {
					Logger.debug("ContactsManager", "SyncIssue::updateGroupsForContact Contact is null" );
					resolvedContact.setSipUri(String.valueOf(AppUtils.generateId()));
					if( TextUtils.isEmpty(resolvedContact.getContactId()) ) {
						resolvedContact.setContactId(resolvedContact.getSipUri());
					}
					Logger.debug("ContactsManager", "SyncIssue::insert or update contact using privateId" );
					db.saveContact(resolvedContact);
					List<Contact2> contactList = new ArrayList<Contact2>();
					contactList.add(resolvedContact);
					contactsXml = buildContactStorageXml(contactList);
					HttpManager.getInstance().subscribePresence(resolvedContact.getImpId());
				}
				Logger.debug("ContactsManager", "SyncIssue::updateGroupsForContact Contact "+ resolvedContact.getContactId());
				db.updateContactGroups(resolvedContact, groupList);
				
				List<ContactGroup> allGroups = db.getAllGroups();
				Logger.debug("ContactsManager", "SyncIssue::updateGroup");
				pushGroupsToStorage(contactsXml, allGroups, errorListener, db);
			}
		}).start();
	}

	/**
	 * Two steps on RxJava: first fetch and save the storage changed since the last sync time, then
	 * on an IO thread add or remove the favourite locally and rewrite the favourites section of
	 * the storage. Any error reaches errorListener as 300 on the main thread; success is reported
	 * by replaceContactStorage.
	 */
	public void updateFavoriteContact(final Contact contact, final boolean isSelected,
									  final HttpErrorListener errorListener) {
		Observable.create(emitter -> {
			Logger.debug("ContactsManager", "SyncIssue::refreshContactStorage Before Calling for updateFavorite");
			HttpManager.getInstance().fetchContactStorageDirect(PreferenceUtil.getLastContactSyncTime(),
					new Callback<ContactStorageResponse>() {
						@Override
						public void onResponse(Call<ContactStorageResponse> call, Response<ContactStorageResponse> response) {
							ContactsManager manager = getInstance();
							try {
								ContactStorageResponse contactStorageResponse = response.body();
								// A null response body makes requireNonNull throw, which goes to
								// onError like a parse failure.
								ContactBundle contactBundle = manager.parseContactStorage(
										Objects.requireNonNull(contactStorageResponse).getContactStorage());
								if (contactBundle != null) {
									manager.saveContactStorage(contactBundle);
									// A zero timestamp leaves the last sync time unchanged.
									if (contactStorageResponse.getTimestamp() != 0) {
										PreferenceUtil.setUserLong("KEY_LAST_CONTACT_SYNC",
												contactStorageResponse.getTimestamp());
									}
								}
								emitter.onNext(true);
								emitter.onComplete();
							} catch (Exception e) {
								Logger.error("ContactsManager", e.getMessage(), e);
								emitter.onError(e);
							}
						}

						@Override
						public void onFailure(Call<ContactStorageResponse> call, Throwable e) {
							emitter.onError(e);
						}
					});
		}).observeOn(Schedulers.io())
				.flatMap(aBoolean -> Observable.create(emitter -> {
					Logger.debug("ContactsManager", "SyncIssue::refreshContactStorage After Calling for updateFavorite");

					if (context == null) {
						emitter.onError(new Throwable("Context is null"));
						return;
					}

					CallLogDatabase db = ((IrisApp) context.getApplicationContext())
							.getDatabase().getWritable();
					String contactsKey = null;
					if (!TextUtils.isEmpty(contact.getImpId())) {
						contactsKey = contact.getImpId();
					} else {
						contactsKey = contact.getUserId();
					}
					// This transaction is ended inside replaceContactStorage.
					db.getTransaction().begin();

					Contact2 resolvedContact = null;
					if (!TextUtils.isEmpty(contactsKey)) {
						resolvedContact = db.findContactById(contactsKey);
					}
					if (resolvedContact == null) {
						resolvedContact = resolveContact(contact);
					}

					if (contact instanceof RemoteContactInfo) {
						stripBwUserId(resolvedContact);
					}

					List<Contact2> contactList = null;
					String contactsXml = null;
					// Adding: the current favourites are read before the new one is stored, then
					// the contact is appended, so it comes last in the written order.
					if (isSelected) {
						contactList = db.getFavoriteContacts();
						// A contact without a private id is saved with generated ids and sent as a
						// new contact fragment, so the favourite entry below has an id to refer
						// to.
						if (TextUtils.isEmpty(resolvedContact.getSipUri())) {
							Logger.debug("ContactsManager", "SyncIssue::inserting the contact if it doesn't exist" + resolvedContact.getContactId());
							resolvedContact.setSipUri(String.valueOf(AppUtils.generateId()));
							if (TextUtils.isEmpty(resolvedContact.getContactId())) {
								resolvedContact.setContactId(String.valueOf(AppUtils.generateId()));
							}
							db.saveContact(resolvedContact);
							List<Contact2> contactList1 = new ArrayList<Contact2>();
							contactList1.add(resolvedContact);
							contactsXml = buildContactStorageXml(contactList1);
						}
						Logger.debug("ContactsManager", "SyncIssue::adding to favorite " + resolvedContact.getContactId());
						db.addFavorite(resolvedContact.getContactId());
						HttpManager.getInstance().subscribePresence(resolvedContact.getContactId());
						if (contactList == null) {
							contactList = new ArrayList<>();
						}
						contactList.add(resolvedContact);
					} else {
						// Removing goes by private id when there is one, else by contact id; the
						// list is read again after the removal.
						if (!TextUtils.isEmpty(resolvedContact.getSipUri())) {
							Logger.debug("ContactsManager", "SyncIssue::removing to favorite ContactId" + resolvedContact.getSipUri());
							db.removeFavoriteByPrivateId(resolvedContact.getSipUri());
						} else if (!TextUtils.isEmpty(resolvedContact.getContactId())) {
							Logger.debug("ContactsManager", "SyncIssue::removing to favorite IMPID" + resolvedContact.getContactId());
							db.removeFavoriteByImpId(resolvedContact.getContactId());
						}
						contactList = db.getFavoriteContacts();
					}

					StringBuilder sb = new StringBuilder();
					int index = 0;
					sb.append("<favourites>");
					if (contactList.size() > 0) {
						for (Contact2 saveContact : contactList) {
							// Positions start at 0 and the id is the private id. Two favourites
							// with private ids 11 and 22 give <favourites><favourite q="0"
							// id="11"/><favourite q="1" id="22"/></favourites>.
							sb.append("<favourite q=\"").append(index++).append("\" id=\"").append(saveContact.getSipUri()).append("\"/>");
						}
					}
					sb.append("</favourites>");
					Logger.debug("ContactsManager", "SyncIssue::updateContactStorage" + "");
					// Emits success once this call returns, and replaceContactStorage waits for
					// the upload inside it.
					replaceContactStorage(contactsXml, "favourites", sb.toString(), errorListener, db);
					emitter.onNext(true);
					emitter.onComplete();
				}))
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> Logger.debug("ContactsManager", "SyncIssue::updating " + aBoolean), throwable -> {
					Logger.error("ContactsManager", throwable.getMessage(), throwable);
					errorListener.onRequestCompleted(300);
				});
	}
	
	/**
	 * On a new thread: refresh the storage, remove the group with this id from the database inside
	 * a transaction, then push the remaining groups. indexOf and remove rely on a ContactGroup
	 * holding only the id being equal to the stored one.
	 */
	public void deleteGroup(final String groupId, final HttpErrorListener errorListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("ContactsManager", "SyncIssue::refreshContactStorage Before Calling for deleteGroup");
				HttpManager.getInstance().refreshContactStorage();
				Logger.debug("ContactsManager", "SyncIssue::refreshContactStorage After Calling for deleteGroup");
				
				if (context == null)
					return;
				CallLogDatabase db = ((IrisApp) context.getApplicationContext())
						.getDatabase().getWritable();
				if (db == null)
					return;
				List<ContactGroup> groupList = db.getAllGroups();
				ContactGroup group = new ContactGroup();
				group.setId(groupId);
				int indexOfGroup = groupList.indexOf(group);
				String groupName = null;
				if( indexOfGroup != -1) {
					groupName = groupList.get(indexOfGroup).getName();
				}
				db.getTransaction().begin();
				Logger.debug("ContactsManager", "SyncIssue::delete a group from database");
				db.deleteGroup(group);
				groupList.remove(group);
				Logger.debug("ContactsManager", "SyncIssue::update group in the delete Group method");
				pushGroupsToStorage(null, groupList, errorListener, db);
			}
		}).start();
	}
	
	/**
	 * Runs createGroupAndSync on a new thread.
	 */
	public void addGroup(final String groupName, final HttpErrorListener errorListener) {
		Logger.debug("ContactsManager", "Adding Group : " + groupName);
		new Thread(() -> createGroupAndSync(groupName, errorListener))
				.start();
	}

	/**
	 * Refreshes the storage before reading the groups so the new sort order counts the latest
	 * list. The new group takes the next position: with three groups at q 0 to 2, it gets q 3 and
	 * a generated id.
	 */
	private void createGroupAndSync(final String groupName,
									final HttpErrorListener errorListener) {
		if (context == null)
			return;
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase().getWritable();
		if (db == null)
			return;
		Logger.debug("ContactsManager", "SyncIssue::refreshContactStorage Before Calling for add Group");
		HttpManager.getInstance().refreshContactStorage();
		Logger.debug("ContactsManager", "SyncIssue::refreshContactStorage After Calling for add Group");
		List<ContactGroup> groupList = db.getAllGroups();
		ContactGroup newGroup = new ContactGroup();
		newGroup.setName(groupName);
		newGroup.setSortOrder(groupList.size());
		newGroup.setId(String.valueOf(AppUtils.generateId()));

		db.getTransaction().begin();
		Logger.debug("ContactsManager", "SyncIssue::Adding new group");
		db.saveGroup(newGroup);
		groupList.add(newGroup);
		Logger.debug("ContactsManager", "SyncIssue::Updating the group");
		pushGroupsToStorage(null, groupList, errorListener, db);
	}
	
	/**
	 * On a new thread: refresh, rename the group with this id, save it and push all groups. An id
	 * not in the list gives index -1, and get then throws before the transaction begins.
	 */
	public void renameGroup(final String updatedName, final String groupId, final HttpErrorListener errorListener) {
		Logger.debug("ContactsManager", "Updating GroupName : " + updatedName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (context == null)
					return;
				CallLogDatabase db = ((IrisApp) context.getApplicationContext())
						.getDatabase().getWritable();
				if (db == null)
					return;
				Logger.debug("ContactsManager", "SyncIssue::refreshContactStorage Before Calling for add Group");
				HttpManager.getInstance().refreshContactStorage();
				Logger.debug("ContactsManager", "SyncIssue::refreshContactStorage After Calling for add Group");
				List<ContactGroup> groupList = db.getAllGroups();
				int indexOfGroup = groupList.indexOf(new ContactGroup(groupId));
				ContactGroup updatedGroup = groupList.get(indexOfGroup);
				updatedGroup.setName(updatedName);

				db.getTransaction().begin();
				Logger.debug("ContactsManager", "SyncIssue::Updating group");
				db.saveGroup(updatedGroup);
				groupList.set(indexOfGroup, updatedGroup);
				Logger.debug("ContactsManager", "SyncIssue::Updating the group");
				pushGroupsToStorage(null, groupList, errorListener, db);
			}

		}).start();
	}

	/**
	 * Serializes all groups with their member private ids and hands the section to
	 * replaceContactStorage, which also ends the caller's transaction. Only the name is escaped. A
	 * group "Sales" with id 7, position 0 and member 11 gives <groups><group q="0"
	 * display_name="Sales" id="7"><member id="11"/></group></groups>.
	 */
	private void pushGroupsToStorage(String contactsXml, List<ContactGroup> groupList, HttpErrorListener errorListener, CallLogDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("<groups>");
		for (ContactGroup saveGroup : groupList) {
			sb.append("<group q=\"").append(saveGroup.getSortOrder()).append("\" display_name=\"")
					.append(AppUtils.escapeXml(saveGroup.getName())).append("\" id=\"").append(saveGroup.getId())
					.append("\">");
			List<GroupMember> members = saveGroup.getMembers();
			if (members != null) {
				for (GroupMember groupMember : members) {
					sb.append("<member id=\"").append(groupMember.getContactId()).append("\"/>");
				}
			}
			sb.append("</group>");
		}
		sb.append("</groups>");
		Logger.debug("ContactsManager", "SetContact Storage. Update Group::"+"");
		replaceContactStorage(contactsXml, "groups", sb.toString(), errorListener,db);
	}

	/**
	 * Builds a vcard-temp document from the bean and the stored avatar file and returns it
	 * Base64-encoded. Any exception, no context or no bean gives null.
	 */
	public String encodeVCard(VCardBean vCardBean) {
		if (context == null || vCardBean == null)
			return null;
		try {
			byte[] buffer = null;
			String data64 = null;
			String mimeType = null;

			if (vCardBean != null) {
				File downloadedFileLoc = getAvatarFile(vCardBean
						.getJid());
				if (downloadedFileLoc != null && downloadedFileLoc.exists()) {
					buffer = AppUtils.readAllBytes(new FileInputStream(
							downloadedFileLoc));
					data64 = new String(Base64.encode(buffer, Base64.NO_WRAP));
					// The MIME type is guessed from the file name, then taken from the bean, then
					// set to "image/png", each step used only when the previous one is not valid.
					mimeType = URLConnection
							.guessContentTypeFromName(downloadedFileLoc
									.getAbsolutePath());
				}
			}

			StringWriter writer = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "vCard");
			serializer.attribute("", "xmlns", "vcard-temp");
			if (data64 != null) {
				serializer.startTag("", "PHOTO");
				if (!AppUtils.isValidMimeType(mimeType)) {
					mimeType = vCardBean.getMimeType();
				}
				if (!AppUtils.isValidMimeType(mimeType)) {
					mimeType = "image/png";
				}
				serializer.startTag("", "TYPE");
				serializer.text(mimeType);
				serializer.endTag("", "TYPE");
				serializer.startTag("", "BINVAL");
				serializer.text(data64);
				serializer.endTag("", "BINVAL");
				serializer.endTag("", "PHOTO");
			}
			serializer.startTag("", "CATEGORIES");
			if (vCardBean.getSipURI() != null) {
				serializer.startTag("", "SIPURI");
				serializer.text(vCardBean.getSipURI());
				serializer.endTag("", "SIPURI");
			}
			if(!TextUtils.isEmpty(vCardBean.getPlatformSelection())) {
				serializer.startTag("", "MEETINGS");
				serializer.startTag("", "PLATFORMSELECTION");
				serializer.text(vCardBean.getPlatformSelection());
				serializer.endTag("", "PLATFORMSELECTION");
				if(!TextUtils.isEmpty(vCardBean.getWebexMeetingsUrl())) {
					serializer.startTag("", "WEBEXMEETINGSURL");
					serializer.text(vCardBean.getWebexMeetingsUrl());
					serializer.endTag("", "WEBEXMEETINGSURL");
				}
				serializer.endTag("", "MEETINGS");
			}
			// CONF is opened by whichever of CALL and CHAT comes first and closed once after both;
			// each value is Base64-encoded inside it.
			boolean isConf = false;
			if (vCardBean.getConfCall() != null) {
				serializer.startTag("", "CONF");
				isConf = true;
				serializer.startTag("", "CALL");
				serializer.text(new String(Base64.encode(vCardBean
						.getConfCall().getBytes(), Base64.NO_WRAP)));
				serializer.endTag("", "CALL");
			}
			if (vCardBean.getChat() != null) {
				if (!isConf) {
					serializer.startTag("", "CONF");
					isConf = true;
				}
				serializer.startTag("", "CHAT");
				serializer.text(new String(Base64.encode(vCardBean.getChat()
						.getBytes(), Base64.NO_WRAP)));
				serializer.endTag("", "CHAT");
			}
			if (isConf) {
				serializer.endTag("", "CONF");
			}

			serializer.endTag("", "CATEGORIES");
			// Without a stored PRODID the current date and device info are used.
			String prodId = vCardBean.getProdId();
			if(prodId == null) {
				StringBuilder sb = new StringBuilder();
				sb.append(new Date().toString()).append(" ").
						append(AppUtils.getDeviceInfo());
				prodId = sb.toString();
			}
			serializer.startTag("", "PRODID");
			serializer.text(prodId);
			serializer.endTag("", "PRODID");
			serializer.endTag("", "vCard");
			serializer.endDocument();
			String encodedData = new String(Base64.encode(writer.toString()
					.getBytes(), Base64.NO_WRAP));
			return encodedData;
		} catch (Exception e) {
			Logger.error("ContactsManager", e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Writes one contact element per contact, with no document start or root, so
	 * replaceContactStorage can insert the text inside the stored contacts element. Empty fields
	 * are left out, and the tags match those parseContact reads. Returns null when the serializer
	 * fails.
	 */
	public String buildContactStorageXml(List<Contact2> contacts) {
		
		try {
			SAXParserFactory parser = SAXParserFactory.newInstance();
			parser.setFeature("http://xml.org/sax/features/namespaces", false);
			parser.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
			
			StringWriter writer = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			
			for(Contact2 contact : contacts) {
				serializer.startTag("", "contact");
				// The id attribute is the private id; an empty one is written as "".
				serializer.attribute("", "id", contact.getSipUri() == null ? "" : contact.getSipUri());
				writeElement(serializer, "display_name", contact.getDisplayName());
				
				writeElement(serializer, "first_name", contact.getFirstName());
				
				writeElement(serializer, "last_name", contact.getLastName());
				
				if( contact.getProfile() != null ) {
					writeElement(serializer, "hiragana_first_name", contact.getProfile().getUsername());
					
					writeElement(serializer, "hiragana_last_name", contact.getProfile().getDomain());
					
					writeElement(serializer, "location", contact.getProfile().getAvatarUrl());
	
					writeElement(serializer, "title", contact.getProfile().getTitle());
					
					writeElement(serializer, "web", contact.getProfile().getWebsite());
					
					writeElement(serializer, "department", contact.getProfile().getSipUri());
				}
				
				writeElement(serializer, "email", contact.getEmail());
				
				ContactAddress address = contact.getAddress();
				if( address != null ) {
					writeElement(serializer, "region", address.getRegion());
					
					writeElement(serializer, "street", address.getStreet());
					
					writeElement(serializer, "state", address.getState());
					
					writeElement(serializer, "city", address.getCity());
					
					writeElement(serializer, "postal_code", address.getPostalCode());
					
					writeElement(serializer, "country", address.getCountry());
				}
				
				boolean isBwUserId = false;
				Iterator<ContactPhoneNumber> iterator = contact.getPhoneNumbers().iterator();
				while(iterator.hasNext() ) {
					ContactPhoneNumber dsPhone = iterator.next();
					String numberType = dsPhone.getTypeName();
					// Set as soon as a bw_userid entry is seen, even if that entry is skipped
					// below for having no value.
					if( "bw_userid".equalsIgnoreCase(numberType)) {
						isBwUserId = true;
					}
					String number = dsPhone.getNumber();
					String normalizedNumber = dsPhone.getNormalizedNumber();
					String rawNumber = dsPhone.getRawNumber();
					
					// Entries with no type name, or with no number, normalized number or raw
					// number, are not written.
					if(TextUtils.isEmpty(numberType) || (TextUtils.isEmpty(number) && TextUtils.isEmpty(normalizedNumber) && TextUtils.isEmpty(rawNumber)))
						continue;
					
					serializer.startTag("", "communication");
					serializer.attribute("", "type", numberType);
					if(!TextUtils.isEmpty(normalizedNumber)) {
						serializer.attribute("", "pin1", normalizedNumber);
					}
					if(!TextUtils.isEmpty(rawNumber)) {
						serializer.attribute("", "pin2", rawNumber);
					}
					if( !TextUtils.isEmpty(number)) {
						serializer.text(number);
					}
					serializer.endTag("", "communication");
				}
				
				// The IMP id is written as a jid entry, and also as a bw_userid entry unless one
				// was seen in the list.
				String contactNumber = contact.getImpId();
				if( contactNumber != null ) {
					serializer.startTag("", "communication").attribute("", "type", "jid").text(contactNumber).endTag("", "communication");
					if(!isBwUserId) {
						serializer.startTag("", "communication").attribute("", "type", "bw_userid").text(contactNumber).endTag("", "communication");
					}
				}
				
				serializer.endTag("", "contact");
				// Flushed after each contact so writer.toString holds every finished element.
				serializer.flush();
				writer.flush();
			}
			return writer.toString();
		} catch (ParserConfigurationException | SAXNotRecognizedException | IOException | SAXNotSupportedException ex) {
			Logger.error("ContactsManager", ex.getMessage(), ex);
		}
		return null;
	}
	
	/**
	 * Writes the element only for a non-empty value.
	 */
	private void writeElement(XmlSerializer serializer, String key, String value) throws IOException {
		if( !TextUtils.isEmpty(value)) {
			serializer.startTag("", key).text(value).endTag("", key);
		}	
	}
	
	/**
	 * synchronized covers only starting the thread. On that thread: refresh, begin a transaction,
	 * clear the group's members, resolve each contact, add those without a private id to the
	 * storage, link every contact to the group by private id and push all groups.
	 */
	public synchronized void replaceGroupMembers(final String groupId, final Collection<Contact2> contacts, final HttpErrorListener errorListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("ContactsManager", "SyncIssue::refreshContactStorage Before Calling");
				HttpManager.getInstance().refreshContactStorage();
				Logger.debug("ContactsManager", "SyncIssue::refreshContactStorage After Calling");
				if (context == null)
					return;
				CallLogDatabase db = ((IrisApp) context.getApplicationContext())
						.getDatabase().getWritable();
				db.getTransaction().begin();
				Logger.debug("ContactsManager", "SyncIssue::delete all contacts from group groupdId:" + groupId);
				db.clearGroupMembers(groupId);				
				List<GroupMember> groupMembers = new ArrayList<>();
				GroupMember groupMember;
				Contact2 resolvedContact;
				String contactsXml = null;
				List<Contact2> contactList = new ArrayList<Contact2>();
				for (Contact2 contact : contacts) {
					resolvedContact = null;
					// Resolved by IMP id, else contact id; with no stored match, the passed
					// contact itself is used.
					if(!TextUtils.isEmpty(contact.getImpId())) {
						resolvedContact = db.findContactById(contact.getImpId());
					}else if( !TextUtils.isEmpty(contact.getContactId()) ) {
						resolvedContact = db.findContactById(contact.getContactId());
					}
					if( resolvedContact == null) {
						resolvedContact = contact;
					}
					// Both the passed contact and the resolved one receive the generated private
					// id, but it is the passed contact that is saved and written to the new
					// contacts fragment.
					if(TextUtils.isEmpty(resolvedContact.getSipUri())) {
						contact.setSipUri(String.valueOf(AppUtils.generateId()));
						resolvedContact.setSipUri(contact.getSipUri());
						
						if( TextUtils.isEmpty(resolvedContact.getContactId())) {
							contact.setContactId(resolvedContact.getSipUri());
						}
						Logger.debug("ContactsManager", "SyncIssue::inserting or update contact "+ contact.getContactId());
						db.saveContact(contact);
						contactList.add(contact);
						HttpManager.getInstance().subscribePresence(contact.getImpId());
					}
					groupMember = new GroupMember();
					groupMember.setGroupId(groupId);				
					// Members refer to contacts by private id, the same id the storage contact
					// element carries.
					groupMember.setContactId(resolvedContact.getSipUri());
					Logger.debug("ContactsManager", "SyncIssue::groupId "+ groupId);
					Logger.debug("ContactsManager", "SyncIssue::PrivateId "+ resolvedContact.getSipUri());
					groupMembers.add(groupMember);
				}
				
				contactsXml = buildContactStorageXml(contactList);
				
				Logger.debug("ContactsManager", "SyncIssue::insert group members");
				db.saveGroupMembers(groupMembers);
				
				List<ContactGroup> groupList = db.getAllGroups();
				ContactGroup group = new ContactGroup();
				group.setId(groupId);
				int indexOfGroup = groupList.indexOf(group);
				String groupName = null;
				if( indexOfGroup != -1) {
					groupName = groupList.get(indexOfGroup).getName();
				}
				Logger.debug("ContactsManager", "SyncIssue::update Group with the grouplist after inserting the new one");
				pushGroupsToStorage(contactsXml, groupList, errorListener,db);				
			}
		}).start();
	}
	
	/**
	 * Streams the locally stored storage through SAX into a new document, swapping the element
	 * named tagName for tagXml, appending contactsXml inside contacts and stamping timestamp
	 * attributes. It then writes the result locally, uploads it, waits for the answer, ends the
	 * caller's transaction and reports 200 or 300. With no stored file the stream constructor
	 * throws and the outer catch ends the transaction and reports 300.
	 */
	public void replaceContactStorage(final String contactsXml, final String tagName, final String tagXml, final HttpErrorListener errorListener, 
			final CallLogDatabase db) {
		Logger.debug("ContactsManager", "SyncIssue::loading Contact Storage XML ");
		final byte[] contactStorage = AppUtils.readContactStorage();

		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setFeature("http://xml.org/sax/features/namespaces",
					false);
			parserFactory.setFeature(
					"http://xml.org/sax/features/namespace-prefixes", false);

			SAXParser parser = parserFactory.newSAXParser();

			final StringWriter writer = new StringWriter();
			final XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);

			DefaultHandler2 handler = new DefaultHandler2() {

				// True from the start of the replaced element until its end; its content is not
				// copied.
				boolean skip;
				boolean contactChanged = false;
				boolean success = false;
				// Set by the upload callback; endDocument waits until it is true.
				boolean answered = false;
				boolean ended = false;
				// The addressbook timestamp, replaced with the new stamp when the attribute
				// exists; it is sent along with the upload.
				public String timestamp;

				@Override
				public void startDocument() {
					Logger.debug("ContactsManager", "SyncIssue::startDocument started" );
					try {
						serializer.startDocument("UTF-8", true);
					} catch (Exception e) {
						Logger.error("ContactsManager", e.getMessage(), e);
					}
					Logger.debug("ContactsManager", "SyncIssue::startDocument ended" );
				}

				/**
				 * Receive notification of the start of an element.
				 */
				@Override
				public void startElement(String namespaceURI, String localName, String qName, Attributes attr) {
					try {
						if (skip)
							return;
						// The old element is dropped from its start tag; the replacement is
						// written at its end tag.
						if(tagName.equalsIgnoreCase(qName)) {
							contactChanged = true;
							skip = true;
						} else {
							if("addressbook".equalsIgnoreCase(qName)) {
								timestamp = attr.getValue("timestamp");
							}
							serializer.startTag("", qName);
							for (int i = 0; i < attr.getLength(); i++) {
								String name = attr.getQName(i);
								String value = attr.getValue(i);
								// Every timestamp attribute gets the current timestamp followed by
								// the device info.
								if("timestamp".equalsIgnoreCase(name)) {
									value = TimeUtils.getCurrentTimestamp()+" "+ AppUtils.getDeviceInfo();
									timestamp = value;
								}
								serializer.attribute("", name, value);
							}
						}
					} catch (Exception e) {
						Logger.error("ContactsManager", e.getMessage(), e);
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) {

					try {
						if (skip)
							return;
						serializer.text(new String(ch, start, length));
					} catch (Exception e) {
						Logger.error("ContactsManager", e.getMessage(), e);
					}
				}

				/**
				 * Receive notification of the end of an element.
				 */
				@Override
				public void endElement(String namespaceURI, String localName,
						String qName) {

					try {
						// The serializer is flushed first so its pending output lands before the
						// raw fragment, which is written straight to the writer and so is not
						// escaped again.
						if (contactsXml != null && "contacts".equalsIgnoreCase(qName)) {
							serializer.flush();
							writer.write(contactsXml);
							serializer.endTag("", qName);
						} else if (tagName.equalsIgnoreCase(qName)) {
							serializer.flush();
							writer.write(tagXml);
							skip = false;
						} else if (!contactChanged && "addressbook".equalsIgnoreCase(qName)) {
							serializer.flush();
							writer.write(tagXml);
							serializer.endTag("", qName);
						} else {
							if (skip)
								return;
							serializer.endTag("", qName);
						}
					} catch (Exception e) {
						Logger.error("ContactsManager", e.getMessage(), e);
					}
				}

				@Override
				public void endDocument() {
					Logger.debug("ContactsManager", "SyncIssue::endDocument started" );
					try {
						serializer.endDocument();
						serializer.flush();
						String document = writer.toString();
						Logger.debug("ContactsManager", "SyncIssue::SaveContactStorage started" );
						// The local copy is written before the upload, whatever the server
						// answers.
						AppUtils.writeContactStorage(document.getBytes());
						Logger.debug("ContactsManager", "SyncIssue::SaveContactStorage Ended" );
						HttpManager.getInstance().setContactStorage(timestamp, document, new Callback<UMSResponse>() {
							
							@Override
							public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
								UMSResponse umsResponse = response.body();
								// A missing body or an error response adds a notification and
								// leaves success false.
								if (umsResponse == null
										|| umsResponse.isErrorResponse()) {
									Logger.debug(
											"ContactsManager",
											"Error setting Contact Storage : "
													+ response.code()+"::"+response.message());
									
									AppNotification appNotification = new AppNotification(
											1007,
											context.getResources().getString(R.string.contact_parse_error), System.currentTimeMillis());
									ErrorLogManager.getInstance().addNotification(
											appNotification);
								} else {
									success = true;
									Logger.debug("ContactsManager", "SyncIssue::Fetching the VCard data");
									HttpManager.getInstance().loadVCardsAsync();
									Logger.debug("ContactsManager",
											"Successfully set Contact Storage");
								}
								// answered is set under the monitor before notify, so a callback
								// that arrives before the wait still ends it.
								synchronized (storageMonitor) {
									Logger.debug("ContactsManager", "SyncIssue::Calling Notify for the wait on Databasemanager");
									answered = true;
									storageMonitor.notify();
								}
							}

							@Override
							public void onFailure(Call<UMSResponse> call, Throwable e) {
								Logger.error("ContactsManager", e.getMessage(), e);
								AppNotification appNotification = new AppNotification(
										1007,
										context.getResources().getString(R.string.contact_parse_error), System.currentTimeMillis());
								ErrorLogManager.getInstance().addNotification(
										appNotification);
								synchronized (storageMonitor) {
									Logger.debug("ContactsManager", "SyncIssue::Calling Notify for the wait on Databasemanager");
									answered = true;
									storageMonitor.notify();
								}
							}
						});
						synchronized (storageMonitor) {
							Logger.debug("ContactsManager", "SyncIssue::Wait()");
							// Blocks this parsing thread until a callback runs; the callback must
							// run on another thread, or the wait never ends. The while loop also
							// covers spurious wakeups.
							while (!answered) {
								storageMonitor.wait();
							}
						}
						// The transaction is marked successful only when the server accepted the
						// upload, then ended either way.
						if(success) {
							Logger.debug("ContactsManager", "SyncIssue::setTransactionSuccessful");
							db.getTransaction().setTransactionSuccessful();
						}
						Logger.debug("ContactsManager", "SyncIssue::endTransaction");
						ended = true;
						db.getTransaction().end();
						db.close();
						errorListener.onRequestCompleted(success ? 200 : 300);
					} catch (Exception e) {
						Logger.error("ContactsManager", e.getMessage(), e);
						// ended keeps the transaction from being ended twice when an exception
						// comes after the normal end.
						if (!ended) {
							ended = true;
							db.getTransaction().end();
							errorListener.onRequestCompleted(300);
						}
					}
					Logger.debug("ContactsManager", "SyncIssue::endDocument ended" );
				}
			};

			InputStreamReader isreader = new InputStreamReader(new ByteArrayInputStream(contactStorage), StandardCharsets.UTF_8);
			InputSource isource = new InputSource(isreader);
			isource.setEncoding("UTF-8");

			parser.parse(isource, handler);
		} catch (Exception e) {
			db.getTransaction().end();
			Logger.debug("ContactsManager", "SyncIssue::endTransaction in exception" );
			errorListener.onRequestCompleted(300);
			if (contactStorage != null) {
				Logger.debug("ContactsManager",
						new StringBuilder().append("Unable to parse Contact Storage XML : ").append("").toString());
			}
			Logger.error("ContactsManager", e.getMessage(), e);
		}
	}
	
	/**
	 * Groups the contact belongs to; null with no context, id or database.
	 */
	public List<ContactGroup> getGroupsOfContact(String contactId) {
		if(context == null || contactId == null)
			return null;
		CallLogDatabase db = ((IrisApp)context.getApplicationContext()).getDatabase();
		if(db != null) {
			return db.getGroupsOfContact(contactId);
		}
		return null;
	}

	/**
	 * First number of the given type, or null when none or the list is null.
	 */
	public ContactPhoneNumber getContactFieldNumber(Contact2 contact, int type) {
		List<ContactPhoneNumber> phoneNumbers = contact.getPhoneNumbers();
		if (phoneNumbers == null)
			return null;
		for (ContactPhoneNumber number : phoneNumbers) {
			if (number.getType() == type) {
				return number;
			}
		}
		return null;
	}

	/**
	 * One line joined with ", ". Every part after the street adds the separator even when the
	 * street is empty, so a city "Leeds" alone gives ", Leeds".
	 */
	public String formatAddress(Contact contact) {
		if (contact == null)
			return "";
		StringBuffer address = new StringBuffer();
		if (!TextUtils.isEmpty(contact.getStreet())) {
			address.append(contact.getStreet());
		}
		
		if (!TextUtils.isEmpty(contact.getAddressLine2())) {
			address.append(", ").append(contact.getAddressLine2());
		}

		if (!TextUtils.isEmpty(contact.getCity())) {
			address.append(", ").append(contact.getCity());
		}
		
		if (!TextUtils.isEmpty(contact.getState())) {
			address.append(", ").append(contact.getState());
		}
		
		if (!TextUtils.isEmpty(contact.getCountry())) {
			address.append(", ").append(contact.getCountry());
		}
		
		if (!TextUtils.isEmpty(contact.getPostalCode())) {
			address.append(", ").append(contact.getPostalCode());
		}
		return address.toString();
	}

	/**
	 * Street, second line, "city state postcode" and country on separate lines. Street "1 High
	 * St", city "Leeds", postcode "LS1" and country "UK" give "1 High St\nLeeds LS1\nUK".
	 */
	public String formatContactAddress(Contact2 contact) {
		if (contact == null || contact.getAddress() == null )
			return "";
		StringBuffer addressBuffer = new StringBuffer();
		ContactAddress address = contact.getAddress();
		if (!TextUtils.isEmpty(address.getStreet()) ) {
			addressBuffer.append(address.getStreet());
		}

		if (!TextUtils.isEmpty(address.getAddressLine2())) {
			if(addressBuffer.length() > 0) {
				addressBuffer.append("\n");
			}
			addressBuffer.append(address.getAddressLine2());
		}
		
		if (!TextUtils.isEmpty(address.getCity())) {
			if(addressBuffer.length() > 0) {
				addressBuffer.append("\n");
			}
			addressBuffer.append(address.getCity());
		}
		if (!TextUtils.isEmpty(address.getState())) {
			if(addressBuffer.length() > 0) {
				addressBuffer.append(" ");
			}
			addressBuffer.append(address.getState());
		}
		if (!TextUtils.isEmpty(address.getPostalCode())) {
			if(addressBuffer.length() > 0) {
				addressBuffer.append(" ");
			}
			addressBuffer.append(address.getPostalCode());
		}
		
		if (!TextUtils.isEmpty(address.getCountry())) {
			if(addressBuffer.length() > 0) {
				addressBuffer.append("\n");
			}
			addressBuffer.append(address.getCountry());
		}
		return addressBuffer.toString();
	}

	/**
	 * A new entry from the XSI user profile, with the user id falling back to the IMP id; null
	 * when there is no profile.
	 */
	public Contact getCurrentUserInfo() {
		UserProfileData userProfile = XsiSessionManager
                .getInstance().getUserProfile();
		if (userProfile != null) {
			Contact sp = new Contact();
			sp.setFirstName(userProfile.getFirstName());
			sp.setLastName(userProfile.getLastName());
			sp.setImpId(userProfile.getImpId());
			sp.setUserId(TextUtils.isEmpty(userProfile.getUserId()) ? userProfile.getImpId() : userProfile.getUserId());
			sp.setWorkNumber(userProfile.getOwnPhoneNumber());
			sp.setExtension(userProfile.getExtension());
			return sp;
		}
		return null;
	}

	/**
	 * Builds an unsaved contact. A phone number gives a contact with one mobile (type 8) entry;
	 * anything else is treated as an IMP id and gets names, address, profile and one jid (type 1)
	 * entry all set to the identifier.
	 */
	public Contact2 createLocalContact(String identifier) {
		Contact2 localContact = null;
		if( AppUtils.isPhoneNumber(identifier)) {
			localContact = new Contact2();
			localContact.setContactId(identifier);
			localContact.setPhone(identifier);
			ArrayList<ContactPhoneNumber> phoneNumbers = new ArrayList<ContactPhoneNumber>();
			ContactPhoneNumber number = new ContactPhoneNumber();
			number.setExtension(identifier);
			number.setType(8);
			number.setNumber(identifier);
			phoneNumbers.add(number);
			localContact.setPhoneNumbers(phoneNumbers);
		} else {
			localContact = new Contact2();
			localContact.setContactId(identifier);
			localContact.setDisplayName(identifier);
			localContact.setFirstName(identifier);
			localContact.setLastName(identifier);
			localContact.setImpId(identifier);
			ContactAddress address = new ContactAddress();
			address.setLabel(identifier);
			localContact.setAddress(address);

			ContactProfile profile = new ContactProfile();
			profile.setStatusMessage(identifier);
			localContact.setProfile(profile);
			ArrayList<ContactPhoneNumber> phoneNumbers = new ArrayList<ContactPhoneNumber>();
			ContactPhoneNumber number = new ContactPhoneNumber();
			number.setExtension(identifier);
			number.setType(1);
			number.setCountryCode("0000");
			phoneNumbers.add(number);
			localContact.setPhoneNumbers(phoneNumbers);
		}
		return localContact;
	}

	/**
	 * Only for entries whose IMP id equals their user id. The signed-in user's own entry is
	 * returned when the IMP id is theirs; otherwise a stored contact with a real user id replaces
	 * the entry. For example IMP id and user id "bob@x", stored with user id "2001", gives an
	 * entry with user id "2001".
	 */
	public Contact resolveFavoriteAlias(Contact contactInfo) {
		if( contactInfo != null && !TextUtils.isEmpty(contactInfo.getImpId())
				&& contactInfo.getImpId().equalsIgnoreCase(contactInfo.getUserId()) ) {
			if( context != null ) {
				Contact selfContact = getInstance().getCurrentUser();
				if (selfContact != null && !TextUtils.isEmpty(selfContact.getImpId())
						&& selfContact.getImpId().equalsIgnoreCase(contactInfo.getImpId())) {
					return selfContact;
				}
				CallLogDatabase db = ((IrisApp) context.getApplicationContext())
						.getDatabase();
				if (db != null) {
					Contact2 contact = db.findContactById(contactInfo.getImpId());
					if( contact != null && !TextUtils.isEmpty(contact.getUserId())) {
						contactInfo = ContactsManager.getInstance().toContactInfo(contact);
						contactInfo.setUserId(contact.getUserId());
					}
				}
			}
		}
		return contactInfo;
	}

	/**
	 * Filters directory results by comparing a call-log name with each entry's formatted first and
	 * last name, ignoring case.
	 */
	public static class ContactInfoPredicate {
		private String callLogName;
		private int matchMode = 0;

		public ContactInfoPredicate(String callLogName) {
			setCallLogName(callLogName);
		}

		/**
		 * Setting a name also switches matching on (mode 1); until then mode 0 matches nothing.
		 */
		public void setCallLogName(String callLogName) {
			this.matchMode = 1;
			this.callLogName = callLogName;
		}

		public boolean matches(Contact val) {
			if (val != null) {
				switch (matchMode) {
				case 1:
				case 3:
					String givenName = AppUtils.formatDisplayName(val.getFirstName(), val.getLastName());
					Logger.debug("ContactsManager",
							"[CallLog-Filter]  ContactInfoListPredicate calllog entry lookup filtering in process - contact: "
									+ givenName + "CallLog name: " + callLogName);
					if (callLogName != null && callLogName.equalsIgnoreCase(givenName)) {
						return true;
					}
					break;
				default:
					break;
				}
			}
			return false;
		}
	}
	
	public enum LookupType {
		IMP_ID, NUMBER, USER_ID, COMBINATION_SEARCH;
	}

	/**
	 * Sorts in place by lower-cased names in the order the global sortFirstNameFirst setting
	 * picks, filling empty keys from AppUtils.getSortKey. A comparison that throws counts as
	 * equal. For example, first-name-first with "ann lee" and "ann cole" ties on "ann" and puts
	 * "cole" first.
	 */
	public synchronized void sortContactInfos(List<Contact> infos) {
		Collections.sort(infos, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				// The cast makes this call pick the Contact overload below instead of recursing.
				return compare((Contact) lhs, (Contact) rhs);
			}

			public int compare(Contact infoOne, Contact infoTwo) {
				try {

					int result = 0;
					String oneLastName = null;
					String twoLastName = null;
					String oneFirstName = null;
					String twoFirstName = null;
					if(infoOne != null) {
						oneFirstName = infoOne.getFirstName();
						oneLastName = infoOne.getLastName();
						
						oneFirstName = !TextUtils.isEmpty(oneFirstName) ?  oneFirstName.toLowerCase() : oneFirstName;
						oneLastName = !TextUtils.isEmpty(oneLastName) ? oneLastName.toLowerCase(): oneLastName;
					}
					
					if(infoTwo != null) {
						twoFirstName = infoTwo.getFirstName();
						twoLastName = infoTwo.getLastName();
						
						twoFirstName = !TextUtils.isEmpty(twoFirstName) ?  twoFirstName.toLowerCase() : twoFirstName;
						twoLastName = !TextUtils.isEmpty(twoLastName) ? twoLastName.toLowerCase(): twoLastName;
					}

					if (AppUtils.sortFirstNameFirst) {

						// Names flagged by needsNameSwap are swapped before comparing.
						if (AppUtils.needsNameSwap(oneFirstName, oneLastName)) {
							String temp1 = oneLastName;
							oneLastName = oneFirstName;
							oneFirstName = temp1;
						}
						// An entry with a display name drops its first name, so its sort key is
						// used instead.
						if (!TextUtils.isEmpty(infoOne != null ? infoOne.getDisplayName() : null) ) {
							oneFirstName = null;
						}
						if (AppUtils.needsNameSwap(twoFirstName, twoLastName)) {
							String temp2 = twoLastName;
							twoLastName = twoFirstName;
							twoFirstName = temp2;
						}
						if (!TextUtils.isEmpty(infoTwo != null ? infoTwo.getDisplayName() : null) ) {
							twoFirstName = null;
						}
						
						if (TextUtils.isEmpty(oneFirstName) && infoOne != null) {
							oneFirstName = AppUtils.getSortKey(infoOne);
						}

						if (TextUtils.isEmpty(twoFirstName) && infoTwo != null) {
							twoFirstName = AppUtils.getSortKey(infoTwo);
						}
						// A null on either side leaves result 0, so the first key can tie and pass
						// to the second.
						if (oneFirstName != null && twoFirstName != null) {
							result = oneFirstName.compareTo(twoFirstName);
						}
						if (result == 0) {
							if (TextUtils.isEmpty(oneLastName)
									&& infoOne != null) {
								oneLastName = AppUtils.getSortKey(infoOne);
							}
							if (TextUtils.isEmpty(twoLastName)
									&& infoTwo != null) {
								twoLastName = AppUtils.getSortKey(infoTwo);
							}
							if (oneLastName != null && twoLastName != null) {
								result = oneLastName.compareTo(twoLastName);
							}
						}
					} else {
						
						// In last-name-first order a display name drops the last name, so its sort
						// key is used.
						if (!TextUtils.isEmpty(infoOne != null ? infoOne.getDisplayName() : null) ) {
							oneLastName = null;
						}
						if (!TextUtils.isEmpty(infoTwo != null ? infoTwo.getDisplayName() : null) ) {
							twoLastName = null;
						}
						
						if (TextUtils.isEmpty(oneLastName) && infoOne != null) {
							oneLastName = AppUtils.getSortKey(infoOne);
						}

						if (TextUtils.isEmpty(twoLastName) && infoTwo != null) {
							twoLastName = AppUtils.getSortKey(infoTwo);
						}
						if (oneLastName != null && twoLastName != null) {
							result = oneLastName.compareTo(twoLastName);
						}
						if (result == 0) {
							if (TextUtils.isEmpty(oneFirstName)
									&& infoOne != null) {
								oneFirstName = AppUtils.getSortKey(infoOne);
							}
							if (TextUtils.isEmpty(twoFirstName)
									&& infoTwo != null) {
								twoFirstName = AppUtils.getSortKey(infoTwo);
							}
							if (oneFirstName != null && twoFirstName != null) {
								result = oneFirstName.compareTo(twoFirstName);
							}
						}
					}

					return result;
				} catch (Exception e) {
					Logger.error("ContactsManager", e.getMessage(), e);
				}
				return 0;
			}
		});
	}

	/**
	 * Sources come from the config when it exists, and its enterprise flag is saved. Without a
	 * config the saved flag (true by default) decides ENTERPRISE, and PERSONAL, ENTERPRISE_COMMON
	 * and GROUP_COMMON are added regardless. The order is always ENTERPRISE first when present.
	 */
	public List<AccountType> getDefaultSearchSources() {
		List<AccountType> searchSources = new ArrayList<>();
		ConfigDetailsBean configDetails = AppUtils.getConfigDetails();
		if (configDetails != null) {
			boolean enterpriseSearchEnabled = configDetails.getEnterpriseSourceEnabled();
			if (enterpriseSearchEnabled) {
				searchSources.add(AccountType.ENTERPRISE);
			}
			PreferenceUtil.setUserBoolean(
					"enterprise_search_source", enterpriseSearchEnabled);
			if (configDetails.getPersonalSourceEnabled()) {
				searchSources.add(AccountType.PERSONAL);
			}
			if (configDetails.getEnterpriseCommonSourceEnabled()) {
				searchSources.add(AccountType.ENTERPRISE_COMMON);
			}
			if (configDetails.getGroupCommonSourceEnabled()) {
				searchSources.add(AccountType.GROUP_COMMON);
			}
		} else {
			boolean enterpriseSearchEnabled = PreferenceUtil
					.getUserBoolean(
							"enterprise_search_source", true);
			if (enterpriseSearchEnabled) {
				searchSources.add(AccountType.ENTERPRISE);
			}
			searchSources.add(AccountType.PERSONAL);
			searchSources.add(AccountType.ENTERPRISE_COMMON);
			searchSources.add(AccountType.GROUP_COMMON);
		}
		return searchSources;
	}
	
	/**
	 * Merges each entry with its stored contact, marks it source type 1, stamps it and saves the
	 * batch under syncLock.
	 */
	public synchronized void saveContactInfos(ArrayList<Contact> contactInfos) {
		Contact2 contact;
		List<Contact2> contactList = new ArrayList<Contact2>();
		for(Contact contactInfo : contactInfos) {
			contact = resolveContact(contactInfo);
			contact.setSourceType(1);
			contact.setLastUpdated(String.valueOf(System.currentTimeMillis()));
			contactList.add(contact);
		}
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		synchronized (syncLock) {
			if( db != null ) {
				db.saveContacts(contactList, false);
			}
		}
	}
	
	/**
	 * Stored contacts of the given source type as directory entries, without the signed-in user's
	 * own contact. Finding that contact goes through findContactByImpId, which may start a
	 * background fetch when it is not stored.
	 */
	public ArrayList<Contact> getContactsBySource(int source) {
		Logger.debug("ContactsManager", "Getting saved synched contacts from db");
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		List<Contact2> contacts = new ArrayList<Contact2>();
		if( db != null ) {
			contacts = db.getContactsBySourceType(source);
		}
		Contact2 selfContact = getInstance().findContactByImpId(HttpManager.getInstance().getUsername());
		
		ArrayList<Contact> contactList = new ArrayList<Contact>();
		if( contacts != null ) {
			// Removal uses the list's equality check; a null self contact removes nothing.
			contacts.remove(selfContact);
			for( Contact2 contact : contacts ) {
				Contact contactInfo = toContactInfo(contact);
				contactList.add(contactInfo);
			}
		}
		
		return contactList;
	}

	public int getContactCount() {
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		if (db != null) {
			return db.getContactCount();
		}
		return 0;
	}

	/**
	 * Clears the contacts through the database; the cache is not touched here.
	 */
	public void clearContactDb() {
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		if (db != null) {
			db.clearContacts();
		}
	}

	/**
	 * Clears the IMP id and user id and removes the first bw_userid entry. The loop breaks right
	 * after removing, so the for-each iterator is not advanced over the changed list.
	 */
	public void stripBwUserId(Contact2 resolvedContact) {
		resolvedContact.setImpId(null);
		resolvedContact.setUserId(null);

		List<ContactPhoneNumber> phoneNumbers = resolvedContact.getPhoneNumbers();
		if (phoneNumbers != null) {
			for (ContactPhoneNumber number : phoneNumbers) {
				if ("bw_userid".equalsIgnoreCase(number.getTypeName())) {
					phoneNumbers.remove(number);
					break;
				}
			}
		}
	}

	/**
	 * Stored vCard for the jid, or null without a database.
	 */
	public VCardBean getVCardBean(String jid) {
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		if (db != null) {
			return db.getVCardBean(jid);
		}
		return null;
	}

	/**
	 * The signed-in user's own directory entry, as the XSI session found it.
	 */
	public Contact getProfileContact() {
		return profileContact;
	}

	public void setProfileContact(Contact profileContact) {
		this.profileContact = profileContact;
	}

	public void setProfileContactRecord(Contact2 profileContactRecord) {
		this.profileContactRecord = profileContactRecord;
	}

	/**
	 * The stored contact of a directory entry: the profile's own record for the profile contact,
	 * else the stored contact with its IMP id or user id; null when there is none.
	 */
	public Contact2 getContactRecord(Contact contact) {
		if (contact == null) {
			return null;
		}
		// Reference equality: only the exact object given to setProfileContact takes this path; an
		// equal copy goes through findContact.
		if (contact == profileContact && profileContactRecord != null) {
			return profileContactRecord;
		}
		return findContact(TextUtils.isEmpty(contact.getImpId()) ? contact.getUserId() : contact.getImpId());
	}

	/**
	 * Saves a stored contact and caches it under the given key as well.
	 */
	public void saveContactRecord(Contact2 record, String key) {
		// Saved when a database exists; the cache entry is written either way when the key is
		// non-empty.
		CallLogDatabase db = ((IrisApp) context.getApplicationContext()).getDatabase();
		if (db != null) {
			db.saveContact(record);
		}
		if (!TextUtils.isEmpty(key)) {
			cacheContactByKey(record, key);
		}
	}

	/**
	 * The stored details (chat and bridge ids) of the signed-in user.
	 */
	public ContactDetails getMyContact() {
		UserProfileData user = XsiSessionManager.getInstance().getUserProfile();
		return user != null ? AppUtils.findContactDetails(user.getUserId(), user.getImpId()) : null;
	}

	/**
	 * True when the entry names a room to dial: a bridge (status note) and a room id (status).
	 */
	public boolean hasRoomStatus(Contact info) {
		return info != null && !TextUtils.isEmpty(info.getStatusNote())
				&& !TextUtils.isEmpty(info.getStatus());
	}

	/**
	 * Repoints cache entries under the contact's IMP id and its normalized numbers at this object,
	 * removing and re-adding each key. Only keys already cached are touched, and the result is
	 * true only when the IMP id key was replaced.
	 */
	public boolean evictContact(Contact2 contact) {
		boolean hasEvicted = false;
		if (contactCache != null && contactCache.size() > 0) {
			if (contact != null && !TextUtils.isEmpty(contact.getImpId()) && contactCache.containsKey(contact.getImpId())){
				String storedKey = contact.getImpId();
				contactCache.remove(storedKey);
				cacheContactByKey(contact, storedKey);
				hasEvicted = true;
			}
			// The number pass runs whether or not the IMP id matched.
			List<ContactPhoneNumber> phoneNumbers = contact.getPhoneNumbers();
			if( phoneNumbers != null ) {
				for(ContactPhoneNumber phoneNumber : phoneNumbers ) {
					if (!TextUtils.isEmpty(phoneNumber.getNumber())) {
						String normalizedNumber = AppUtils.normalizeNumber(phoneNumber.getNumber());
						if( contactCache.containsKey(normalizedNumber) ) {
							contactCache.remove(normalizedNumber);
							cacheContactByKey(contact, normalizedNumber);
						}
					}
				}
			}
		}
		return hasEvicted;
	}

	/**
	 * Lets fetchContact query this identifier remotely again.
	 */
	public void removePendingId(String identifier) {
		if( pendingContactIds.contains(identifier) ) {
			pendingContactIds.remove(identifier);
		}
	}

	/**
	 * Keeps the list free of duplicates.
	 */
	public void addPendingId(String identifier) {
		if( !pendingContactIds.contains(identifier) ) {
			pendingContactIds.add(identifier);
		}
	}

	public List<String> getPendingContactIds() {
		return pendingContactIds;
	}

	/**
	 * Returns at once unless the state is none, then marks progress and runs the pass on the app's
	 * IO scheduler.
	 */
	public void startDbResync() {
		if (syncState != SyncState.none) {
			Logger.debug("ContactsManager", "[ReSyncDB] other contacts are in sync");
			return;
		}
		syncState = SyncState.progress;
		Observable.create(emitter -> performDbResync(emitter))
                .subscribeOn(((IrisApp)context).getAppInitializer().ioScheduler())
                .subscribe();
	}

	/**
	 * Refreshes contacts last synced before the cutoff. With IMP-id sync, IMP ids and user ids are
	 * sent as two batches to SearchApi and stale contacts are removed when both finish. Otherwise
	 * each id is looked up through XSI one by one, the results are saved and stale contacts are
	 * removed. Without a database or network it returns without touching syncState.
	 */
	private void performDbResync(ObservableEmitter emitter) throws Exception {
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		if (db == null || !NetworkState.getInstance().isConnected(context) ) {
			return;
		}
		Logger.debug("ContactsManager","[ReSyncDB] Start database contact sync");
		if( AppUtils.shouldSyncByImpId()) {
			// Reset for each pass; each batch adds its type before its request starts.
			pendingSyncTypes = new ArrayList<>();
			List<String> impIdList = db.getSyncIds("impId", AppUtils.getSyncCutoffTime());
			boolean hasIds = false;
			if( impIdList != null && impIdList.size() > 0 ) {
				fetchSubscriberDetails(impIdList, SubscriberDetailsRequest.SearchType.IMP);
				hasIds = true;
			}
			impIdList = db.getSyncIds("userId", AppUtils.getSyncCutoffTime());
			if( impIdList != null  && impIdList.size() > 0 ) {
				fetchSubscriberDetails(impIdList, SubscriberDetailsRequest.SearchType.USERID);
				hasIds = true;
			}
			// No ids of either kind means nothing to refresh; the pass ends as done without
			// removing stale contacts.
			if( !hasIds ) {
				syncState = SyncState.done;
				Logger.debug("ContactsManager","[ReSyncDB] No contact to sync");
			}
		} else {
			List<Contact2> contactList = new ArrayList<Contact2>();
			List<String> ids = db.getSyncIds("", AppUtils.getSyncCutoffTime());
			if( ids != null && ids.size() > 0 ) {
				for(String identifier : ids) {
					// Tries the id as a number first, then as a user id; ids found by neither are
					// not refreshed and may be removed as stale.
					Contact contactInfo = XsiSessionManager.getInstance().findContactByNumber(identifier);
					if(contactInfo == null ) {
						contactInfo = XsiSessionManager.getInstance().getContactByUserId(identifier);
					}
					if(contactInfo != null ) {
						Contact2 contact = ContactsManager.getInstance().resolveContact(contactInfo);
						contact.setLastUpdated("" + System.currentTimeMillis());
						contactList.add(contact);
					}
				}
			} else {
				syncState = SyncState.done;
				Logger.debug("ContactsManager","[ReSyncDB] No contact to sync");
				return;
			}
			if( contactList.size() > 0  && db != null) {
				db.saveContacts(contactList, false);
			}
			removeStaleContacts();
		}
	}
	
	/**
	 * Searches subscribers by the given ids, maps the response to entries and saves them on an IO
	 * thread, with results handled on the main thread. For example with IMP and USERID both
	 * pending, IMP completing leaves USERID, and USERID failing with "Not Found" empties the list
	 * and starts removeStaleContacts.
	 */
	private void fetchSubscriberDetails(final List<String> ids, final SubscriberDetailsRequest.SearchType searchType) {
		Logger.debug("ContactsManager","[ReSyncDB] Start database contact sync of type "+searchType.ordinal());
		pendingSyncTypes.add(searchType.ordinal());
		SearchApi.getInstance().searchSubscribers(new HashSet<>(ids), searchType)
				.flatMap(SearchApi.getInstance()::mapResponse)
				.flatMap(this::saveFetchedContacts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver(){
                    @Override
                    public void onNext(Object result) {
                        logSyncUpdate((Boolean) result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("ContactsManager","[ReSyncDB] Error while fetch enterprise search", e);
                        // Integer.valueOf makes this remove the value rather than the element at
                        // that index.
                        pendingSyncTypes.remove(Integer.valueOf(searchType.ordinal()));
                        // "Not Found" counts like completion; any other error ends the pass as
                        // done without removing stale contacts.
                        if( "Not Found".equalsIgnoreCase(e.getMessage())) {
							if( pendingSyncTypes.size() == 0) {
								removeStaleContacts();
							}
						} else {
							syncState = SyncState.done;
						}
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug("ContactsManager",
                                "[ReSyncDB] Fetched all the enterprise contacts of type "+searchType.ordinal());
                        pendingSyncTypes.remove(Integer.valueOf(searchType.ordinal()));
                        if( pendingSyncTypes.size() == 0) {
                            removeStaleContacts();
                        }
                    }

					public void logSyncUpdate(Boolean aBoolean) {
					}
				});
	}

	/**
	 * Merges each non-null entry with its stored contact, stamps it and saves the batch; emits
	 * true in every case.
	 */
	private ObservableSource saveFetchedContacts(List<Contact> contactInfos) throws Exception {
		if( contactInfos != null  ) {
			List<Contact2> contacts = new ArrayList<Contact2>();
			for(Contact contactInfo : contactInfos) {
				if( contactInfo != null ) {
					Contact2 contact = ContactsManager.getInstance().resolveContact(contactInfo);
					contact.setLastUpdated("" + System.currentTimeMillis());
					contacts.add(contact);
				}
			}
			if( contacts.size() > 0) {
				CallLogDatabase db = ((IrisApp) context.getApplicationContext())
						.getDatabase();
				if( db != null ) {
					db.saveContacts(contacts, false);
				}
			}
		}
		return Observable.just(true);
	}

	/**
	 * Runs cleanupStaleContacts on the app's IO scheduler.
	 */
	public void removeStaleContacts() {
		Observable.create(emitter -> cleanupStaleContacts(emitter))
                .subscribeOn(((IrisApp)context).getAppInitializer().ioScheduler())
                .subscribe();
	}

	/**
	 * Deletes database contacts the database reports as stale for the cutoff, drops cached
	 * contacts stamped before it, notifies the messagesrefresh URI and marks the sync done.
	 */
	private void cleanupStaleContacts(ObservableEmitter emitter) throws Exception {
		Logger.debug("ContactsManager","[ReSyncDB] Remove non sync db contacts");
		Uri contactUri = Uri.parse(context
				.getString(R.string.messagesrefresh));
		CallLogDatabase db = ((IrisApp) context.getApplicationContext())
				.getDatabase();
		if (db != null) {
			List<String> privateIds = db.getStaleContactIds(AppUtils.getSyncCutoffTime());
			if (privateIds != null && privateIds.size() > 0) {
				Logger.debug("ContactsManager","[ReSyncDB] total deleted db contacts are "+privateIds.size());
				db.deleteContacts(privateIds);
			}
			// The map is locked for the walk, as a synchronized map requires for iteration.
			synchronized (contactCache) {
				for (Iterator<Map.Entry<String, Contact2>> it = contactCache.entrySet()
						.iterator(); it.hasNext();) {
					Contact2 contact = it.next().getValue();
					// Entries with an empty stamp or one at or after the cutoff are kept; null
					// values and older stamps are removed. With cutoff 1000, "999" is removed and
					// "1000" stays.
					if (contact != null
							&& (TextUtils.isEmpty(contact.getLastUpdated())
							|| Long.parseLong(contact.getLastUpdated()) >= AppUtils.getSyncCutoffTime())) {
						continue;
					}
					it.remove();
				}
			}
			db.dispatchChange(false, contactUri);
			syncState = SyncState.done;
		}
	}

	/**
	 * Defers a resync that has not started; resumeSyncIfWaiting picks it up.
	 */
	public void markSyncWaiting() {
		if(syncState == SyncState.none) {
			syncState = SyncState.wait;
		}
	}

	public void resumeSyncIfWaiting() {
		if(syncState == SyncState.wait) {
			syncState = SyncState.none;
			startDbResync();
		}
	}

	/**
	 * An empty, "Unavailable" or "Unknown" name takes the first entry. Otherwise exactly one entry
	 * must have that formatted name, ignoring case: two entries named "Ann Lee" give null, as does
	 * no match.
	 */
	public Contact findByCallLogName(List<Contact> contactInfos, String callLogName) {
		String givenName;
		Logger.debug("ContactsManager", "[CallLog-Filter]  filterCallLogResultsForContactInfo");
		if (contactInfos != null
				&& contactInfos.size() > 0) {
			Logger.debug("ContactsManager", "[CallLog-Filter]  calllog entry lookup returned the results");
			if( contactInfos.size() > 0 ) {
				Logger.debug("ContactsManager", "[CallLog-Filter]  calllog entry lookup started filtering based on the calllogName " + callLogName);
				if(TextUtils.isEmpty(callLogName) || "Unavailable".equalsIgnoreCase(callLogName) || "Unknown".equalsIgnoreCase(callLogName)) {
					return contactInfos.get(0);
				}
				int constantCount = 0;
				Contact contactInfo = null;
				for(Contact val : contactInfos) {
					givenName = AppUtils.formatDisplayName(val.getFirstName(), val.getLastName());
					Logger.debug("ContactsManager", "[CallLog-Filter]  calllog entry lookup filtering in process - contact: " + givenName + "CallLog name: " + callLogName);
					if (callLogName != null && callLogName.equalsIgnoreCase(givenName)) {
						Logger.debug("ContactsManager", "[CallLog-Filter]  calllog entry lookup match found " + val.getUserId());
						constantCount++;
						contactInfo = val;
					}
				}
				if( constantCount == 1 ) {
					return contactInfo;
				}
			}
		}
		return null;
	}

	/**
	 * First entry the predicate accepts; with no predicate simply the first entry, and null for an
	 * empty list or no match.
	 */
	public Contact findByPredicate(List<Contact> contactInfos, ContactInfoPredicate captor) {
		if (contactInfos != null && contactInfos.size() > 0) {
			if( captor == null ) {
				Logger.debug("ContactsManager", "[CallLog-Filter]  filterContactInfoWithPredicate no predicate has been set");
				return  contactInfos.get(0);
			}
			Logger.debug("ContactsManager", "[CallLog-Filter]  filterContactInfoWithPredicate filtering using predicate ");
			for (Contact contactInfo : contactInfos) {
				if (captor.matches(contactInfo)) {
					Logger.debug("ContactsManager", "[CallLog-Filter]  filterContactInfoWithPredicate predicate matched with contactInfo " + contactInfo.getUserId());
					return contactInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Same rules as findByCallLogName for stored contacts.
	 */
	public Contact2 findContactByCallLogName(List<Contact2> contacts, String callLogName) {
		String givenName;
		Logger.debug("ContactsManager", "[CallLog-Filter]  filterCallLogResults");
		if (contacts != null
				&& contacts.size() > 0) {
			Logger.debug("ContactsManager", "[CallLog-Filter]  calllog entry lookup returned the results");
			if( contacts.size() > 0 ) {
				Logger.debug("ContactsManager", "[CallLog-Filter]  calllog entry lookup started filtering based on the calllogName " + callLogName);
				if(TextUtils.isEmpty(callLogName) || "Unavailable".equalsIgnoreCase(callLogName) || "Unknown".equalsIgnoreCase(callLogName)) {
					return contacts.get(0);
				}
				int constantCount = 0;
				Contact2 contact = null;
				for(Contact2 val : contacts) {
					givenName = AppUtils.formatDisplayName(val.getFirstName(), val.getLastName());
					Logger.debug("ContactsManager", "[CallLog-Filter]  calllog entry lookup filtering in process - contact: " + givenName + "CallLog name: " + callLogName);
					if (callLogName != null && callLogName.equalsIgnoreCase(givenName)) {
						Logger.debug("ContactsManager", "[CallLog-Filter]  calllog entry lookup match found " + val.getContactId());
						constantCount++;
						contact = val;
					}
				}
				if( constantCount == 1 ) {
					return contact;
				}
			}
		}
		return null;
	}

	/**
	 * Prefers an entry in the signed-in user's group; only when the user has no group id is an
	 * entry with the same work number looked for. Null when neither matches.
	 */
	public Contact findMatchingContact(ArrayList<Contact> contactInfos) {
		if (contactInfos.size() > 0) {
			Contact selfContact = getInstance().getCurrentUser();
			String sel_groupId = null;
			String sel_dn = null;

			if (selfContact != null) {
				sel_groupId = selfContact.getGroupId();
				sel_dn = selfContact.getWorkNumber();
			}

			if (!TextUtils.isEmpty(sel_groupId)) {
				for (Contact se : contactInfos) {
					if (se != null && !TextUtils.isEmpty(se.getGroupId())
							&& se.getGroupId().equalsIgnoreCase(sel_groupId)) {
						return se;
					}
				}
			} else if (!TextUtils.isEmpty(sel_dn)) {
				for (Contact se : contactInfos) {
					if (se != null && !TextUtils.isEmpty(se.getWorkNumber()) && se.getWorkNumber().equalsIgnoreCase(sel_dn)) {
						return se;
					}
				}
			}
		}
		return null;

	}

	/**
	 * Picks the entry matching a call. With call numbers, each number in turn is tried against
	 * user id prefix, primary number and extension, so an earlier number wins; "2001" matches user
	 * id "2001@host". Without numbers the remote name is matched, and without either the entry in
	 * the signed-in user's group.
	 */
	public Contact findSearchMatch(ArrayList<Contact> allContactInfos, CallInfoLoader.CachedCallInfo cachedCallInfo) {
		String[] remoteUri;
		String remoteName;
		Logger.debug("ContactsManager", "[Call-Contact-lookup]  filterSearchResults started");
		if (allContactInfos.size() > 0) {
			Contact selfContact = getInstance().getCurrentUser();
			if (cachedCallInfo != null) {
				remoteUri = cachedCallInfo.getNumbers();
				remoteName = cachedCallInfo.getName();
			} else {
				remoteUri = null;
				remoteName = null;
			}

			Contact correctContact = null;

			if (remoteUri != null && remoteUri.length > 0) {
				Logger.debug("ContactsManager", "[Call-Contact-lookup]  filter using alternative uris");
				for (String uri : remoteUri) {
					Logger.debug("ContactsManager", "[Call-Contact-lookup]  filtering with alternative Uris " + uri);
					for (Contact contact : allContactInfos) {
						if (contact.getUserId() != null && contact.getUserId().startsWith(uri)) {
							Logger.debug("ContactsManager",
									"[Call-Contact-lookup]  match found for Id " + contact.getUserId());
							correctContact = contact;
							break;
						} else if (contact.getPrimaryNumber(false) != null
								&& contact.getPrimaryNumber(false).equalsIgnoreCase(uri)) {
							Logger.debug("ContactsManager", "[Call-Contact-lookup]  match found for default number"
									+ contact.getPrimaryNumber(false));
							correctContact = contact;
							break;
						} else if (contact.getExtension() != null
								&& contact.getExtension().equalsIgnoreCase(uri)) {
							Logger.debug("ContactsManager",
									"[Call-Contact-lookup]  match found for extension" + contact.getExtension());
							correctContact = contact;
							break;
						}
					}
					if (correctContact != null) {
						break;
					}
				}
			} else if (!TextUtils.isEmpty(remoteName)) {
				Logger.debug("ContactsManager", "[Call-Contact-lookup]  filter using remote displayname " + remoteName);
				for (Contact contact : allContactInfos) {
					String name = AppUtils.formatDisplayName(contact.getFirstName(), contact.getLastName());
					Logger.debug("ContactsManager", "[Call-Contact-lookup]  filter using remote displayname " + name);
					if (remoteName.equalsIgnoreCase(name)) {
						Logger.debug("ContactsManager", "[Call-Contact-lookup]  filter using remote displayname match found " + contact.getUserId());
						correctContact = contact;
						break;
					}
				}
			} else {
				String sel_groupId = null;
				if (selfContact != null) {
					sel_groupId = selfContact.getGroupId();
				}
				Logger.debug("ContactsManager", "[Call-Contact-lookup]  filter using groupId " + sel_groupId);
				if (!TextUtils.isEmpty(sel_groupId)) {
					for (Contact uri : allContactInfos) {
						if (!TextUtils.isEmpty(uri.getGroupId()) && uri.getGroupId().equalsIgnoreCase(sel_groupId)) {
							Logger.debug("ContactsManager", "[Call-Contact-lookup]  filter using groupId match found " + uri.getUserId());
							correctContact = uri;
							break;
						}
					}
				}
			}
			if (correctContact == null) {
				Logger.debug("ContactsManager","[Call-Contact-lookup] no match found, returning null");
			}
			return correctContact;
		}

		Logger.debug("ContactsManager","[Call-Contact-lookup] no match found, returning null");
		return null;
	}

	/**
	 * Paging state for one source. Two paginations are equal when their source is the same, so
	 * indexOf and contains find a source's entry whatever its counts.
	 */
	public static class SourcePagination extends Pagination implements Cloneable{
		private AccountType source;
		private int snapshotPage;
		public SourcePagination(AccountType source, int totalCount) {
			super(totalCount);
			this.source = source;
		}

		public void setSource(AccountType source) {
			this.source = source;
		}

		public AccountType getSource() {
			return source;
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if( obj == null )
				return false;
			if( !(obj instanceof SourcePagination))
				return false;
			SourcePagination pagination =(SourcePagination)obj;
			if( pagination.source == this.source )
				return true;
			return false;
		}

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		/**
		 * Records the offset about to be requested; until loadedCount changes, isLoadable is false
		 * so the same page is not requested twice. With 50 loaded the snapshot is 51; after 50
		 * more arrive nextPage is 101 and loading resumes.
		 */
		public void takeSnapshot() {
			snapshotPage = nextPage();
		}

		@Override
		public boolean isLoadable() {
			return (snapshotPage != nextPage());
		}
	}

	/**
	 * Counts of results loaded and available for one source.
	 */
	public static class Pagination {
		private int loadedCount;
		private int totalCount;

		public Pagination(int totalCount) {
			this.totalCount = totalCount;
		}

		public void setTotalCount(int totalCount) {
			this.totalCount = totalCount;
		}

		public int getTotalCount() {
			return totalCount;
		}

		public int getLoadedCount() {
			return loadedCount;
		}

		public void setLoadedCount(int loadedCount) {
			this.loadedCount = loadedCount;
		}

		/**
		 * True while loading is allowed and fewer results than the total are loaded: 100 of 120
		 * gives true, 120 of 120 gives false.
		 */
		public boolean hasMorePages() {
			return isLoadable() && ((loadedCount + 50) < totalCount
					|| loadedCount < totalCount);
		}

		/**
		 * One past the number loaded: 51 after 50 results. loadMoreData passes it to
		 * dispatchSearch.
		 */
		public int nextPage() {
			int nextPage = loadedCount + 1;
			return nextPage;
		}

		public boolean isLoadable() {
			return true;
		}
	}

	/**
	 * Stands between a search and its caller's listener, forwarding each callback and counting
	 * loaded and total results per source so more pages can be requested.
	 */
	public static class ContactSearchSession implements SearchListener {

		private SearchListener listener;
		private List<SourcePagination> sourcePages = new ArrayList<>();
		private List<AccountType> pendingSources = new ArrayList<>();
		private String searchText;
		private List<AccountType> searchSources;
		private Future searchFuture;
		private ContactSearchTask searchTask;
		private WeakReference<Context> contextRef;
		private ExecutorService executor;
		private boolean remote;

		/**
		 * Types 1 and 2 get two worker threads, type 3 one; any other type leaves the executor
		 * null.
		 */
		public ContactSearchSession(Context context, int searchType) {
			this.contextRef = new WeakReference<Context>(context);
			switch (searchType) {
				case 1:
				case 2:
					executor = Executors.newFixedThreadPool(2);
					break;
				case 3:
					executor = Executors.newSingleThreadExecutor();
					break;
			}
		}

		public void clearPages() {
			sourcePages.clear();
		}

		/**
		 * A search with a different text or source count cancels the running one. The session
		 * passes itself as the task's listener, so every result updates the paging counts before
		 * reaching the caller.
		 */
		public void startSearch(boolean isRemote, String searchText, List<AccountType> searchSources, SearchListener listener, boolean performLookup, int searchType) {
			if(isSearchChanged(searchText, searchSources)) {
				cancelSearch();
			}
			this.searchText = searchText;
			this.searchSources = searchSources;
			this.listener = listener;
			this.remote = isRemote;
			// Every requested source is pending until it reports through onSearchUpdated.
			pendingSources = new ArrayList<>(searchSources);
			Context context = this.contextRef.get();
			if (context != null) {
				searchTask = new ContactSearchTask(this.remote, context, searchText, searchSources,
						this, performLookup, searchType);
				searchFuture = executor.submit(searchTask);
			}
		}

		private void cancelSearch() {
			if(searchFuture != null) {
				searchFuture.cancel(true);
			}
		}

		/**
		 * A change of null-ness counts as changed. Otherwise the search is unchanged when the text
		 * matches ignoring case and the number of sources is the same, so a different set of the
		 * same size still counts as unchanged.
		 */
		private boolean isSearchChanged(String searchText, List<AccountType> searchSources) {
			int count = 0;
			if(this.searchText == null && searchText != null ||
					this.searchText != null && searchText == null) {
				return true;
			}
			if( searchText == null || this.searchText.equalsIgnoreCase(searchText)) {
				count++;
			}
			
			if( this.searchSources.size() == searchSources.size() ) {
				count++;
			}
			
			if(count == 2)
				return false;
			return true;
		}

		@Override
		public void onContactsFound(ArrayList<Contact> contactInfos, String filterString) {
            if( this.listener != null )
			    this.listener.onContactsFound(contactInfos, filterString);
		}

		@Override
		public void onSearchCompleted(ArrayList<Contact> contactInfos, List<AccountType> searchSources, String filterString) {
			Logger.debug("ContactsManager","onSearchCompleted");
            if( this.listener != null )
			    this.listener.onSearchCompleted(contactInfos, searchSources, filterString);
		}
		
		/**
		 * Clears the source from pending and adds the result count to its pagination. An existing
		 * pagination keeps its first total; a new one takes this total. For example 50 results of
		 * 120 create a pagination with 50 loaded, and a later 50 raise it to 100.
		 */
		@Override
		public void onSearchUpdated(ArrayList<Contact> contactInfos, String filterString, AccountType searchSource, int totalCount) {
			Logger.debug("ContactsManager","onSearchUpdated"+searchSource);
			removePendingSource(searchSource);
			SourcePagination pagination = new SourcePagination(searchSource, totalCount);
			int index = this.sourcePages.indexOf(pagination);
			if (index != -1) {
				SourcePagination oldPagination = this.sourcePages.get(index);
				if(contactInfos != null) {
					oldPagination.setLoadedCount(oldPagination
							.getLoadedCount() + contactInfos.size());
				}
			} else {
				pagination.setSource(searchSource);
				pagination.setTotalCount(totalCount);
				if(contactInfos != null) {
					pagination.setLoadedCount(contactInfos.size());
				}
				this.sourcePages.add(pagination);
			}
            if( this.listener != null )
			    this.listener.onSearchUpdated(contactInfos, filterString, searchSource, totalCount);
		}

		private void removePendingSource(AccountType accountType) {
			for(ListIterator<AccountType> listIterator = pendingSources.listIterator();
					listIterator.hasNext();) {
				AccountType source = listIterator.next();
				if( source.equals(accountType)) {
					listIterator.remove();
				}
			}
		}

		/**
		 * Clears all pending sources so hasMoreResults can answer again, then forwards the error.
		 */
		@Override
		public void onError(XsiException e) {
			Logger.debug("ContactsManager","onSearchFailed");
			pendingSources = new ArrayList<>();
			if (this.listener != null) {
				this.listener.onError(e);
			}
		}

		/**
		 * False while any source is still pending, true while a requested source has not reported
		 * yet, otherwise true when any source has loaded less than its total.
		 */
		public boolean hasMoreResults() {
			if( pendingSources.size() > 0  ) {
				return false;
			}
			if( this.searchSources.size() != this.sourcePages.size() ) {
				return true;
			}
			for(SourcePagination pagination : this.sourcePages ) {
				if( pagination.getLoadedCount() < pagination.getTotalCount() ) {
					return true;
				}
			}
			return false;
		}

		/**
		 * For each source with more pages: when online it is marked pending, its next page is
		 * requested on its own and a snapshot is taken; when offline empty results are reported
		 * for it. When no source had more, sources that never reported are requested from the
		 * start.
		 */
		public void loadMoreData() {
			boolean hasMore = false;
			for(SourcePagination pagination : this.sourcePages ) {
				if( pagination.hasMorePages() ) {
					if( NetworkState.getInstance().isConnected( contextRef.get())) {
						Logger.debug("ContactsManager","loadMoreData :: "+pagination.getSource());
						pendingSources.add(pagination.getSource());
						ContactsManager.getInstance().dispatchSearch(this.remote, this.searchText,
								Collections.singletonList(pagination.getSource()), this,
								pagination.nextPage(), false);
						takePageSnapshot(pagination);
					} else {
						if( listener != null) {
							listener.onSearchUpdated(new ArrayList<Contact>(), searchText, pagination.getSource(), 0);
							listener.onSearchCompleted(new ArrayList<Contact>(), Arrays.asList(pagination.getSource()), searchText);
						}
					}
					hasMore = true;
				}
			}

			if( !hasMore && this.searchSources.size() != this.sourcePages.size() ) {
				for(AccountType accountType : this.searchSources) {
					SourcePagination pagination = new SourcePagination(accountType, 0);
					if( !this.sourcePages.contains(pagination)) {
						Logger.debug("ContactsManager","loadMoreData of "+accountType);
						pendingSources.add(accountType);
						ContactsManager.getInstance().dispatchSearch(this.remote, this.searchText,
								Collections.singletonList(accountType), this,
								0, false);
					}
				}
			}
		}

		/**
		 * Snapshots the stored pagination for the same source, which is the one passed in when
		 * found.
		 */
		private void takePageSnapshot(SourcePagination pagination) {
			if (this.sourcePages == null || !this.sourcePages.contains(pagination))
				return;
			int index = this.sourcePages.indexOf(pagination);
			if( index != -1) {
				pagination = this.sourcePages.get(index);
				pagination.takeSnapshot();
			}
		}

		/**
		 * Iterates over a copy of the page list.
		 */
		public int getTotalCount() {
			int total = 0;
			if( this.sourcePages != null ) {
				List<SourcePagination> sourcePaginations = new ArrayList<>(this.sourcePages);
				for(SourcePagination pagination : sourcePaginations ) {
					total = total + pagination.getTotalCount();
				}
			}
			return total;
		}

		public int getTotalFor(AccountType account) {
			if( this.sourcePages != null ) {
				List<SourcePagination> sourcePaginations = new ArrayList<>(this.sourcePages);
				for(SourcePagination pagination : sourcePaginations ) {
					if(account.equals(pagination.source)) {
						return pagination.getTotalCount();
					}
				}
			}
			return 0;
		}

		public int getLoadedCount() {
			int loadedCount = 0;
			if( this.sourcePages != null ) {
				List<SourcePagination> sourcePaginations = new ArrayList<>(this.sourcePages);
				for(SourcePagination pagination : sourcePaginations ) {
					loadedCount = loadedCount + pagination.getLoadedCount();
				}
			}
			return loadedCount;
		}

		public int getLoadedFor(AccountType accountType) {
			if( this.sourcePages != null ) {
				List<SourcePagination> sourcePaginations = new ArrayList<>(this.sourcePages);
				for(SourcePagination pagination : sourcePaginations ) {
					if(accountType.equals(pagination.source)) {
						return pagination.getLoadedCount();
					}
				}
			}
			return 0;
		}

		/**
		 * True once every requested source has reported at least once.
		 */
		public boolean hasAllPages() {
			return this.sourcePages.size() == this.searchSources.size();
		}
	}
}
