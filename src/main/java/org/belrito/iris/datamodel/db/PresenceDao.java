/*
 * greenDAO mapping of ContactDetails to the PRESENCE table, which has a text key CONTACT_ID and
 * four nullable text columns. Column order is shared by Properties, createTable, both bindValues
 * methods and the cursor readers: property ordinal n is column n, cursor offset + n, and statement
 * parameter n + 1. Writes go through bindValues, reads through readKey and readEntity, and the key
 * is always the contact id, never a SQLite row id. Adding or moving a column means changing all of
 * these together.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PRESENCE": one row of messaging details per contact id.
 */
public class PresenceDao extends AbstractDao<ContactDetails, String> {

    public static final String TABLENAME = "PRESENCE";

    /**
     * Properties of entity ContactDetails.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the true flag mark the primary key; the ordinals must match the column
         * order in createTable.
         */
        public final static Property contactId = new Property(0, String.class, "contactId", true, "CONTACT_ID");
        public final static Property jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property webexGuid = new Property(2, String.class, "webexGuid", false, "WEBEX_GUID");
        public final static Property webexEmail = new Property(3, String.class, "webexEmail", false, "WEBEX_EMAIL");
        public final static Property displayName = new Property(4, String.class, "displayName", false, "DISPLAY_NAME");
    }

    public PresenceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating the table on a database that already has it does nothing
        // instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"PRESENCE\" (" +
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: contactId
                "\"JID\" TEXT," + // 1: jid
                "\"WEBEX_GUID\" TEXT," + // 2: webexGuid
                "\"WEBEX_EMAIL\" TEXT," + // 3: webexEmail
                "\"DISPLAY_NAME\" TEXT);"); // 4: displayName
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactDetails entity) {
        // Clears values from an earlier use of the same statement, so a null field below stays
        // unbound and is written as NULL rather than as the previous entity's value.
        stmt.clearBindings();
        // The key is bound without a null check; the column is NOT NULL, so contactId must be set
        // before a write.
        stmt.bindString(1, entity.getContactId());
        // Parameters are 1-based: jid is property 1 and so parameter 2.
        bindOptional(stmt, 2, entity.getJid());
        bindOptional(stmt, 3, entity.getWebexGuid());
        bindOptional(stmt, 4, entity.getWebexEmail());
        bindOptional(stmt, 5, entity.getDisplayName());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactDetails entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getContactId());
        // Same order as the columns after the key, so values[i] goes to parameter i + 2; for
        // example webexEmail, at i = 2, binds to parameter 4.
        String[] values = { entity.getJid(), entity.getWebexGuid(), entity.getWebexEmail(),
                entity.getDisplayName() };
        for (int i = 0; i < values.length; i++) {
            // A null value is skipped and stays unbound after clearBindings, which SQLite reads as
            // NULL.
            if (values[i] != null) {
                stmt.bindString(i + 2, values[i]);
            }
        }
    }

    private static void bindOptional(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column 0 of the row, counted from offset.
        return cursor.getString(offset + 0);
    }

    @Override
    public ContactDetails readEntity(Cursor cursor, int offset) {
        // contactId is read without a null check because the column is NOT NULL; every other
        // column maps SQL NULL to a Java null.
        return new ContactDetails(
            cursor.getString(offset + 0), // contactId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // webexGuid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // webexEmail
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // displayName
        );
    }

    @Override
    public void readEntity(Cursor cursor, ContactDetails entity, int offset) {
        entity.setContactId(cursor.getString(offset + 0));
        entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setWebexGuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setWebexEmail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDisplayName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final String updateKeyAfterInsert(ContactDetails entity, long rowId) {
        // Ignores rowId, since the key is the text contact id that was inserted, not the SQLite
        // row id.
        return entity.getContactId();
    }

    @Override
    public String getKey(ContactDetails entity) {
        // A null entity gives a null key instead of throwing.
        return entity != null ? entity.getContactId() : null;
    }

    @Override
    public boolean hasKey(ContactDetails entity) {
        // An entity without a contact id has no key.
        return entity.getContactId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
