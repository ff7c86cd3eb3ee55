/*
 * Maps Contact2 entities to and from rows of the CONTACT table for greenDAO. It also migrates the
 * table between schema versions and looks contacts up by the unique PRIVATE_ID column. bindValues
 * writes the eleven columns by position, readRow and readEntity read them back from a cursor
 * offset, and the string contact id serves as the primary key. The DaoSession given to the
 * constructor is kept, and each entity the DAO attaches is handed that session. loadByPrivateId
 * builds its own parameterised SELECT and relies on greenDAO to return a single entity and close
 * the cursor.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import org.belrito.iris.util.PreferenceUtil;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.internal.SqlUtils;

public class ContactDao extends AbstractDao<Contact2, String> {

	public static final String TABLENAME = "CONTACT";

	/**
	 * The DAO keeps this session only so that attachEntity can pass it to each entity.
	 */
	private DaoSession daoSession;

	public ContactDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
		this.daoSession = daoSession;
	}

	/**
	 * Creates the underlying database table.
	 */
	public static void createTable(Database db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// COLLATE NOCASE makes key comparisons ignore ASCII letter case, so "Abc" and "abc" count
		// as the same contact id. Because PRIVATE_ID is UNIQUE, inserting a second row with the
		// same non-null privateId fails, while SQLite allows any number of NULLs. TYPE falls back
		// to 0 when an insert leaves it out.
		db.execSQL("CREATE TABLE " + constraint + "\"CONTACT\" (" + //
				"\"FIRSTNAME\" TEXT," + // 0: firstname
				"\"LASTNAME\" TEXT," + // 1: lastname
				"\"LAST_UPDATE_STAMP\" TEXT," + // 2: lastUpdateStamp
				"\"IMP_ID\" TEXT," + // 3: impId
				"\"EMAIL_ID\" TEXT," + // 4: emailId
				"\"PRIMARY_NUMBER\" TEXT," + // 5: primaryNumber
				"\"DISPLAY_NAME\" TEXT," + // 6: displayName
				"\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL COLLATE NOCASE ," + // 7:
																				// contactId
				"\"PRIVATE_ID\" TEXT UNIQUE ," + // 8: privateId
				"\"USER_ID\" TEXT," + // 9: userId
				"\"TYPE\" TEXT DEFAULT 0) ;"); // 10: type
	}

	/**
	 * The two branches are not exclusive. From version 5 or lower, both run: USER_ID is added, and
	 * then the table is dropped and rebuilt anyway. From versions 6 to 10 only the rebuild runs,
	 * and above 10 nothing changes.
	 */
	public static void upgradeTable(Database db, int oldVersion) {

		if (oldVersion <= 5) {

			db.execSQL("ALTER TABLE \"CONTACT\" " + " ADD COLUMN \"USER_ID\" TEXT");

		}

		if (oldVersion <= 10) {
			// Every stored contact row is lost. createTable is called with ifNotExists false,
			// which cannot collide here because the table has just been dropped. The
			// KEY_LAST_CONTACT_SYNC user preference is cleared in the same branch.
			db.execSQL("DROP TABLE \"CONTACT\" ");

			createTable(db, false);

			PreferenceUtil.removeUserPref("KEY_LAST_CONTACT_SYNC");

		}

	}

	@Override
	protected final void bindValues(DatabaseStatement stmt, Contact2 entity) {
		stmt.clearBindings();

		String firstname = entity.getFirstname();
		if (firstname != null) {
			stmt.bindString(1, firstname);
		}

		String lastname = entity.getLastname();
		if (lastname != null) {
			stmt.bindString(2, lastname);
		}

		// TextUtils.isEmpty covers both null and "". In either case the column gets the current
		// time in milliseconds as decimal text. The entity itself is not changed, so its in-memory
		// value stays empty while the row holds the stamp.
		String lastUpdateStamp = entity.getLastUpdated();
		stmt.bindString(3, TextUtils.isEmpty(lastUpdateStamp) ? String.valueOf(System.currentTimeMillis())
				: lastUpdateStamp);

		String impId = entity.getImpId();
		if (impId != null) {
			stmt.bindString(4, impId);
		}

		String emailId = entity.getEmailId();
		if (emailId != null) {
			stmt.bindString(5, emailId);
		}

		String primaryNumber = entity.getPrimaryNumber();
		if (primaryNumber != null) {
			stmt.bindString(6, primaryNumber);
		}

		String displayName = entity.getDisplayName();
		if (displayName != null) {
			stmt.bindString(7, displayName);
		}

		// There is no null check because CONTACT_ID is NOT NULL. The contact id must be set before
		// binding.
		stmt.bindString(8, entity.getContactId());

		String privateId = entity.getPrivateId();
		if (privateId != null) {
			stmt.bindString(9, privateId);
		}

		String userId = entity.getUserId();
		if (userId != null) {
			stmt.bindString(10, userId);
		}

		// The Integer type is widened for bindLong into the TYPE column. If it is null, the
		// position is left unbound and the value is stored as NULL.
		Integer type = entity.getType();
		if (type != null) {
			stmt.bindLong(11, type.intValue());
		}
	}

	@Override
	protected final void bindValues(SQLiteStatement stmt, Contact2 entity) {
		stmt.clearBindings();

		String firstname = entity.getFirstname();
		if (firstname != null) {
			stmt.bindString(1, firstname);
		}

		String lastname = entity.getLastname();
		if (lastname != null) {
			stmt.bindString(2, lastname);
		}

		String lastUpdateStamp = entity.getLastUpdated();
		stmt.bindString(3, TextUtils.isEmpty(lastUpdateStamp) ? String.valueOf(System.currentTimeMillis())
				: lastUpdateStamp);

		String impId = entity.getImpId();
		if (impId != null) {
			stmt.bindString(4, impId);
		}

		String emailId = entity.getEmailId();
		if (emailId != null) {
			stmt.bindString(5, emailId);
		}

		String primaryNumber = entity.getPrimaryNumber();
		if (primaryNumber != null) {
			stmt.bindString(6, primaryNumber);
		}

		String displayName = entity.getDisplayName();
		if (displayName != null) {
			stmt.bindString(7, displayName);
		}

		stmt.bindString(8, entity.getContactId());

		String privateId = entity.getPrivateId();
		if (privateId != null) {
			stmt.bindString(9, privateId);
		}

		String userId = entity.getUserId();
		if (userId != null) {
			stmt.bindString(10, userId);
		}

		Integer type = entity.getType();
		if (type != null) {
			stmt.bindLong(11, type.intValue());
		}
	}

	@Override
	protected final void attachEntity(Contact2 entity) {
		// After the base class's own attach handling, the entity receives the session stored by
		// the constructor.
		super.attachEntity(entity);
		entity.attach(daoSession);
	}

	@Override
	public String readKey(Cursor cursor, int offset) {
		return readContactId(cursor, offset);
	}

	@Override
	public Contact2 readEntity(Cursor cursor, int offset) {
		return readRow(cursor, offset);
	}

	public String readContactId(Cursor cursor, int offset) {
		// The key sits at cursor index offset + 7, for example 7 when this table's columns start
		// the cursor.
		return cursor.getString(offset + 7);
	}

	public Contact2 readRow(Cursor cursor, int offset) {

		Integer type = null;
		if (!cursor.isNull(offset + 10)) {
			type = cursor.getInt(offset + 10);
		}

		Contact2 entity = new Contact2( //
				cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // firstname
				cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // lastname
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lastUpdateStamp
				cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // impId
				cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // emailId
				cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // primaryNumber
				cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // displayName
				cursor.getString(offset + 7), // contactId
				cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // privateId
				cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // userId
				type.intValue() // type
		);
		entity.setImpId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setDisplayName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, Contact2 entity, int offset) {
		// Refreshes an existing entity in place from the same eleven cursor indexes that readRow
		// uses.
		entity.setFirstname(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
		entity.setLastname(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setLastUpdated(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setImpId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setEmailId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setPrimaryNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setDisplayName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setContactId(cursor.getString(offset + 7));
		entity.setPrivateId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setUserId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		Integer type = null;
		if (!cursor.isNull(offset + 10)) {
			type = cursor.getInt(offset + 10);
		}
		entity.setType(type.intValue());
	}

	@Override
	protected final String updateKeyAfterInsert(Contact2 entity, long rowId) {
		// The key comes from the entity itself, so the SQLite rowId is ignored.
		return entity.getContactId();
	}

	@Override
	public String getKey(Contact2 entity) {
		// A null entity yields a null key rather than an exception.
		return entity == null ? null : entity.getContactId();
	}

	/**
	 * Despite the parameter name, the value is matched against the PRIVATE_ID column. A null
	 * argument returns null without running a query.
	 */
	public Contact2 loadByPrivateId(String userId) {
		// Throws unless the entity has exactly one primary-key property, which here is contactId.
		assertSinglePk();
		if (userId == null) {
			return null;
		}

		if (identityScope != null) {
			Contact2 identityScopeObject = identityScope.get(userId);
			if (identityScopeObject != null) {
				return identityScopeObject;
			}
		}

		// The final true requests SELECT DISTINCT over all columns under alias T. The generated
		// text ends in a space, so "WHERE " can be appended directly.
		String sql = SqlUtils.createSqlSelect(TABLENAME, "T", getAllColumns(), true);
		StringBuilder builder = new StringBuilder(sql);
		builder.append("WHERE ");
		// Appends the condition T."PRIVATE_ID"=? with a placeholder, so the looked-up value is
		// never spliced into the SQL text.
		SqlUtils.appendColumnsEqValue(builder, "T", new String[] { Properties.privateId.columnName });
		String sql2 = builder.toString();

		String[] selectionArg = new String[] { userId };

		// The value is passed as a selection argument and bound to that single placeholder.
		Cursor cursor = db.rawQuery(sql2, selectionArg);

		// Returns null when no row matches and closes the cursor. The UNIQUE constraint on
		// PRIVATE_ID keeps a match to at most one row.
		return loadUniqueAndCloseCursor(cursor);
	}

	@Override
	protected final boolean isEntityUpdateable() {
		// Returning true lets the framework update existing rows through bindValues.
		return true;
	}

	/**
	 * Properties of entity Contact2.<br/>
	 * Can be used for referencing column names.
	 */
	public static class Properties {
		/**
		 * Each Property's ordinal must equal its column index in createTable. contactId is the
		 * only entry flagged as the primary key.
		 */
		public final static Property firstname = new Property(0, String.class, "firstname", false,
				"FIRSTNAME");
		public final static Property lastname = new Property(1, String.class, "lastname", false,
				"LASTNAME");
		public final static Property lastUpdateStamp = new Property(2, String.class,
				"lastUpdateStamp", false, "LAST_UPDATE_STAMP");
		public final static Property impId = new Property(3, String.class, "impId", false,
				"IMP_ID");
		public final static Property emailId = new Property(4, String.class, "emailId", false,
				"EMAIL_ID");
		public final static Property primaryNumber = new Property(5, String.class, "primaryNumber",
				false, "PRIMARY_NUMBER");
		public final static Property displayName = new Property(6, String.class, "displayName",
				false, "DISPLAY_NAME");
		public final static Property contactId = new Property(7, String.class, "contactId", true,
				"CONTACT_ID");
		public final static Property privateId = new Property(8, String.class, "privateId", false,
				"PRIVATE_ID");
		public final static Property userId = new Property(9, String.class, "userId", false, "USER_ID");
		public final static Property type = new Property(10, String.class, "type", false, "TYPE");
	}

	/** True when the entity carries its key. */
	@Override
	public boolean hasKey(Contact2 entity) {
		// Unlike getKey, this dereferences the entity directly, so a null entity throws
		// NullPointerException.
		return entity.getContactId() != null;
	}

}
