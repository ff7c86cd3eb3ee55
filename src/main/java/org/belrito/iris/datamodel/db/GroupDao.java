/*
 * Maps ContactGroup objects to the GROUP table, keyed by a text group id and holding a name and a
 * sequence number. bindValues and the readEntity methods move the three columns between objects
 * and SQL in the same order. readKey, getKey and updateKeyAfterInsert all use the group id as the
 * key. Each entity attached to this DAO also receives, through attachEntity, the DaoSession given
 * to the constructor.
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
 * DAO for table "GROUP".
*/
public class GroupDao extends AbstractDao<ContactGroup, String> {

    /**
     * GROUP is an SQL keyword, which is why createTable writes the name in double quotes as
     * "GROUP"; without the quotes the CREATE TABLE statement would not parse.
     */
    public static final String TABLENAME = "GROUP";

    protected final boolean isEntityUpdateable()
    {
      return true;
    }

    /**
     * Properties of entity ContactGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * groupId is the primary key; groupName and groupSequence are filled from getName and
         * getSortOrder.
         */
        public final static Property groupId = new Property(0, String.class, "groupId", true, "GROUP_ID");
        public final static Property groupName = new Property(1, String.class, "groupName", false, "GROUP_NAME");
        public final static Property groupSequence = new Property(2, Integer.class, "groupSequence", false, "GROUP_SEQUENCE");
    }

    /**
     * Kept so that every entity loaded through this DAO gets the session attached in attachEntity().
     */
    private DaoSession daoSession;


    public GroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }
    
    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP\" (" +
                "\"GROUP_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: groupId
                "\"GROUP_NAME\" TEXT," + // 1: groupName
                "\"GROUP_SEQUENCE\" INTEGER);"); // 2: groupSequence
    }

    protected final void bindValues(SQLiteStatement stmt, ContactGroup entity) {
        // Clearing keeps a null name or sequence from inheriting the previous entity's binding, so
        // skipped fields are stored as NULL. Bind index 1 is GROUP_ID, 2 is GROUP_NAME and 3 is
        // GROUP_SEQUENCE.
        stmt.clearBindings();
 
        String groupId = entity.getId();
        if (groupId != null) {
            stmt.bindString(1, groupId);
        }
 
        String groupName = entity.getName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
 
        Integer groupSequence = entity.getSortOrder();
        if (groupSequence != null) {
            stmt.bindLong(3, groupSequence);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactGroup entity) {
        stmt.clearBindings();
 
        String groupId = entity.getId();
        if (groupId != null) {
            stmt.bindString(1, groupId);
        }
 
        String groupName = entity.getName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
 
        Integer groupSequence = entity.getSortOrder();
        if (groupSequence != null) {
            stmt.bindLong(3, groupSequence);
        }
    }

    @Override
    protected final void attachEntity(ContactGroup entity) {
        // The superclass attach step runs first, and the session is set on the same instance
        // afterwards.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public ContactGroup readEntity(Cursor cursor, int offset) {
        // Column 0 is the key, 1 the name and 2 the sequence, each counted from offset; NULL
        // columns give null fields.
        ContactGroup entity = new ContactGroup(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // groupId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupName
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // groupSequence
        );
        return entity;
    }
  
    @Override
    public void readEntity(Cursor cursor, ContactGroup entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSortOrder(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    @Override
    protected final String updateKeyAfterInsert(ContactGroup entity, long rowId) {
        // The text group id comes from the caller, so rowId is not used and the entity's own id is
        // returned.
        return entity.getId();
    }
    
    @Override
    public String getKey(ContactGroup entity) {
        if ( entity != null ) {
        	return entity.getId();
        }
        else {
        	return null;
        }
    }

    /** True when the entity carries its key. */
    @Override
    public boolean hasKey(ContactGroup entity) {
        return entity.getId() != null;
    }

}
