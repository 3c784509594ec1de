/*
 * Holds one greenDAO session over the database, with a DAO for each of the three entity types. The
 * constructor copies each DAO's shared configuration, gives the copy an identity scope of the
 * requested type, builds the DAO on it and registers it under its entity class. The getters return
 * these fixed instances.
 */
package com.mirorio.meepo.android.zf.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig meePoDataDaoConfig;
    private final DaoConfig meePoCacheDaoConfig;
    private final DaoConfig meePoThumbnailDaoConfig;

    private final MeePoDataDao meePoDataDao;
    private final MeePoCacheDao meePoCacheDao;
    private final MeePoThumbnailDao meePoThumbnailDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own configuration, so the identity scope set up next does
        // not touch the map's shared entry or other sessions.
        meePoDataDaoConfig = daoConfigMap.get(MeePoDataDao.class).clone();
        meePoDataDaoConfig.initIdentityScope(type);

        meePoCacheDaoConfig = daoConfigMap.get(MeePoCacheDao.class).clone();
        meePoCacheDaoConfig.initIdentityScope(type);

        meePoThumbnailDaoConfig = daoConfigMap.get(MeePoThumbnailDao.class).clone();
        meePoThumbnailDaoConfig.initIdentityScope(type);

        meePoDataDao = new MeePoDataDao(meePoDataDaoConfig, this);
        meePoCacheDao = new MeePoCacheDao(meePoCacheDaoConfig, this);
        meePoThumbnailDao = new MeePoThumbnailDao(meePoThumbnailDaoConfig, this);

        registerDao(MeePoData.class, meePoDataDao);
        registerDao(MeePoCache.class, meePoCacheDao);
        registerDao(MeePoThumbnail.class, meePoThumbnailDao);
    }
    
    /**
     * Empties the three identity scopes of cached entity objects; rows in the database are not
     * affected.
     */
    public void clear() {
        meePoDataDaoConfig.getIdentityScope().clear();
        meePoCacheDaoConfig.getIdentityScope().clear();
        meePoThumbnailDaoConfig.getIdentityScope().clear();
    }

    public MeePoDataDao getMeePoDataDao() {
        return meePoDataDao;
    }

    public MeePoCacheDao getMeePoCacheDao() {
        return meePoCacheDao;
    }

    public MeePoThumbnailDao getMeePoThumbnailDao() {
        return meePoThumbnailDao;
    }

}
