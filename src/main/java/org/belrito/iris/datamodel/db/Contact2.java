/*
 * Represents a contact as a serializable greenDAO-style entity whose profile, address, presence
 * and phone numbers are loaded lazily through a DaoSession. attach must be called first: each lazy
 * getter checks assertAttached before a load, queries the matching DAO with contactId as the key,
 * and caches the result together with the key it was loaded for. The matching setters store the
 * related object and copy its key back into contactId, so a set followed by a get needs no reload.
 * Presence also feeds getDisplayName, and loadPresence falls back to the application's
 * CallLogDatabase when the DAO path throws. A second set of accessors maps DAO column names onto
 * the same fields by position.
 */
package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.belrito.android.logging.Logger;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.AppUtils;
import org.greenrobot.greendao.DaoException;

public class Contact2 implements Serializable {
	/**
	 * Transient, so a deserialized copy starts detached and must be attached again before any
	 * getter that needs a load.
	 */
	private transient DaoSession daoSession;
	private transient ContactDao contactDao;
	private String firstName;
	private String lastName;
	private String company;
	private String displayName;
	private String email;
	private String phone;
	private String mobilePhone;
	private String photoUrl;
	private int sourceType;
	private String contactId;
	private String sipUri;
	private String impId;
	private ContactProfile profile;
	/**
	 * Each cached key records the contactId its object was loaded for, and null means nothing has
	 * been loaded. Being transient, it is null after deserialization, so the next getter reloads
	 * even though the object field itself was serialized.
	 */
	private transient String cachedProfileKey;
	private ContactAddress address;
	private transient String cachedAddressKey;
	private ContactDetails presence;
	private transient String cachedPresenceKey;
	/**
	 * Null means not yet loaded; getPhoneNumbers fills it once, and resetPhoneNumbers clears it to
	 * force a new query.
	 */
	private List<ContactPhoneNumber> phoneNumbers;
	public static final String TAG = "c";

	public Contact2() {
	}

	public Contact2(String firstName,
			String lastName,
			String company,
			String displayName,
			String email,
			String phone,
			String mobilePhone,
			String contactId,
			String sipUri,
			String photoUrl,
			int sourceType) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.company = company;
		this.displayName = displayName;
		this.email = email;
		this.phone = phone;
		this.mobilePhone = mobilePhone;
		this.contactId = contactId;
		this.sipUri = sipUri;
		this.photoUrl = photoUrl;
		this.sourceType = sourceType;
	}

	public void attach(DaoSession daoSession) {
		// Passing null detaches the entity, after which any lazy getter that needs a load throws
		// DaoException.
		this.daoSession = daoSession;
		this.contactDao = (daoSession != null ? daoSession.getContactDao() : null);
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCompany() {
		return this.company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDisplayName() {
		// Starts from the stored name and replaces it only when presence is enabled and the
		// presence record has a non-null display name.
		String updatedName = this.displayName;
		try {
			if (AppUtils.isPresenceEnabled()) {
				ContactDetails presence = loadPresence(true);
				if ((presence != null) &&
								(presence.getDisplayName() != null)) {
					updatedName = presence.getDisplayName();
				}
			}
		} catch (Exception ex) {
			// Any exception, such as one from the fallback lookup in loadPresence, makes this
			// return null rather than the stored name, so callers must handle null.
			Logger.error(TAG, ex.getMessage(), ex);
			return null;
		}
		return updatedName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobilePhone() {
		return this.mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getPhotoUrl() {
		return this.photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public int getSourceType() {
		return this.sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public String getContactId() {
		// Maps a null id to the empty string, which is what equals compares against; the lazy
		// getters read the raw field instead.
		return this.contactId == null ? "" : this.contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getSipUri() {
		return this.sipUri;
	}

	public void setSipUri(String sipUri) {
		this.sipUri = sipUri;
	}

	/*
	 * The accessors below are the names ContactDao uses. Its constructor fills the fields by
	 * column position, so each pair reads and writes the field of that position.
	 */

	public String getFirstname() {
		return this.firstName;
	}

	public void setFirstname(String firstname) {
		this.firstName = firstname;
	}

	public String getLastname() {
		return this.lastName;
	}

	public void setLastname(String lastname) {
		this.lastName = lastname;
	}

	public String getLastUpdated() {
		return this.company;
	}

	public void setLastUpdated(String lastUpdated) {
		this.company = lastUpdated;
	}

	public String getImpId() {
		return this.impId;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}

	public String getEmailId() {
		return this.email;
	}

	public void setEmailId(String emailId) {
		this.email = emailId;
	}

	public String getPrimaryNumber() {
		return this.phone;
	}

	public void setPrimaryNumber(String primaryNumber) {
		this.phone = primaryNumber;
	}

	public String getPrivateId() {
		return this.sipUri;
	}

	public void setPrivateId(String privateId) {
		this.sipUri = privateId;
	}

	public String getUserId() {
		return this.photoUrl;
	}

	public void setUserId(String userId) {
		this.photoUrl = userId;
	}

	/**
	 * Autoboxes the int sourceType, so this never returns null.
	 */
	public Integer getType() {
		return this.sourceType;
	}

	public void setType(int type) {
		this.sourceType = type;
	}

	public ContactProfile getProfile() {
		String __key = this.contactId;
		// A load happens when nothing is cached or when the cached key is not the same String
		// object as contactId. setProfile stores that very object as the key, so the next call
		// returns the set profile without a query.
		if ((this.cachedProfileKey == null) || (this.cachedProfileKey != __key)) {
			// Checked only when a load is needed, so a profile that is already cached is still
			// returned after detaching.
			assertAttached();
			ContactProfile profileNew = this.daoSession.getContactProfileDao().load(__key);
			// The load runs outside the lock; only the paired write of object and key is
			// synchronized, so the two are written together under the instance lock.
			synchronized (this) {
				this.profile = profileNew;
				this.cachedProfileKey = __key;
			}
		}
		return this.profile;
	}

	public void setProfile(ContactProfile profile) {
		if (profile == null) {
			// Null is rejected because the relation writes the profile's key into contactId.
			throw new DaoException("To-one property 'contactId' has not-null constraint; cannot set to-one to null");
		}
		synchronized (this) {
			this.profile = profile;
			// The profile's key is held in statusMessage, which ContactProfile also exposes as
			// getContactId. The new contactId also becomes the cache key, so the next getProfile
			// skips the load.
			this.contactId = profile.getStatusMessage();
			this.cachedProfileKey = this.contactId;
		}
	}

	public ContactAddress getAddress() {
		String __key = this.contactId;
		// Same caching rule as getProfile, keyed by contactId against ContactAddressDao.
		if ((this.cachedAddressKey == null) || (this.cachedAddressKey != __key)) {
			assertAttached();
			ContactAddress addressNew = this.daoSession.getContactAddressDao().load(__key);
			synchronized (this) {
				this.address = addressNew;
				this.cachedAddressKey = __key;
			}
		}
		return this.address;
	}

	public void setAddress(ContactAddress address) {
		if (address == null) {
			throw new DaoException("To-one property 'contactId' has not-null constraint; cannot set to-one to null");
		}
		synchronized (this) {
			this.address = address;
			// The address's key is held in label, which ContactAddress also exposes as
			// getContactId.
			this.contactId = address.getLabel();
			this.cachedAddressKey = this.contactId;
		}
	}

	public ContactDetails loadPresence(boolean isUseByRaven) {
		try {
			// Only when getPresence throws, for example when detached, is the fallback lookup
			// used.
			return getPresence();
		} catch (Exception ex) {
			// Detached from the DAO context: fall back to the application's lookup
			if (isUseByRaven) {
				// The cast to IrisApp is not guarded here, so a failure propagates to the caller,
				// and getDisplayName turns it into null.
				Context context = AppUtils.getAppContext().getApplicationContext();
				CallLogDatabase cdb = ((IrisApp) context).getDatabase();
				if (cdb != null) {
					// The lookup uses photoUrl, the field that getUserId also reads, and impId.
					// When isUseByRaven is false or no database is available, null is returned.
					return cdb.findContactDetails(this.photoUrl, this.impId);
				}
			}
		}
		return null;
	}

	public ContactDetails getPresence() {
		String __key = this.contactId;
		// Same caching rule as getProfile. A null result is cached too, so a missing presence row
		// is not queried again until contactId changes.
		if ((this.cachedPresenceKey == null) || (this.cachedPresenceKey != __key)) {
			assertAttached();
			ContactDetails presenceNew = this.daoSession.getPresenceDao().load(__key);
			synchronized (this) {
				this.presence =  presenceNew;
				this.cachedPresenceKey = __key;
			}
		}
		return this.presence;
	}

	public void setPresence(ContactDetails presence) {
		if (presence == null) {
			throw new DaoException("To-one property 'contactId' has not-null constraint; cannot set to-one to null");
		}
		synchronized (this) {
			this.presence = presence;
			// The presence record supplies its own contactId, which becomes both the entity key
			// and the cache key.
			String name = presence.getContactId();
			this.contactId = name;
			this.cachedPresenceKey = name;
		}
	}

	public void setPhoneNumbers(List<ContactPhoneNumber> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public List<ContactPhoneNumber> getPhoneNumbers() {
		if (this.phoneNumbers == null) {
			assertAttached();
			// Queried outside the lock, so two threads may both run the query; the re-check below
			// lets only the first one fill the list.
			List<ContactPhoneNumber> phoneNumbersNew = this.daoSession.getContactPhoneNumberDao().queryByContactId(this.contactId);
			synchronized (this) {
				if (this.phoneNumbers == null) {
					this.phoneNumbers = new ArrayList();
					for (ContactPhoneNumber pn : phoneNumbersNew) {
						// Entries with a null or empty number are dropped, so the cached list may
						// be shorter than the query result. setPhoneNumbers applies no such
						// filter.
						if (!TextUtils.isEmpty(pn.getNumber())) {
							this.phoneNumbers.add(pn);
						}
					}
				}
			}
		}
		return this.phoneNumbers;
	}

	public synchronized void resetPhoneNumbers() {
		this.phoneNumbers = null;
	}

	private void assertAttached() {
		// Tests contactDao, not daoSession; attach sets both together.
		if (this.contactDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
	}

	@Override
	public boolean equals(Object arg0) {
		try {
			// Case-insensitive match on contactId. A null argument, an argument that is not a
			// Contact2, or a null contactId on this object throws inside the try and ends as a
			// logged false. A null id on the other side compares as the empty string.
			if (this.contactId.equalsIgnoreCase(((Contact2) arg0).getContactId())) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			Logger.error(TAG, ex.getMessage(), ex);
		}
		return false;
	}

	public String toDisplayString() {
		return AppUtils.formatContactName(this, false);
	}
}
