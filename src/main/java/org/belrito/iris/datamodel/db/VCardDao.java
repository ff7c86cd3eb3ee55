/*
 * Maps VCardBean objects to rows of the VCARD table for greenDAO. It creates and clears the table,
 * adds three later columns, binds entity fields into statements, and reads rows back from cursors.
 * Every method shares the same column positions: a column's index in Properties and in the CREATE
 * statement is also its cursor offset, and its statement bind slot is that index plus one. The
 * primary key is the CONTACT_ID text column at index 6, which the entity reaches through getJid
 * and setJid, so every key method goes through jid. A change to the column list has to be made in
 * the same order in all of these places.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.logging.Logger;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "VCARD".
 */
public class VCardDao extends AbstractDao<VCardBean, String> {

    public static final String TABLENAME = "VCARD";

    /*
     * Properties of entity VCardBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column index, used for cursor offsets and, plus one, for bind
         * slots; the fourth argument marks the primary key, and only contactId sets it.
         */
        public final static Property sipUri = new Property(0, String.class, "sipURI", false, "SIP_URI");
        public final static Property confCall = new Property(1, String.class, "confCall", false, "CONF_CALL");
        public final static Property avatar = new Property(2, String.class, "avatar", false, "AVATAR");
        public final static Property mimeType = new Property(3, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property chat = new Property(4, String.class, "chat", false, "CHAT");
        public final static Property ts = new Property(5, Long.class, "ts", false, "TS");
        public final static Property contactId = new Property(6, String.class, "contactId", true, "CONTACT_ID");
        public final static Property platformSelection = new Property(7, String.class, "platformSelection", false, "PLATFORM_SELECTION");
        public final static Property webexMeetingsUrl = new Property(8, String.class, "webexMeetingsUrl", false, "WEBEX_MEETINGS_URL");
        public final static Property webexMeetingsSipUrl = new Property(9, String.class, "webexMeetingsSipUrl", false, "WEBEX_MEETINGS_SIP_URL");
    }

    public VCardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // A true ifNotExists yields CREATE TABLE IF NOT EXISTS, so creating a table that already
        // exists does nothing instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"VCARD\" (" + //
                "\"SIP_URI\" TEXT," + // 0: sipURI
                "\"CONF_CALL\" TEXT," + // 1: confCall
                "\"AVATAR\" TEXT," + // 2: avatar
                "\"MIME_TYPE\" TEXT," + // 3: mimeType
                "\"CHAT\" TEXT," + // 4: chat
                "\"TS\" INTEGER," + // 5: ts
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," + // 6: contactId
                "\"PLATFORM_SELECTION\" TEXT," + // 7: platformSelection
                "\"WEBEX_MEETINGS_URL\" TEXT," + // 8: webexMeetingsUrl
                "\"WEBEX_MEETINGS_SIP_URL\" TEXT );"); // 9: webexMeetingsSipUrl
    }
    
    /** Deletes all rows of the underlying database table. */
    public static void deleteAll(Database db) {
    	try {
    		// Errors are logged and swallowed, so callers get no signal that the delete failed.
    		db.execSQL("DELETE FROM VCARD");
    	} catch(Exception ex) {
    		Logger.error(VCardDao.class.getSimpleName(), ex.getMessage(), ex);
    	}    			
    }

    public static void addWebexColumns(Database db) {
      // All three ALTER statements share one try: if the first fails, for example because the
      // column already exists, the other two are not attempted. Any failure is logged at debug
      // level only.
      try {
        db.execSQL("ALTER TABLE \"VCARD\" ADD COLUMN \"PLATFORM_SELECTION\" TEXT");
        db.execSQL("ALTER TABLE \"VCARD\" ADD COLUMN \"WEBEX_MEETINGS_URL\" TEXT");
        db.execSQL("ALTER TABLE \"VCARD\" ADD COLUMN \"WEBEX_MEETINGS_SIP_URL\" TEXT");
      } catch (Exception ex) {
        // ignore
        Logger.debug("ContactAddressDao", ex.getMessage());
      }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VCardBean entity) {
        // Cleared first, so a null field leaves its slot NULL instead of keeping a value bound for
        // a previous entity.
        stmt.clearBindings();
 
        String sipURI = entity.getSipURI();
        if (sipURI != null) {
            stmt.bindString(1, sipURI);
        }
 
        String confCall = entity.getConfCall();
        if (confCall != null) {
            stmt.bindString(2, confCall);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(3, avatar);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(4, mimeType);
        }
 
        String chat = entity.getChat();
        if (chat != null) {
            stmt.bindString(5, chat);
        }
 
        Long ts = entity.getTs();
        if (ts != null) {
            stmt.bindLong(6, ts);
        }
        // The key is bound without a null check, and Android's statement binding rejects a null
        // string, so the entity must have its jid set before it is written.
        stmt.bindString(7, entity.getJid());
 
        String platformSelection = entity.getPlatformSelection();
        if (platformSelection != null) {
          stmt.bindString(8, platformSelection);
        }
 
        String webexMeetingsUrl = entity.getWebexMeetingsUrl();
        if (webexMeetingsUrl != null) {
          stmt.bindString(9, webexMeetingsUrl);
        }
 
        String webexMeetingsSipUrl = entity.getWebexMeetingsSipUrl();
        if (webexMeetingsSipUrl != null) {
          stmt.bindString(10, webexMeetingsSipUrl);
        }

    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VCardBean entity) {
        // Same bindings as the DatabaseStatement overload, slot for slot; the two overloads must
        // be kept identical.
        stmt.clearBindings();
 
        String sipURI = entity.getSipURI();
        if (sipURI != null) {
            stmt.bindString(1, sipURI);
        }
 
        String confCall = entity.getConfCall();
        if (confCall != null) {
            stmt.bindString(2, confCall);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(3, avatar);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(4, mimeType);
        }
 
        String chat = entity.getChat();
        if (chat != null) {
            stmt.bindString(5, chat);
        }
 
        Long ts = entity.getTs();
        if (ts != null) {
            stmt.bindLong(6, ts);
        }
        stmt.bindString(7, entity.getJid());
 
        String platformSelection = entity.getPlatformSelection();
        if (platformSelection != null) {
          stmt.bindString(8, platformSelection);
        }
 
        String webexMeetingsUrl = entity.getWebexMeetingsUrl();
        if (webexMeetingsUrl != null) {
          stmt.bindString(9, webexMeetingsUrl);
        }
 
        String webexMeetingsSipUrl = entity.getWebexMeetingsSipUrl();
        if (webexMeetingsSipUrl != null) {
          stmt.bindString(10, webexMeetingsSipUrl);
        }

    }

    @Override
    public String readKey(Cursor cursor, int offset) {
      // The key column is declared NOT NULL, so it is read without an isNull check.
      return cursor.getString(offset + 6);
    }

    @Override
    public VCardBean readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order; each nullable column maps SQL NULL to Java
        // null, and ts is read as a boxed Long. Example: with an offset of 3, the key is read from
        // cursor column 9.
        VCardBean entity = new VCardBean( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // sipURI
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // confCall
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // avatar
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mimeType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // chat
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // ts
            cursor.getString(offset + 6), // contactId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // platformSelection
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // webexMeetingsUrl
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // webexMeetingsSipUrl
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, VCardBean entity, int offset) {
        // Refreshes an existing instance in place with the same column mapping as the constructor
        // form, including overwriting its jid with the stored key.
        entity.setSipURI(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setConfCall(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAvatar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMimeType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setChat(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTs(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setJid(cursor.getString(offset + 6));
        entity.setPlatformSelection(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setWebexMeetingsUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setWebexMeetingsSipUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
    }
    
    @Override
     protected final String updateKeyAfterInsert(VCardBean entity, long rowId) {
        // The key is a text column supplied by the entity, so the SQLite rowId is ignored and the
        // entity's existing jid is returned.
        return entity.getJid();
    }
    
    @Override
    public String getKey(VCardBean entity) {
        // A null entity yields a null key rather than an exception.
        return  (entity != null) ? entity.getJid() : null;
    }
    
    @Override
	protected final boolean isEntityUpdateable() {
		// Returns a constant true for every VCardBean, as the value the AbstractDao base class
		// reads through this override.
		return true;
	}

    /** True when the entity carries its key. */
    @Override
    public boolean hasKey(VCardBean entity) {
        // Checks only that jid is non-null; the key's content is not examined.
        return entity.getJid() != null;
    }

}
