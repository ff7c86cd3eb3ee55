/*
 * Maps CallLogEntry objects to rows of the CALL_LOG table for greenDAO's AbstractDao, and maps
 * rows back again. createTable defines 21 columns. The Properties ordinals, the bind indexes in
 * both bindValues overloads and the offsets in both readEntity methods all follow that one column
 * order, with each bind index one more than its column position. Writes go through bindValues,
 * which binds each non-null getter value and leaves null ones unbound so their columns hold NULL.
 * Reads go through readKey and readEntity, which turn NULL columns back into null. The String id
 * is the primary key and always comes from the entity, never from the SQLite row id.
 */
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
 * DAO for table "CALL_LOG".
 */
public class CallLogDao extends AbstractDao<CallLogEntry, String> {

    /**
     * deleteAll builds its statement from this constant. It must stay equal to the quoted table
     * name written out in createTable, or the delete will target a different table.
     */
    public static final String TABLENAME = "CALL_LOG";

    /**
     * Properties of entity CallLogEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the cursor column position and one less than the bind index, so ENHANCED
         * at 20 binds at 21. Values are matched by position, not by name. bindValues and both
         * readEntity pair the same getter and setter with the same index. For example,
         * getRemoteNumber binds at 3 and setRemoteNumber reads column 2. Reordering any one of
         * these lists without the others breaks the round trip.
         */
        public final static Property id = new Property(0, String.class, "id", true, "ID");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property phoneNumber = new Property(2, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property subscriberType = new Property(3, String.class, "subscriberType", false, "SUBSCRIBER_TYPE");
        public final static Property dialedNumber = new Property(4, String.class, "dialedNumber", false, "DIALED_NUMBER");
        public final static Property calledNumber = new Property(5, String.class, "calledNumber", false, "CALLED_NUMBER");
        public final static Property calledDirectoryName = new Property(6, String.class, "calledDirectoryName", false, "CALLED_DIRECTORY_NAME");
        public final static Property calledGroupId = new Property(7, String.class, "calledGroupId", false, "CALLED_GROUP_ID");
        public final static Property connectedNumber = new Property(8, String.class, "connectedNumber", false, "CONNECTED_NUMBER");
        public final static Property connectedName= new Property(9, String.class, "connectedName", false, "CONNECTED_NAME");
        public final static Property basicCallType = new Property(10, String.class, "basicCallType", false, "BASIC_CALL_TYPE");
        /**
         * The four time columns, 11 to 14, are Long properties stored as SQLite INTEGER. They are
         * bound with bindLong and read back with getLong.
         */
        public final static Property time = new Property(11, Long.class, "time", false, "TIME");
        public final static Property startTime= new Property(12, Long.class, "startTime", false, "START_TIME");
        public final static Property answerTime = new Property(13, Long.class, "answerTime", false, "ANSWER_TIME");
        public final static Property releaseTime = new Property(14, Long.class, "releaseTime", false, "RELEASE_TIME");
        public final static Property securityClassification = new Property(15, String.class, "securityClassification", false, "SECURITY_CLASSIFICATION");
        public final static Property redirectingNumber = new Property(16, String.class, "redirectingNumber", false, "REDIRECTING_NUMBER");
        public final static Property redirectingName = new Property(17, String.class, "redirectingName", false, "REDIRECTING_NAME");
        public final static Property redirectingReason = new Property(18, String.class, "redirectingReason", false, "REDIRECTING_REASON");
        /**
         * callType is an Integer property but is stored in an INTEGER column, so it is widened to
         * long when bound and narrowed with getInt when read.
         */
        public final static Property callType = new Property(19, Integer.class, "callType", false, "CALL_TYPE");
        /**
         * enhanced is a Boolean stored in an INTEGER column as 1 for true and 0 for false. NULL
         * means the value is unset.
         */
        public final static Property enhanced = new Property(20, Boolean.class, "enhanced", false, "ENHANCED");
    }
    
    /**
     * Passes the config and session straight to AbstractDao. The mapping methods below hold no
     * state of their own.
     */
    public CallLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The trailing space matters. With ifNotExists true the statement starts "CREATE TABLE IF
        // NOT EXISTS "CALL_LOG"". With false the statement fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here defines the positions that Properties, bindValues and readEntity
        // all rely on. Only ID is NOT NULL. Every other column accepts NULL, which is what the
        // null checks in bindValues and readEntity produce and expect.
        db.execSQL("CREATE TABLE " + constraint + "\"CALL_LOG\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"PHONE_NUMBER\" TEXT," + // 2: phoneNumber
                "\"SUBSCRIBER_TYPE\" TEXT," + // 3: subscriberType
                "\"DIALED_NUMBER\" TEXT," + // 4: dialedNumber
                "\"CALLED_NUMBER\" TEXT," + // 5: calledNumber
                "\"CALLED_DIRECTORY_NAME\" TEXT," + // 6: calledDirectoryName
                "\"CALLED_GROUP_ID\" TEXT," + // 7: calledGroupId
                "\"CONNECTED_NUMBER\" TEXT," + //8: connectedNumber 
                "\"CONNECTED_NAME\" TEXT," + // 9: connectedName
                "\"BASIC_CALL_TYPE\" TEXT," + // 10: basicCallType
                "\"TIME\" INTEGER," + // 11: time
                "\"START_TIME\" INTEGER," + // 12: startTime
                "\"ANSWER_TIME\" INTEGER," + // 13: answerTime
                "\"RELEASE_TIME\" INTEGER," + // 14: releaseTime
                "\"SECURITY_CLASSIFICATION\" TEXT," + // 15: securityClassification
                "\"REDIRECTING_NUMBER\" TEXT," + //16: redirectingNumber 
                "\"REDIRECTING_NAME\" TEXT," + // 17: redirectingName
                "\"REDIRECTING_REASON\" TEXT," + // 18: redirectingReason
                "\"CALL_TYPE\" INTEGER," + // 19: callType
                "\"ENHANCED\" INTEGER);"); // 20: enhanced
    }

    /** Deletes all rows of the underlying table; failures are only logged. */
    public static void deleteAll(Database db) {
        // Removes every row but keeps the table itself.
        try {
            db.execSQL("DELETE FROM " + TABLENAME);
        } catch (Exception e) {
            // The exception is logged under the tag "CallLogDao" and then swallowed, so the caller
            // cannot tell whether the delete ran.
            Logger.error("CallLogDao", e.getMessage(), e);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CallLogEntry entity) {
        // Clearing first resets every parameter to NULL. This matters because a skipped null field
        // would otherwise keep the value bound for the previous entity when the statement is
        // reused.
        stmt.clearBindings();
        // The id goes to index 1 with no null check, because ID is the NOT NULL primary key and
        // the row cannot be written without it.
        stmt.bindString(1, entity.getCallId());
 
        // Each block reads one getter and, if the value is non-null, binds it at a fixed index. A
        // null value leaves that index at the NULL set by clearBindings.
        String name = entity.getCallerName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String phoneNumber = entity.getRemoteNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }

        // The local name follows the column, not the getter. getLocalNumber's value is bound at 4,
        // which is column position 3, SUBSCRIBER_TYPE. The reader puts column 3 back through
        // setLocalNumber.
        String subscriberType = entity.getLocalNumber();
        if (subscriberType != null) {
            stmt.bindString(4, subscriberType);
        }

        String dialedNumber = entity.getRemoteUri();
        if (dialedNumber != null) {
            stmt.bindString(5, dialedNumber);
        }

        String calledNumber = entity.getExtension();
        if (calledNumber != null) {
            stmt.bindString(6, calledNumber);
        }
 
        String calledDirectoryName = entity.getGroupName();
        if (calledDirectoryName != null) {
            stmt.bindString(7, calledDirectoryName);
        }
 
        String calledGroupId = entity.getOrganization();
        if (calledGroupId != null) {
            stmt.bindString(8, calledGroupId);
        }
 
        String connectedNumber = entity.getEmail();
        if (connectedNumber != null) {
            stmt.bindString(9, connectedNumber);
        }

        String connectedName = entity.getJid();
        if (connectedName != null) {
            stmt.bindString(10, connectedName);
        }

        // getPhoneNumber binds at 11, which is column 10, BASIC_CALL_TYPE. This is a different
        // column from PHONE_NUMBER at position 2, which holds getRemoteNumber.
        String basicCallType = entity.getPhoneNumber();
        if (basicCallType != null) {
            stmt.bindString(11, basicCallType);
        }

        // From here to index 15 the values are Long and are unboxed into bindLong. For example,
        // getCreatedAt binds at 12, which is column 11, TIME.
        Long time = entity.getCreatedAt();
        if (time != null) {
            stmt.bindLong(12, time);
        }
        
 
        Long startTime = entity.getUpdatedAt();
        if (startTime != null) {
            stmt.bindLong(13, startTime);
        }
 
        Long answerTime = entity.getStartTime();
        if (answerTime != null) {
            stmt.bindLong(14, answerTime);
        }
 
        Long releaseTime = entity.getEndTime();
        if (releaseTime != null) {
            stmt.bindLong(15, releaseTime);
        }

        String securityClassification = entity.getTitle();
        if (securityClassification != null) {
            stmt.bindString(16, securityClassification);
        }

        String redirectingNumber = entity.getLocation();
        if (redirectingNumber != null) {
            stmt.bindString(17, redirectingNumber);
        }
        
        String redirectingName = entity.getNote();
        if (redirectingName != null) {
            stmt.bindString(18, redirectingName);
        }

        String redirectingReason = entity.getType();
        if (redirectingReason != null) {
            stmt.bindString(19, redirectingReason);
        }

        // getFlags is an Integer and is widened to long for bindLong at index 20, which is column
        // 19, CALL_TYPE.
        Integer callType = entity.getFlags();
        if (callType != null) {
            stmt.bindLong(20, callType);
        }        
        // The Boolean is stored as a number: true binds 1, false binds 0. A null leaves index 21
        // at NULL, so all three states survive a round trip through readEntity.
        Boolean enhanced = entity.getEnabled();
        if (enhanced != null) {
            long flag = 0;
            if(enhanced) flag = 1;
            stmt.bindLong(21, flag);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CallLogEntry entity) {
        // This SQLiteStatement overload repeats the DatabaseStatement one index for index. Any
        // change to a binding has to be made in both, or inserts will write differently depending
        // on which statement type is used.
        stmt.clearBindings();
        stmt.bindString(1, entity.getCallId());
 
        String name = entity.getCallerName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String phoneNumber = entity.getRemoteNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }

        String subscriberType = entity.getLocalNumber();
        if (subscriberType != null) {
            stmt.bindString(4, subscriberType);
        }

        String dialedNumber = entity.getRemoteUri();
        if (dialedNumber != null) {
            stmt.bindString(5, dialedNumber);
        }

        String calledNumber = entity.getExtension();
        if (calledNumber != null) {
            stmt.bindString(6, calledNumber);
        }
 
        String calledDirectoryName = entity.getGroupName();
        if (calledDirectoryName != null) {
            stmt.bindString(7, calledDirectoryName);
        }
 
        String calledGroupId = entity.getOrganization();
        if (calledGroupId != null) {
            stmt.bindString(8, calledGroupId);
        }
 
        String connectedNumber = entity.getEmail();
        if (connectedNumber != null) {
            stmt.bindString(9, connectedNumber);
        }

        String connectedName = entity.getJid();
        if (connectedName != null) {
            stmt.bindString(10, connectedName);
        }

        String basicCallType = entity.getPhoneNumber();
        if (basicCallType != null) {
            stmt.bindString(11, basicCallType);
        }

        Long time = entity.getCreatedAt();
        if (time != null) {
            stmt.bindLong(12, time);
        }
        
 
        Long startTime = entity.getUpdatedAt();
        if (startTime != null) {
            stmt.bindLong(13, startTime);
        }
 
        Long answerTime = entity.getStartTime();
        if (answerTime != null) {
            stmt.bindLong(14, answerTime);
        }
 
        Long releaseTime = entity.getEndTime();
        if (releaseTime != null) {
            stmt.bindLong(15, releaseTime);
        }

        String securityClassification = entity.getTitle();
        if (securityClassification != null) {
            stmt.bindString(16, securityClassification);
        }

        String redirectingNumber = entity.getLocation();
        if (redirectingNumber != null) {
            stmt.bindString(17, redirectingNumber);
        }
        
        String redirectingName = entity.getNote();
        if (redirectingName != null) {
            stmt.bindString(18, redirectingName);
        }

        String redirectingReason = entity.getType();
        if (redirectingReason != null) {
            stmt.bindString(19, redirectingReason);
        }

        // Same widening as in the other overload. The Integer from getFlags goes into bindLong at
        // 20.
        Integer callType = entity.getFlags();
        if (callType != null) {
            stmt.bindLong(20, callType);
        }
        
        // Same 1/0 encoding for the enabled flag, so both overloads store identical values.
        Boolean enhanced = entity.getEnabled();
        if (enhanced != null) {
            long flag = 0;
            if(enhanced) flag = 1;
            stmt.bindLong(21, flag);
        }
    }

    /** Reads the primary key of the row at the given column offset. */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor. Adding 0 selects ID, the
        // first column. For example, an offset of 5 reads the key from cursor column 5.
        return cursor.getString(offset + 0);
    }    

    /** Creates a CallLogEntry from the row at the given column offset. */
    @Override
    public CallLogEntry readEntity(Cursor cursor, int offset) {
    	// The constructor arguments must follow CallLogEntry's parameter order and the column
    	// order at the same time. Each nullable column is checked with isNull before getString,
    	// getLong or getInt, so a NULL column yields null rather than a value read from NULL. The
    	// enabled argument compares getShort with 0, so a stored 1 gives true and 0 gives false.
    	CallLogEntry entity = new CallLogEntry(
            cursor.getString(offset + 0), // callId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // callerName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // remoteNumber
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // localNumber
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // remoteUri
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // extension
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // groupName
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // organization
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // email
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // jid
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // phoneNumber
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // createdAt
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // updatedAt
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // startTime
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // endTime
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // title
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // location
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // note
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // type
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // flags
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0// enabled
        );
        // Always returns a new instance. The three-argument readEntity below fills an existing
        // instance instead.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CallLogEntry entity, int offset) {
        // Refills an existing entity in place with the same column-to-setter pairing the
        // constructor call uses. Changes here must match the constructor order in the method
        // above.
        entity.setCallId(cursor.getString(offset + 0));
        entity.setCallerName(cursor.isNull(offset + 1) ? (String) null : cursor.getString(offset + 1));
        entity.setRemoteNumber(cursor.isNull(offset + 2) ? (String) null : cursor.getString(offset + 2));
        entity.setLocalNumber(cursor.isNull(offset + 3) ? (String) null : cursor.getString(offset + 3));
        entity.setRemoteUri(cursor.isNull(offset + 4) ? (String) null : cursor.getString(offset + 4));
        entity.setExtension(cursor.isNull(offset + 5) ? (String) null : cursor.getString(offset + 5));
        entity.setGroupName(cursor.isNull(offset + 6) ? (String) null : cursor.getString(offset + 6));
        entity.setOrganization(cursor.isNull(offset + 7) ? (String) null : cursor.getString(offset + 7));
        entity.setEmail(cursor.isNull(offset + 8) ? (String) null : cursor.getString(offset + 8));
        entity.setJid(cursor.isNull(offset + 9) ? (String) null : cursor.getString(offset + 9));
        entity.setPhoneNumber(cursor.isNull(offset + 10) ? (String) null : cursor.getString(offset + 10));
        // The casts give the conditional expression the boxed type, so a NULL column passes null
        // to the setter instead of unboxing.
        entity.setCreatedAt(cursor.isNull(offset + 11) ? (Long) null: cursor.getLong(offset + 11));
        entity.setUpdatedAt(cursor.isNull(offset + 12) ? (Long) null: cursor.getLong(offset + 12));
        entity.setStartTime(cursor.isNull(offset + 13) ? (Long) null: cursor.getLong(offset + 13));
        entity.setEndTime(cursor.isNull(offset + 14) ? (Long) null: cursor.getLong(offset + 14));
        entity.setTitle(cursor.isNull(offset + 15) ? (String) null : cursor.getString(offset + 15));
        entity.setLocation(cursor.isNull(offset + 16) ? (String) null : cursor.getString(offset + 16));
        entity.setNote(cursor.isNull(offset + 17) ? (String) null : cursor.getString(offset + 17));
        entity.setType(cursor.isNull(offset + 18) ? (String) null : cursor.getString(offset + 18));
        // A NULL CALL_TYPE yields a null Integer; any other value is read with getInt.
        entity.setFlags(cursor.isNull(offset + 19) ? (Integer) null : cursor.getInt(offset + 19));
        // Reverses the 1/0 encoding from bindValues: a nonzero short becomes true, 0 becomes
        // false, and NULL becomes null.
        entity.setEnabled(cursor.isNull(offset + 20) ? (Boolean) null : cursor.getShort(offset + 20) != 0);
    }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(CallLogEntry entity, long rowId) {
        // rowId is ignored. The key is the entity's own String id, already set before the insert,
        // so it is returned unchanged.
        return entity.getCallId();
    }
    
    /** Returns the key of the given entity, or null for a null entity. */
    public String getKey(CallLogEntry entity) {
        // A null entity gives a null key instead of throwing. An entity with no id also gives
        // null, through getCallId.
        if(entity != null) {
            return entity.getCallId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Always returns true and never looks at the entity. The setter-based readEntity above
        // relies on updating an existing instance in place.
        return true;
    }

    /** True when the entity carries its key. */
    @Override
    public boolean hasKey(CallLogEntry entity) {
        // Unlike getKey, this method has no null guard, so the entity passed in must not be null.
        // It returns false whenever the id is null.
        return entity.getCallId() != null;
    }

}
