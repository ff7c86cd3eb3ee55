/*
 * Maps ContactPhoneNumber objects to and from rows of the keyless CONTACT_NUMBER table for
 * greenDAO. AbstractDao calls bindValues to fill insert and update statements, and calls the
 * readEntity methods to build or refresh objects from a cursor. Both sides must keep the
 * nine-column order that createTable declares. Because the table has no key, readKey, getKey and
 * updateKeyAfterInsert return null and hasKey returns false, so rows are found through
 * queryByContactId, which builds one filtered query once and reuses it on every call.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.belrito.iris.util.AppUtils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "CONTACT_NUMBER".
*/
public class ContactNumberDao extends AbstractDao<ContactPhoneNumber, Void> {

    public static final String TABLENAME = "CONTACT_NUMBER";

    protected final boolean isEntityUpdateable()
    {
        return true;
    }

    /**
     * Properties of entity ContactPhoneNumber.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property is (ordinal, type, property name, primary-key flag, column name). The
         * ordinal is the column's position in createTable and in readEntity, while the Java field
         * name, the property name and the column name may all differ. Example:
         * Properties.number.eq(x) filters on the ADDRESS column, which bindValues fills from
         * getNumber.
         */
        public final static Property number = new Property(0, String.class, "address", false, "ADDRESS");
        public final static Property displayNumber = new Property(1, String.class, "number", false, "NUMBER");
        public final static Property normalizedNumber = new Property(2, String.class, "pin1", false, "PIN1");
        public final static Property rawNumber = new Property(3, String.class, "pin2", false, "PIN2");
        public final static Property sortOrder = new Property(4, Integer.class, "source", false, "SOURCE");
        public final static Property type = new Property(5, Integer.class, "type", false, "TYPE");
        public final static Property primary = new Property(6, Boolean.class, "isDefault", false, "IS_DEFAULT");
        public final static Property countryCode = new Property(7, String.class, "sourceNote", false, "SOURCE_NOTE");
        /**
         * CONTACT_ID is the only NOT NULL column; its ordinal 8 matches bind index 9 and cursor
         * position offset + 8.
         */
        public final static Property contactId = new Property(8, String.class, "contactId", false, "CONTACT_ID");
    }

    /**
     * Built lazily by queryByContactId and then shared; each thread uses its own copy from
     * forCurrentThread().
     */
    private Query<ContactPhoneNumber> query;

    public ContactNumberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Example: with ifNotExists true the statement starts CREATE TABLE IF NOT EXISTS
        // "CONTACT_NUMBER", so calling it when the table already exists does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_NUMBER\" (" +
                "\"ADDRESS\" TEXT," + // 0: number
                "\"NUMBER\" TEXT," + // 1: displayNumber
                "\"PIN1\" TEXT," + // 2: normalizedNumber
                "\"PIN2\" TEXT," + // 3: rawNumber
                "\"SOURCE\" INTEGER," + // 4: sortOrder
                "\"TYPE\" INTEGER," + // 5: type
                "\"IS_DEFAULT\" INTEGER," + // 6: primary
                "\"SOURCE_NOTE\" TEXT," + // 7: countryCode
                "\"CONTACT_ID\" TEXT NOT NULL );"); // 8: contactId
    }

    protected final void bindValues(SQLiteStatement stmt, ContactPhoneNumber entity) {
        // Clearing first matters because the statement is reused: a field that is null now is
        // skipped below and must be stored as NULL, not as the value bound for the previous
        // entity. Bind indexes are 1-based, so each one is the column ordinal plus one.
        stmt.clearBindings();
 
        String number = entity.getNumber();
        if (number != null) {
            // The number is stored after passing through AppUtils.formatAddress, and readEntity
            // returns that stored value, not the string originally set.
            stmt.bindString(1, AppUtils.formatAddress(number));
        }
 
        String displayNumber = entity.getDisplayNumber();
        if (displayNumber != null) {
            stmt.bindString(2, displayNumber);
        }
 
        String normalizedNumber = entity.getNormalizedNumber();
        if (normalizedNumber != null) {
            stmt.bindString(3, normalizedNumber);
        }
 
        String rawNumber = entity.getRawNumber();
        if (rawNumber != null) {
            stmt.bindString(4, rawNumber);
        }
 
        Integer sortOrder = entity.getSortOrder();
        if (sortOrder != null) {
            stmt.bindLong(5, sortOrder);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
 
        Boolean primary = entity.getPrimary();
        if (primary != null) {
            // Booleans are stored as INTEGER: true becomes 1 and false 0, and readEntity turns any
            // non-zero value back into true.
            stmt.bindLong(7, primary ? 1l: 0l);
        }
 
        String countryCode = entity.getCountryCode();
        if (countryCode != null) {
            stmt.bindString(8, countryCode);
        }
        // Bound with no null check because CONTACT_ID is NOT NULL. The value comes from
        // getExtension, and readEntity writes it back through setExtension. getExtension must
        // return a non-null string, since Android's bindString rejects null.
        stmt.bindString(9, entity.getExtension());
    }

    /**
     * Same binding as the SQLiteStatement overload, over greenDAO's Database wrapper; any change
     * to columns or conversions has to be made in both.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactPhoneNumber entity) {
        stmt.clearBindings();
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(1, AppUtils.formatAddress(number));
        }
 
        String displayNumber = entity.getDisplayNumber();
        if (displayNumber != null) {
            stmt.bindString(2, displayNumber);
        }
 
        String normalizedNumber = entity.getNormalizedNumber();
        if (normalizedNumber != null) {
            stmt.bindString(3, normalizedNumber);
        }
 
        String rawNumber = entity.getRawNumber();
        if (rawNumber != null) {
            stmt.bindString(4, rawNumber);
        }
 
        Integer sortOrder = entity.getSortOrder();
        if (sortOrder != null) {
            stmt.bindLong(5, sortOrder);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
 
        Boolean primary = entity.getPrimary();
        if (primary != null) {
            stmt.bindLong(7, primary ? 1l: 0l);
        }
 
        String countryCode = entity.getCountryCode();
        if (countryCode != null) {
            stmt.bindString(8, countryCode);
        }
        stmt.bindString(9, entity.getExtension());
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    @Override
    public ContactPhoneNumber readEntity(Cursor cursor, int offset) {
        // Reads the nine columns starting at offset, so the same code works when the entity's
        // columns follow others in a wider cursor. A NULL column gives a null field; for primary,
        // 1 gives true, 0 false and NULL null. Column 8 is read without a null check since it is
        // declared NOT NULL.
        ContactPhoneNumber entity = new ContactPhoneNumber(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // number
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // displayNumber
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // normalizedNumber
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // rawNumber
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // sortOrder
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // primary
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // countryCode
            cursor.getString(offset + 8) // contactId
        );
        return entity;
    }
  
    @Override
    public void readEntity(Cursor cursor, ContactPhoneNumber entity, int offset) {
        entity.setNumber(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDisplayNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNormalizedNumber(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRawNumber(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSortOrder(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setPrimary(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setCountryCode(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setExtension(cursor.getString(offset + 8));
     }
    
    @Override
    protected final Void updateKeyAfterInsert(ContactPhoneNumber entity, long rowId) {
        // rowId is ignored because the entity has no key field to receive it.
        return null;
    }
    
    @Override
    public Void getKey(ContactPhoneNumber entity) {
        return null;
    }   
    
    /** Returns the numbers stored for the given contact id. */
    public List<ContactPhoneNumber> queryByContactId(String contactId) {
        // Only the one-time build of the cached query is locked. The parameter is set outside the
        // lock, on the object returned by forCurrentThread().
        synchronized (this) {
            if (query == null) {
                QueryBuilder<ContactPhoneNumber> queryBuilder = queryBuilder();
                // eq(null) only sets up placeholder parameter 0 for CONTACT_ID; the real contact
                // id is supplied by setParameter below.
                queryBuilder.where(Properties.contactId.eq(null));
                query = queryBuilder.build();
            }
        }
        Query<ContactPhoneNumber> query = this.query.forCurrentThread();
        query.setParameter(0, contactId);
        // Rows match on CONTACT_ID, the column bindValues fills from getExtension. With no matches
        // the list is empty, and the query sets no order.
        return query.list();
    }

    /** The table has no key, so no entity has one. */
    @Override
    public boolean hasKey(ContactPhoneNumber entity) {
        return false;
    }

}
