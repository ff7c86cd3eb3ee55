/*
 * One session on the database, built by DaoMaster.newSession from the master's shared config map.
 * Each table's config is cloned and given this session's identity scope, so sessions never share
 * cached entities. One DAO is then built per table, and each entity class is registered with its
 * DAO. That registration routes AbstractDaoSession's generic insert, update, delete and load calls
 * to the right table. Entity and DAO names do not always match: ContactDetails goes through
 * PresenceDao, and ContactProfile goes through ContactDetailsDao. clear empties every cache at
 * once.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.Favorite;
import com.belrito.android.umslibrary.model.VCardBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * One session on the database: a DAO per table, sharing the session's identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * The configs are kept, not only passed to the DAOs, so that clear can reach each one's
     * identity scope.
     */
    private final DaoConfig avatarDaoConfig;
    private final DaoConfig callLogDaoConfig;
    private final DaoConfig contactDaoConfig;
    private final DaoConfig contactAddressDaoConfig;
    private final DaoConfig contactDetailsDaoConfig;
    private final DaoConfig contactNumberDaoConfig;
    private final DaoConfig favoriteDaoConfig;
    private final DaoConfig groupDaoConfig;
    private final DaoConfig groupMemberDaoConfig;
    private final DaoConfig groupMsgMemberDaoConfig;
    private final DaoConfig presenceDaoConfig;
    private final DaoConfig vCardDaoConfig;

    private final AvatarDao avatarDao;
    private final CallLogDao callLogDao;
    private final ContactDao contactDao;
    private final ContactAddressDao contactAddressDao;
    private final ContactDetailsDao contactDetailsDao;
    private final ContactNumberDao contactNumberDao;
    private final FavoriteDao favoriteDao;
    private final GroupDao groupDao;
    private final GroupMemberDao groupMemberDao;
    private final GroupMsgMemberDao groupMsgMemberDao;
    private final PresenceDao presenceDao;
    private final VCardDao vCardDao;

    public DaoSession(Database db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        // The base class keeps the database for the session's generic operations.
        super(db);

        avatarDaoConfig = config(daoConfigMap, AvatarDao.class, type);
        callLogDaoConfig = config(daoConfigMap, CallLogDao.class, type);
        contactDaoConfig = config(daoConfigMap, ContactDao.class, type);
        contactAddressDaoConfig = config(daoConfigMap, ContactAddressDao.class, type);
        contactDetailsDaoConfig = config(daoConfigMap, ContactDetailsDao.class, type);
        contactNumberDaoConfig = config(daoConfigMap, ContactNumberDao.class, type);
        favoriteDaoConfig = config(daoConfigMap, FavoriteDao.class, type);
        groupDaoConfig = config(daoConfigMap, GroupDao.class, type);
        // The group member key is an Integer, which greenDAO's numeric identity scope (keyed by
        // Long) cannot hold, so group members are not kept in the session.
        groupMemberDaoConfig = config(daoConfigMap, GroupMemberDao.class, IdentityScopeType.None);
        groupMsgMemberDaoConfig = config(daoConfigMap, GroupMsgMemberDao.class, type);
        presenceDaoConfig = config(daoConfigMap, PresenceDao.class, type);
        vCardDaoConfig = config(daoConfigMap, VCardDao.class, type);

        // Each DAO is built on its session-specific config, so its identity scope belongs to this
        // session alone.
        avatarDao = new AvatarDao(avatarDaoConfig, this);
        callLogDao = new CallLogDao(callLogDaoConfig, this);
        contactDao = new ContactDao(contactDaoConfig, this);
        contactAddressDao = new ContactAddressDao(contactAddressDaoConfig, this);
        contactDetailsDao = new ContactDetailsDao(contactDetailsDaoConfig, this);
        contactNumberDao = new ContactNumberDao(contactNumberDaoConfig, this);
        favoriteDao = new FavoriteDao(favoriteDaoConfig, this);
        groupDao = new GroupDao(groupDaoConfig, this);
        groupMemberDao = new GroupMemberDao(groupMemberDaoConfig, this);
        groupMsgMemberDao = new GroupMsgMemberDao(groupMsgMemberDaoConfig, this);
        presenceDao = new PresenceDao(presenceDaoConfig, this);
        vCardDao = new VCardDao(vCardDaoConfig, this);

        // Each mapping decides which DAO, and so which table, the session's generic calls use for
        // an object of that class. For example, insert on a ContactDetails goes to presenceDao and
        // is stored in the PRESENCE table. An unregistered class has no DAO to route to.
        registerDao(Avatar.class, avatarDao);
        registerDao(CallLogEntry.class, callLogDao);
        registerDao(Contact2.class, contactDao);
        registerDao(ContactAddress.class, contactAddressDao);
        registerDao(ContactProfile.class, contactDetailsDao);
        registerDao(ContactPhoneNumber.class, contactNumberDao);
        registerDao(Favorite.class, favoriteDao);
        registerDao(ContactGroup.class, groupDao);
        registerDao(GroupMember.class, groupMemberDao);
        registerDao(GroupMsgMember.class, groupMsgMemberDao);
        registerDao(ContactDetails.class, presenceDao);
        registerDao(VCardBean.class, vCardDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
            Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // The clone lets initIdentityScope change only this session's copy while the master's map
        // stays shared. A DAO class missing from the master's map makes get return null and clone
        // throw NullPointerException.
        DaoConfig daoConfig = daoConfigMap.get(daoClass).clone();
        daoConfig.initIdentityScope(type);
        return daoConfig;
    }

    /** Drops every entity the session holds, so the next loads read the database again. */
    public void clear() {
        // Only the in-memory caches are emptied; the database is untouched. Entities already
        // handed out stay valid objects but are no longer the ones later loads return.
        avatarDaoConfig.clearIdentityScope();
        callLogDaoConfig.clearIdentityScope();
        contactDaoConfig.clearIdentityScope();
        contactAddressDaoConfig.clearIdentityScope();
        contactDetailsDaoConfig.clearIdentityScope();
        contactNumberDaoConfig.clearIdentityScope();
        favoriteDaoConfig.clearIdentityScope();
        groupDaoConfig.clearIdentityScope();
        groupMemberDaoConfig.clearIdentityScope();
        groupMsgMemberDaoConfig.clearIdentityScope();
        presenceDaoConfig.clearIdentityScope();
        vCardDaoConfig.clearIdentityScope();
    }

    public AvatarDao getAvatarDao() {
        return avatarDao;
    }

    public CallLogDao getCallLogDao() {
        return callLogDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public ContactAddressDao getContactAddressDao() {
        return contactAddressDao;
    }

    /**
     * The getter name does not match its DAO: this returns ContactDetailsDao, which is registered
     * for ContactProfile, not ContactDetails.
     */
    public ContactDetailsDao getContactProfileDao() {
        return contactDetailsDao;
    }

    /**
     * This returns ContactNumberDao, which is registered for ContactPhoneNumber.
     */
    public ContactNumberDao getContactPhoneNumberDao() {
        return contactNumberDao;
    }

    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public GroupMsgMemberDao getGroupMsgMemberDao() {
        return groupMsgMemberDao;
    }

    /**
     * PresenceDao is the DAO registered for ContactDetails.
     */
    public PresenceDao getPresenceDao() {
        return presenceDao;
    }

    public VCardDao getVCardDao() {
        return vCardDao;
    }
}
