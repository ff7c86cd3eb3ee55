package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.umslibrary.model.Favorite;

/**
 * DAO for table "FAVORITE".
*/
public class FavoriteDao extends org.a.a.a_2<Favorite, String> {

    /**
     * Table name, matching the quoted name used in createTable.
     */
    public static final String TABLENAME = "FAVORITE";

    protected final boolean a()
    {
      return true;
    }

    /**
     * Properties of entity Favorite.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * contactId is marked as the primary key, so the DAO key type is String.
         */
        public final static org.a.a.g contactId = new org.a.a.g(0, String.class, "contactId", true, "CONTACT_ID");  
        public final static org.a.a.g favoriteSequence = new org.a.a.g(1, Integer.class, "favoriteSequence", false, "FAVORITE_SEQUENCE");
    }

    public FavoriteDao(org.a.a.d.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.a.a.b.a_2 db, boolean ifNotExists) {
        // With ifNotExists true, an existing FAVORITE table is left untouched.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.a("CREATE TABLE " + constraint + "\"FAVORITE\" (" +
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: contactId
                "\"FAVORITE_SEQUENCE\" INTEGER);"); // 1: favoriteSequence
    }

    /**
     * Null fields stay unbound after clearBindings and are stored as NULL. A null contactId leaves
     * the NOT NULL key unbound.
     */
    protected final void a(SQLiteStatement stmt, Favorite entity) {
        stmt.clearBindings();
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(1, contactId);
        }
 
        Integer favoriteSequence = entity.getFavoriteSequence();
        if (favoriteSequence != null) {
            stmt.bindLong(2, favoriteSequence);
        }
    }

    /**
     * Mirrors the SQLiteStatement binding. Keep positions 1 and 2 the same in both.
     */
    @Override
    protected final void a(org.a.a.b.c_2 stmt, Favorite entity) {
        stmt.d();
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.a(1, contactId);
        }
 
        Integer favoriteSequence = entity.getFavoriteSequence();
        if (favoriteSequence != null) {
            stmt.a(2, favoriteSequence);
        }
    }

    /**
     * Reads the key from column 0. It returns null when the column is NULL.
     */
    @Override
    public String c(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Favorite d(Cursor cursor, int offset) {
        Favorite entity = new Favorite(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // contactId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // favoriteSequence
        );
        return entity;
    }
  
    @Override
    public void a(Cursor cursor, Favorite entity, int offset) {
        entity.setContactId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setFavoriteSequence(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
     }
    
    /**
     * The key is the text contactId, so the insert row id is ignored.
     */
    @Override
    protected final String a(Favorite entity, long rowId) {
        return entity.getContactId();
    }
    
    /**
     * A null entity gives a null key instead of throwing.
     */
    @Override
    public String a(Favorite entity) {
        if ( entity != null ) {
        	
        	return entity.getContactId();
        }
        else {
        	return null;
        }
    }

}
