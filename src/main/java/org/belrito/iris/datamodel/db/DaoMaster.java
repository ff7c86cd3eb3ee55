/*
 * The schema master for greenDAO. Its constructor registers the twelve DAO classes, which fills
 * daoConfigMap, and newSession hands that map to every DaoSession it builds. OpenHelper ties the
 * schema to the database file: on a new file it calls createAllTables, and on a file stored with a
 * lower version it calls upgradeAllTables. Every DAO class must be registered here, or DaoSession
 * cannot find its config.
 */
package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the app's schema: creates and upgrades every table through its DAO and opens
 * sessions on the database.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * Version of the schema. ContactDao's upgrade steps run for databases of version 10 or older.
     */
    public static final int SCHEMA_VERSION = 11;

    /** Creates all tables of the schema. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        AvatarDao.createTable(db, ifNotExists);
        CallLogDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        ContactAddressDao.createTable(db, ifNotExists);
        ContactDetailsDao.createTable(db, ifNotExists);
        ContactNumberDao.createTable(db, ifNotExists);
        FavoriteDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        GroupMemberDao.createTable(db, ifNotExists);
        GroupMsgMemberDao.createTable(db, ifNotExists);
        PresenceDao.createTable(db, ifNotExists);
        VCardDao.createTable(db, ifNotExists);
    }

    /**
     * Brings the tables of an older schema up to date: the DAOs' own upgrade steps, then the
     * tables that version did not have.
     */
    public static void upgradeAllTables(Database db, int oldVersion) {
        // The steps run in order. ContactDao receives oldVersion and decides which of its steps
        // apply. The address and vCard column additions run on every upgrade, whatever the old
        // version.
        ContactDao.upgradeTable(db, oldVersion);
        ContactAddressDao.addStateColumn(db);
        VCardDao.addWebexColumns(db);
        // ifNotExists is true, so tables that already exist are left as they are and only the
        // tables the old schema lacked are created. This is why it can run after the column steps.
        createAllTables(db, true);
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the Android SQLiteDatabase in greenDAO's Database interface.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // Records SCHEMA_VERSION. Each registerDaoClass call builds that DAO's config into
        // daoConfigMap, which every session later copies.
        super(db, SCHEMA_VERSION);
        registerDaoClass(AvatarDao.class);
        registerDaoClass(CallLogDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(ContactAddressDao.class);
        registerDaoClass(ContactDetailsDao.class);
        registerDaoClass(ContactNumberDao.class);
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(GroupMemberDao.class);
        registerDaoClass(GroupMsgMemberDao.class);
        registerDaoClass(PresenceDao.class);
        registerDaoClass(VCardDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The default session uses the Session identity scope, so within one session, loading the
        // same key again gives back the cached entity.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Opens the database file, creating the schema on first use and upgrading an older one.
     */
    public static class OpenHelper extends DatabaseOpenHelper {

        public OpenHelper(Context context, String name) {
            // The helper compares the file's stored version with SCHEMA_VERSION to choose between
            // onCreate and onUpgrade.
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // ifNotExists is false because a new file has no tables yet.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // newVersion is not used. The upgrade always targets the current schema.
            upgradeAllTables(db, oldVersion);
        }
    }
}
