/*
 * Maps GroupMsgMember rows to the GROUP_MSG_MEMBER table; each row links a conversation id to a
 * member id, with one row per group member id. Although GROUP_MEMBER_ID is the table's primary
 * key, the DAO's key type is Void. readKey, getKey and updateKeyAfterInsert therefore return null
 * and hasKey returns false. Rows are found through queryByConvId, which builds one filtered query
 * once and reuses it.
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
 * DAO for table "GROUP_MSG_MEMBER".
*/
public class GroupMsgMemberDao extends AbstractDao<GroupMsgMember, Void> {

    public static final String TABLENAME = "GROUP_MSG_MEMBER";

    protected final boolean isEntityUpdateable()
    {
      return true;
    }

    /**
     * Properties of entity GroupMsgMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property convId = new Property(0, String.class, "convId", false, "CONV_ID");
        /**
         * Flagged as primary key and declared PRIMARY KEY NOT NULL in createTable, so two rows
         * cannot share a group member id.
         */
        public final static Property groupMemberId = new Property(1, String.class, "groupMemberId", true, "GROUP_MEMBER_ID");
        public final static Property memberId = new Property(2, String.class, "memberId", false, "MEMBER_ID");
    }

    /**
     * Built on the first queryByConvId call, then reused through forCurrentThread.
     */
    private Query<GroupMsgMember> query;

    public GroupMsgMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MSG_MEMBER\" (" +
                "\"CONV_ID\" TEXT," + // 0: convId
                "\"GROUP_MEMBER_ID\" TEXT PRIMARY KEY NOT NULL ," + // 1: groupMemberId
                "\"MEMBER_ID\" TEXT);"); // 2: memberId
    }

    protected final void bindValues(SQLiteStatement stmt, GroupMsgMember entity) {
        // Cleared so that a null conv id or member id is stored as NULL instead of the previous
        // entity's value.
        stmt.clearBindings();
 
        String convId = entity.getConvId();
        if (convId != null) {
            stmt.bindString(1, convId);
        }
        // Bound without a null check because the key column is NOT NULL; getGroupMemberId must
        // return a value, as Android's bindString rejects null.
        stmt.bindString(2, entity.getGroupMemberId());
 
        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(3, memberId);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupMsgMember entity) {
        stmt.clearBindings();
 
        String convId = entity.getConvId();
        if (convId != null) {
            stmt.bindString(1, convId);
        }
        stmt.bindString(2, entity.getGroupMemberId());
 
        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(3, memberId);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    @Override
    public GroupMsgMember readEntity(Cursor cursor, int offset) {
        // Arguments are passed as column 0 (CONV_ID), then column 2 (MEMBER_ID), then column 1
        // (GROUP_MEMBER_ID). This order is not the column order, and it has to match the order of
        // the GroupMsgMember constructor's parameters.
        GroupMsgMember entity = new GroupMsgMember(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // convId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // memberId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // groupMemberId
        );
        return entity;
    }
  
    @Override
    public void readEntity(Cursor cursor, GroupMsgMember entity, int offset) {
        // Fields are set by name here, so the columns are read in their own order: 0, 1, 2.
        entity.setConvId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setGroupMemberId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMemberId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected Void updateKeyAfterInsert(GroupMsgMember entity, long rowId) {
        // rowId is ignored since the DAO exposes no key.
        return null;
    }
    
    @Override
    public Void getKey(GroupMsgMember entity) {
        return null;
    }   
    
    /** Returns the members stored for the given conversation id. */
    public List<GroupMsgMember> queryByConvId(String conversationId) {
        // Only the one-time build of the cached query is locked. The conversation id is set as
        // parameter 0 on the object returned by forCurrentThread().
        synchronized (this) {
            if (query == null) {
                QueryBuilder<GroupMsgMember> queryBuilder = queryBuilder();
                // eq(null) sets up placeholder parameter 0 for CONV_ID, and setParameter below
                // fills it on each call.
                queryBuilder.where(Properties.convId.eq(null));
                query = queryBuilder.build();
            }
        }
        Query<GroupMsgMember> query = this.query.forCurrentThread();
        query.setParameter(0, conversationId);
        // Returns all rows for the conversation, or an empty list when there are none; the query
        // sets no order.
        return query.list();
    }

    /** The table has no key, so no entity has one. */
    @Override
    public boolean hasKey(GroupMsgMember entity) {
        return false;
    }

}
