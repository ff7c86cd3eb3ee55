/*
 * Maps Favorite objects to the FAVORITE table, where each contact id is the text primary key and
 * comes with an optional favorite sequence number. bindValues writes the two columns for inserts
 * and updates, and readEntity and readKey read them back from a cursor. getKey, hasKey and
 * updateKeyAfterInsert all take the key straight from the entity's id.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.umslibrary.model.Favorite;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "FAVORITE".
*/
public class FavoriteDao extends AbstractDao<Favorite, String> {

    public static final String TABLENAME = "FAVORITE";

    protected final boolean isEntityUpdateable()
    {
      return true;
    }

    /**
     * Properties of entity Favorite.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Primary-key flag true: CONTACT_ID is the key of both this DAO and the table, so two rows
         * can never share a contact id.
         */
        public final static Property contactId = new Property(0, String.class, "contactId", true, "CONTACT_ID");  
        /**
         * FAVORITE_SEQUENCE is filled from getSortOrder and read back through setSortOrder.
         */
        public final static Property favoriteSequence = new Property(1, Integer.class, "favoriteSequence", false, "FAVORITE_SEQUENCE");
    }

    public FavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"FAVORITE\" (" +
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: contactId
                "\"FAVORITE_SEQUENCE\" INTEGER);"); // 1: favoriteSequence
    }

    protected final void bindValues(SQLiteStatement stmt, Favorite entity) {
        // Cleared so that a null id or sort order is stored as NULL rather than the previous
        // entity's value. A null id is skipped here, but the NOT NULL key column then rejects the
        // write.
        stmt.clearBindings();
 
        String contactId = entity.getId();
        if (contactId != null) {
            stmt.bindString(1, contactId);
        }
 
        Integer favoriteSequence = entity.getSortOrder();
        if (favoriteSequence != null) {
            stmt.bindLong(2, favoriteSequence);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Favorite entity) {
        stmt.clearBindings();
 
        String contactId = entity.getId();
        if (contactId != null) {
            stmt.bindString(1, contactId);
        }
 
        Integer favoriteSequence = entity.getSortOrder();
        if (favoriteSequence != null) {
            stmt.bindLong(2, favoriteSequence);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first of the entity's columns, read at offset just as readEntity reads
        // it.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Favorite readEntity(Cursor cursor, int offset) {
        Favorite entity = new Favorite(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // contactId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // favoriteSequence
        );
        return entity;
    }
  
    @Override
    public void readEntity(Cursor cursor, Favorite entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setSortOrder(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
     }
    
    @Override
    protected final String updateKeyAfterInsert(Favorite entity, long rowId) {
        // The key is the text contact id supplied by the caller, so the SQLite rowId is not used
        // and the entity's existing id is returned.
        return entity.getId();
    }
    
    @Override
    public String getKey(Favorite entity) {
        if ( entity != null ) {
        	
        	return entity.getId();
        }
        else {
        	return null;
        }
    }

    /** True when the entity carries its key. */
    @Override
    public boolean hasKey(Favorite entity) {
        return entity.getId() != null;
    }

}
