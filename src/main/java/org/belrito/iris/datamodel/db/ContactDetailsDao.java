package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * Maps CONTACT_DETAILS rows to ContactProfile entities keyed by contactId. CONTACT_ID is the last
 * column here, so the key is at index 9 rather than 7.
 */
public class ContactDetailsDao extends org.a.a.a_2<ContactProfile, String> {

	public static final String TABLENAME = "CONTACT_DETAILS";

	public ContactDetailsDao(org.a.a.d.a_2 config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/**
	 * Creates the underlying database table.
	 */
	public static void createTable(org.a.a.b.a_2 db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.a("CREATE TABLE " + constraint + "\"CONTACT_DETAILS\" (" + //
				"\"DEPARTMENT\" TEXT," + // 0: department
				"\"HIRAGANA_FIRST_NAME\" TEXT," + // 1: hiraganaFirstName
				"\"HIRAGANA_LAST_NAME\" TEXT," + // 2: hiraganaLastName
				"\"IS_ENTERPRISE\" INTEGER," + // 3: isEnterprise
				"\"LOCATION\" TEXT," + // 4: location
				"\"SP_ENT_ID\" TEXT," + // 5: spEntId
				"\"TITLE\" TEXT," + // 6: title
				"\"USER_ID\" TEXT," + // 7: userId
				"\"WEB\" TEXT," + // 8: web
				"\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL );"); // 9: contactId
	}

	@Override
	protected final void a(org.a.a.b.c_2 stmt, ContactProfile entity) {
		stmt.d();

		String department = entity.getDepartment();
		if (department != null) {
			stmt.a(1, department);
		}

		String hiraganaFirstName = entity.getHiraganaFirstName();
		if (hiraganaFirstName != null) {
			stmt.a(2, hiraganaFirstName);
		}

		String hiraganaLastName = entity.getHiraganaLastName();
		if (hiraganaLastName != null) {
			stmt.a(3, hiraganaLastName);
		}

		Boolean isEnterprise = entity.getIsEnterprise();
		if (isEnterprise != null) {
			// IS_ENTERPRISE is stored as INTEGER, with 1 for true and 0 for false; a null Boolean
			// is stored as NULL.
			stmt.a(4, isEnterprise.booleanValue() ? 1L : 0L);
		}

		String location = entity.getLocation();
		if (location != null) {
			stmt.a(5, location);
		}

		String spEntId = entity.getSpEntId();
		if (spEntId != null) {
			stmt.a(6, spEntId);
		}

		String title = entity.getTitle();
		if (title != null) {
			stmt.a(7, title);
		}

		String userId = entity.getUserId();
		if (userId != null) {
			stmt.a(8, userId);
		}

		String web = entity.getWeb();
		if (web != null) {
			stmt.a(9, web);
		}

		// contactId is bound without a null check because CONTACT_ID is the NOT NULL primary key.
		stmt.a(10, entity.getContactId());
	}

	@Override
	protected final void a(SQLiteStatement stmt, ContactProfile entity) {
		// Clearing the bindings keeps a null field from reusing the previous entity's value, so it
		// is stored as NULL.
		stmt.clearBindings();

		String department = entity.getDepartment();
		if (department != null) {
			stmt.bindString(1, department);
		}

		String hiraganaFirstName = entity.getHiraganaFirstName();
		if (hiraganaFirstName != null) {
			stmt.bindString(2, hiraganaFirstName);
		}

		String hiraganaLastName = entity.getHiraganaLastName();
		if (hiraganaLastName != null) {
			stmt.bindString(3, hiraganaLastName);
		}

		Boolean isEnterprise = entity.getIsEnterprise();
		if (isEnterprise != null) {
			stmt.bindLong(4, isEnterprise.booleanValue() ? 1L : 0L);
		}

		String location = entity.getLocation();
		if (location != null) {
			stmt.bindString(5, location);
		}

		String spEntId = entity.getSpEntId();
		if (spEntId != null) {
			stmt.bindString(6, spEntId);
		}

		String title = entity.getTitle();
		if (title != null) {
			stmt.bindString(7, title);
		}

		String userId = entity.getUserId();
		if (userId != null) {
			stmt.bindString(8, userId);
		}

		String web = entity.getWeb();
		if (web != null) {
			stmt.bindString(9, web);
		}

		stmt.bindString(10, entity.getContactId());
	}

	@Override
	public String c(Cursor cursor, int offset) {
		return readContactId(cursor, offset);
	}

	@Override
	public ContactProfile d(Cursor cursor, int offset) {
		return readRow(cursor, offset);
	}

	public String readContactId(Cursor cursor, int offset) {
		// The key is the tenth column, so it is read at offset + 9.
		return cursor.getString(offset + 9);
	}

	public ContactProfile readRow(Cursor cursor, int offset) {
		ContactProfile entity = new ContactProfile( //
				cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // department
				cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // hiraganaFirstName
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // hiraganaLastName
				cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // isEnterprise
				cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // location
				cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // spEntId
				cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // title
				cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // userId
				cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // web
				cursor.getString(offset + 9) // contactId
		);
		return entity;
	}

	@Override
	public void a(Cursor cursor, ContactProfile entity, int offset) {
		entity.setDepartment(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
		entity.setHiraganaFirstName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setHiraganaLastName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		// This must decode the boolean in the same way as readRow, so that refreshing an entity
		// and loading it give equal values.
		entity.setIsEnterprise(cursor.isNull(offset + 3) ? null : Boolean.valueOf((cursor.getShort(offset + 3) != 0)));
		entity.setLocation(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setSpEntId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setTitle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setUserId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
		entity.setWeb(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setContactId(cursor.getString(offset + 9));
	}

	@Override
	protected final String a(ContactProfile entity, long rowId) {
		// The key comes from the entity itself, and the rowId SQLite assigns is ignored.
		return entity.getContactId();
	}

	@Override
	public String a(ContactProfile entity) {
		return entity == null ? null : entity.getContactId();
	}

	@Override
	protected final boolean a() {
		return true;
	}

	/**
	 * Properties of entity ContactProfile.<br/>
	 * Can be used for referencing column names.
	 */
	public static class Properties {
		public final static org.a.a.g department = new org.a.a.g(0, String.class, "department", false,
				"DEPARTMENT");
		public final static org.a.a.g hiraganaFirstName = new org.a.a.g(1, String.class,
				"hiraganaFirstName", false, "HIRAGANA_FIRST_NAME");
		public final static org.a.a.g hiraganaLastName = new org.a.a.g(2, String.class,
				"hiraganaLastName", false, "HIRAGANA_LAST_NAME");
		public final static org.a.a.g isEnterprise = new org.a.a.g(3, Boolean.class, "isEnterprise",
				false, "IS_ENTERPRISE");
		public final static org.a.a.g location = new org.a.a.g(4, String.class, "location", false,
				"LOCATION");
		public final static org.a.a.g spEntId = new org.a.a.g(5, String.class, "spEntId", false,
				"SP_ENT_ID");
		public final static org.a.a.g title = new org.a.a.g(6, String.class, "title", false, "TITLE");
		public final static org.a.a.g userId = new org.a.a.g(7, String.class, "userId", false, "USER_ID");
		public final static org.a.a.g web = new org.a.a.g(8, String.class, "web", false, "WEB");
		public final static org.a.a.g contactId = new org.a.a.g(9, String.class, "contactId", true,
				"CONTACT_ID");
	}

}
