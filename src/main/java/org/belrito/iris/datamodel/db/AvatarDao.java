package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import com.belrito.android.logging.Logger;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "AVATAR".
 */
public class AvatarDao extends AbstractDao<Avatar, String> {

    /**
     * Used by deleteAll and must stay equal to the table name quoted in createTable.
     */
    public static final String TABLENAME = "AVATAR";

    /**
     * Properties of entity Avatar.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the cursor column read by readKey and readEntity, and it is one less than
         * the bind index. Key at 0 binds at 1, and Timestamp at 4 binds at 5. The true flag marks
         * Key as the primary key.
         */
        public final static Property Key = new Property(0, String.class, "Key", true, "KEY");
        public final static Property Path = new Property(1, String.class, "Path", false, "PATH");
        public final static Property MimeType = new Property(2, String.class, "MimeType", false, "MIME_TYPE");
        public final static Property Size = new Property(3, Long.class, "Size", false, "SIZE");
        public final static Property Timestamp = new Property(4, Long.class, "Timestamp", false, "TIMESTAMP");
    }
    
    public AvatarDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, the CREATE statement fails when AVATAR already exists. With
        // true, an existing table and its schema are left as they are.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"AVATAR\" (" +
                "\"KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"PATH\" TEXT," + // 1: path
                "\"MIME_TYPE\" TEXT," + // 2: mimeType
                "\"SIZE\" INTEGER," + // 3: size
                "\"TIMESTAMP\" INTEGER);"); // 4: timestamp
    }

    /** Deletes all rows of the underlying table; failures are only logged. */
    public static void deleteAll(Database db) {
        try {
            db.execSQL("DELETE FROM " + TABLENAME);
        } catch (Exception e) {
            // The exception is swallowed, so a caller cannot tell a failed delete from a
            // successful one.
            Logger.error("AvatarDao", e.getMessage(), e);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Avatar entity) {
        stmt.clearBindings();
        // The key is bound without a null check, and KEY is declared NOT NULL, so an entity
        // without a key cannot be stored.
        stmt.bindString(1, entity.getKey());
 
        // Null fields are skipped rather than bound, so the parameter stays NULL in the stored
        // row.
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(3, mimeType);
        }
 
        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(5, timestamp);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Avatar entity) {
        // Bindings are reset first so that a field skipped below cannot carry over the value bound
        // for the previous entity.
        stmt.clearBindings();
        stmt.bindString(1, entity.getKey());
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(3, mimeType);
        }
 
        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }
        
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(5, timestamp);
        }
    }

    /** Reads the primary key of the row at the given column offset. */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // There is no isNull check because KEY is declared NOT NULL.
        return cursor.getString(offset + 0);
    }    

    /** Creates an Avatar from the row at the given column offset. */
    @Override
    public Avatar readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal, so with offset 3 the path comes from column 4.
        // NULL numbers become null rather than 0.
        Avatar entity = new Avatar(
            cursor.getString(offset + 0), // key
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mimeType
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // size
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // timestamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Avatar entity, int offset) {
        entity.setKey(cursor.getString(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMimeType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSize(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setTimestamp(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Avatar entity, long rowId) {
        // Rows are identified by the text key, so rowId is ignored and the entity keeps its own
        // key.
        return entity.getKey();
    }
    
    /** Returns the key of the given entity, or null for a null entity. */
    public String getKey(Avatar entity) {
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    

    /** True when the entity carries its key. */
    @Override
    public boolean hasKey(Avatar entity) {
        return entity.getKey() != null;
    }

}
