package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "GROUP".
*/
public class GroupDao extends org.a.a.a_2<ContactGroup, String> {

    /**
     * GROUP is an SQL keyword, which is why createTable quotes the table name.
     */
    public static final String TABLENAME = "GROUP";

    protected final boolean a()
    {
      return true;
    }

    /**
     * Properties of entity ContactGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * groupId is the primary key, so the DAO key type is String.
         */
        public final static org.a.a.g groupId = new org.a.a.g(0, String.class, "groupId", true, "GROUP_ID");
        public final static org.a.a.g groupName = new org.a.a.g(1, String.class, "groupName", false, "GROUP_NAME");
        public final static org.a.a.g groupSequence = new org.a.a.g(2, Integer.class, "groupSequence", false, "GROUP_SEQUENCE");
    }

    /**
     * Kept so that every entity loaded through this DAO gets the session attached in b().
     */
    private DaoSession daoSession;


    public GroupDao(org.a.a.d.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.a.a.b.a_2 db, boolean ifNotExists) {
        // With ifNotExists true, an existing GROUP table is left untouched.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.a("CREATE TABLE " + constraint + "\"GROUP\" (" +
                "\"GROUP_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: groupId
                "\"GROUP_NAME\" TEXT," + // 1: groupName
                "\"GROUP_SEQUENCE\" INTEGER);"); // 2: groupSequence
    }

    /**
     * Null fields stay unbound after clearBindings and are stored as NULL. The positions follow
     * the column order groupId, groupName, groupSequence.
     */
    protected final void a(SQLiteStatement stmt, ContactGroup entity) {
        stmt.clearBindings();
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(1, groupId);
        }
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
 
        Integer groupSequence = entity.getGroupSequence();
        if (groupSequence != null) {
            stmt.bindLong(3, groupSequence);
        }
    }

    /**
     * Mirrors the SQLiteStatement binding. Keep positions 1 to 3 the same in both.
     */
    @Override
    protected final void a(org.a.a.b.c_2 stmt, ContactGroup entity) {
        stmt.d();
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.a(1, groupId);
        }
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.a(2, groupName);
        }
 
        Integer groupSequence = entity.getGroupSequence();
        if (groupSequence != null) {
            stmt.a(3, groupSequence);
        }
    }

    /**
     * Calls super first, then attaches the session. This runs for each entity this DAO hands out,
     * so the entity can use the session afterwards.
     */
    @Override
    protected final void b(ContactGroup entity) {
        super.b(entity);
        entity.setDaoSession(daoSession);
    }

    /**
     * Reads the key from column 0. It returns null when the column is NULL.
     */
    @Override
    public String c(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public ContactGroup d(Cursor cursor, int offset) {
        ContactGroup entity = new ContactGroup(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // groupId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupName
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // groupSequence
        );
        return entity;
    }
  
    @Override
    public void a(Cursor cursor, ContactGroup entity, int offset) {
        entity.setGroupId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setGroupName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGroupSequence(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    /**
     * The key is the text groupId, so the insert row id is ignored.
     */
    @Override
    protected final String a(ContactGroup entity, long rowId) {
        return entity.getGroupId();
    }
    
    /**
     * A null entity gives a null key instead of throwing.
     */
    @Override
    public String a(ContactGroup entity) {
        if ( entity != null ) {
        	return entity.getGroupId();
        }
        else {
        	return null;
        }
    }

}
