/*
 * Maps GroupMember rows to the GROUP_MEMBER table; each row links a contact's private id to a
 * group id and is keyed by an integer uid. queryByGroupId lists the members of one group through a
 * filtered query that is built once and cached. bindValues and the readEntity methods move the
 * three columns in matching order, and attachEntity hands each attached entity the DaoSession kept
 * from the constructor.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "GROUP_MEMBER".
*/
public class GroupMemberDao extends AbstractDao<GroupMember, Integer> {

    public static final String TABLENAME = "GROUP_MEMBER";

    protected final boolean isEntityUpdateable()
    {
      return true;
    }

    /**
     * Properties of entity GroupMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * uid is an Integer so that it can be null before the row exists; readKey and getKey
         * return it as the key.
         */
        public final static Property uid = new Property(0, Integer.class, "uid", true, "UID");
        public final static Property groupId = new Property(1, String.class, "groupId", false, "GROUP_ID");
        /**
         * The property is named contactPrivateId, but the entity accessors used for it are
         * getContactId and setContactId.
         */
        public final static Property contactPrivateId = new Property(2, String.class, "contactPrivateId", false, "CONTACT_PRIVATE_ID");
    }

    private DaoSession daoSession;

    /**
     * Built on the first queryByGroupId call and then reused; forCurrentThread gives each thread
     * its own instance.
     */
    private Query<GroupMember> query;

    public GroupMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }
    
    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MEMBER\" (" +
                "\"UID\" INTEGER PRIMARY KEY ," + // 0: uid
                "\"GROUP_ID\" TEXT," + // 1: groupId
                "\"CONTACT_PRIVATE_ID\" TEXT NOT NULL );"); // 2: contactPrivateId
    }

    protected final void bindValues(SQLiteStatement stmt, GroupMember entity) {
        // Cleared so that a null uid or group id is stored as NULL instead of the previous
        // entity's value.
        stmt.clearBindings();
 
        Integer uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(2, groupId);
        }
        // No null check: CONTACT_PRIVATE_ID is NOT NULL and Android's bindString rejects null, so
        // getContactId must return a value.
        stmt.bindString(3, entity.getContactId());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupMember entity) {
        stmt.clearBindings();
 
        Integer uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(2, groupId);
        }
        stmt.bindString(3, entity.getContactId());
    }

    @Override
    protected final void attachEntity(GroupMember entity) {
        // Runs the superclass attach step first, then gives the entity the stored session.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    public Integer readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0);
    }    

    @Override
    public GroupMember readEntity(Cursor cursor, int offset) {
        // contactPrivateId at offset + 2 is read without a null check because its column is NOT
        // NULL.
        GroupMember entity = new GroupMember(
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // uid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupId
            cursor.getString(offset + 2) // contactPrivateId
        );
        return entity;
    }
  
    @Override
    public void readEntity(Cursor cursor, GroupMember entity, int offset) {
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContactId(cursor.getString(offset + 2));
     }
    
    @Override
    protected final Integer updateKeyAfterInsert(GroupMember entity, long rowId) {
        // Returns the uid already on the entity; the rowId argument is not used.
        return entity.getUid();
    }
    
    @Override
    public Integer getKey(GroupMember entity) {
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }
    
    /** Returns the members of the given group. */
    public List<GroupMember> queryByGroupId(String groupId) {
        // Only the one-time build of the cached query is locked. The group id is set as parameter
        // 0 on the object returned by forCurrentThread().
        synchronized (this) {
            if (query == null) {
                QueryBuilder<GroupMember> queryBuilder = queryBuilder();
                // eq(null) leaves parameter 0 as a placeholder for GROUP_ID, which setParameter
                // fills on each call.
                queryBuilder.where(Properties.groupId.eq(null));
                query = queryBuilder.build();
            }
        }
        Query<GroupMember> query = this.query.forCurrentThread();
        query.setParameter(0, groupId);
        // Returns every row whose GROUP_ID equals the argument, in no order that the query sets,
        // or an empty list when none match.
        return query.list();
    }

    /** True when the entity carries its key. */
    @Override
    public boolean hasKey(GroupMember entity) {
        return entity.getUid() != null;
    }

}
