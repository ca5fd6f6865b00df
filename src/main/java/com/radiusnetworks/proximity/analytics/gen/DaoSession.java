/*
 * A greenDAO session with one DAO per analytics entity. The session clones each DAO config from
 * the master's map and gives each clone its own identity scope of the requested type. It builds
 * each DAO on its config and registers each entity class with its DAO so that the base session's
 * generic calls can find it. clear() empties the four identity caches without touching the
 * database.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Kept so that clear() can reach each DAO's identity scope.
     */
    private final DaoConfig regionSessionDaoConfig;
    private final DaoConfig beaconSessionDaoConfig;
    private final DaoConfig geoRegionSessionDaoConfig;
    private final DaoConfig eventDaoConfig;

    private final RegionSessionDao regionSessionDao;
    private final BeaconSessionDao beaconSessionDao;
    private final GeoRegionSessionDao geoRegionSessionDao;
    private final EventDao eventDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps the identity scope set on the next line local to this session rather
        // than on the master's shared config. A class missing from the map would make get() return
        // null here.
        regionSessionDaoConfig = daoConfigMap.get(RegionSessionDao.class).clone();
        regionSessionDaoConfig.initIdentityScope(type);

        beaconSessionDaoConfig = daoConfigMap.get(BeaconSessionDao.class).clone();
        beaconSessionDaoConfig.initIdentityScope(type);

        geoRegionSessionDaoConfig = daoConfigMap.get(GeoRegionSessionDao.class).clone();
        geoRegionSessionDaoConfig.initIdentityScope(type);

        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);

        regionSessionDao = new RegionSessionDao(regionSessionDaoConfig, this);
        beaconSessionDao = new BeaconSessionDao(beaconSessionDaoConfig, this);
        geoRegionSessionDao = new GeoRegionSessionDao(geoRegionSessionDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);

        // These mappings let the inherited generic methods route an entity object to its DAO by
        // its class.
        registerDao(RegionSession.class, regionSessionDao);
        registerDao(BeaconSession.class, beaconSessionDao);
        registerDao(GeoRegionSession.class, geoRegionSessionDao);
        registerDao(Event.class, eventDao);
    }
    
    /**
     * After this call, later loads build fresh entity objects from cursors instead of returning
     * cached ones; stored rows are unchanged.
     */
    public void clear() {
        regionSessionDaoConfig.getIdentityScope().clear();
        beaconSessionDaoConfig.getIdentityScope().clear();
        geoRegionSessionDaoConfig.getIdentityScope().clear();
        eventDaoConfig.getIdentityScope().clear();
    }

    public RegionSessionDao getRegionSessionDao() {
        return regionSessionDao;
    }

    public BeaconSessionDao getBeaconSessionDao() {
        return beaconSessionDao;
    }

    public GeoRegionSessionDao getGeoRegionSessionDao() {
        return geoRegionSessionDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

}
