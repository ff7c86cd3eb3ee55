/*
 * Maps ContactProfile entities to and from rows of the CONTACT_DETAILS table for greenDAO.
 * bindValues writes the ten columns into statement positions 1 to 10. readRow and readEntity
 * rebuild or refresh an entity from cursor indexes counted from an offset. The string contact id
 * is the primary key and, unlike most columns, comes last, at index 9. The nullable Boolean
 * isEnterprise is stored as an INTEGER holding 1, 0 or NULL.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ContactDetailsDao extends AbstractDao<ContactProfile, String> {

	public static final String TABLENAME = "CONTACT_DETAILS";

	public ContactDetailsDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/**
	 * Creates the underlying database table.
	 */
	public static void createTable(Database db, boolean ifNotExists) {
		// With ifNotExists true, an existing table is left alone; with false, a second call fails
		// in SQLite.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// The key column is declared last, so readContactId reads offset + 9 and bindValues binds
		// it at position 10. Adding a column in front of it shifts all three, along with the
		// Properties ordinals.
		db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_DETAILS\" (" + //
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
	protected final void bindValues(DatabaseStatement stmt, ContactProfile entity) {
		// The statement is reused across entities, and nulls are skipped rather than bound.
		// Clearing prevents a previous entity's value from leaking into a column that is null now,
		// so that column is stored as SQL NULL.
		stmt.clearBindings();

		// Each column is bound at its createTable index + 1. For example, DEPARTMENT is index 0,
		// so it binds at position 1.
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

		// A Boolean is stored as an integer: true becomes 1, false becomes 0. Null stays unbound
		// and is stored as NULL, so all three states survive a round trip.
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

		String title = entity.getEmail();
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

		// There is no null check because CONTACT_ID is NOT NULL. The contact id must be set before
		// binding.
		stmt.bindString(10, entity.getContactId());
	}

	@Override
	protected final void bindValues(SQLiteStatement stmt, ContactProfile entity) {
		// Mirrors the DatabaseStatement overload position for position; both must be changed
		// together.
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

		String title = entity.getEmail();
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
	public String readKey(Cursor cursor, int offset) {
		return readContactId(cursor, offset);
	}

	@Override
	public ContactProfile readEntity(Cursor cursor, int offset) {
		return readRow(cursor, offset);
	}

	public String readContactId(Cursor cursor, int offset) {
		// With offset 0 the key is at index 9; if a joined table's four columns come first, it is
		// at 13.
		return cursor.getString(offset + 9);
	}

	public ContactProfile readRow(Cursor cursor, int offset) {
		// A nullable column is checked with isNull before it is read, so SQL NULL maps to Java
		// null. For isEnterprise, any non-zero value reads as true: 1 gives true, 0 gives false,
		// and NULL gives null.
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
	public void readEntity(Cursor cursor, ContactProfile entity, int offset) {
		// Overwrites every field of the given entity in place, reading the same ten cursor indexes
		// as readRow.
		entity.setDepartment(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
		entity.setHiraganaFirstName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setHiraganaLastName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		// Decodes the integer the same way as readRow, then boxes it with Boolean.valueOf for the
		// setter.
		entity.setIsEnterprise(cursor.isNull(offset + 3) ? null : Boolean.valueOf((cursor.getShort(offset + 3) != 0)));
		entity.setLocation(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setSpEntId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setEmail(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setUserId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
		entity.setWeb(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setContactId(cursor.getString(offset + 9));
	}

	@Override
	protected final String updateKeyAfterInsert(ContactProfile entity, long rowId) {
		// The key is the entity's own contact id, so the rowId assigned on insert is ignored.
		return entity.getContactId();
	}

	@Override
	public String getKey(ContactProfile entity) {
		// A null entity yields a null key rather than an exception.
		return entity == null ? null : entity.getContactId();
	}

	@Override
	protected final boolean isEntityUpdateable() {
		// Returning true allows in-place updates through bindValues.
		return true;
	}

	/**
	 * Properties of entity ContactProfile.<br/>
	 * Can be used for referencing column names.
	 */
	public static class Properties {
		/**
		 * Each Property's ordinal must match its column index in createTable. contactId, at
		 * ordinal 9, is the only entry flagged as the primary key.
		 */
		public final static Property department = new Property(0, String.class, "department", false,
				"DEPARTMENT");
		public final static Property hiraganaFirstName = new Property(1, String.class,
				"hiraganaFirstName", false, "HIRAGANA_FIRST_NAME");
		public final static Property hiraganaLastName = new Property(2, String.class,
				"hiraganaLastName", false, "HIRAGANA_LAST_NAME");
		public final static Property isEnterprise = new Property(3, Boolean.class, "isEnterprise",
				false, "IS_ENTERPRISE");
		public final static Property location = new Property(4, String.class, "location", false,
				"LOCATION");
		public final static Property spEntId = new Property(5, String.class, "spEntId", false,
				"SP_ENT_ID");
		public final static Property title = new Property(6, String.class, "title", false, "TITLE");
		public final static Property userId = new Property(7, String.class, "userId", false, "USER_ID");
		public final static Property web = new Property(8, String.class, "web", false, "WEB");
		public final static Property contactId = new Property(9, String.class, "contactId", true,
				"CONTACT_ID");
	}

	/** True when the entity carries its key. */
	@Override
	public boolean hasKey(ContactProfile entity) {
		// Dereferences the entity directly, so a null entity throws NullPointerException, whereas
		// getKey returns null.
		return entity.getContactId() != null;
	}

}
