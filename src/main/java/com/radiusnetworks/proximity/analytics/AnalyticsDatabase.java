/*
 * Wraps a greenDAO session over an SQLite database named "analytics" that holds region, beacon,
 * geo-region and event rows. Every session query starts from a builder that keeps only rows whose
 * UploadedAt is null, newest first, and then ANDs in conditions from the where-filter helpers.
 * Rows stamped as uploaded therefore vanish from all lookups. Inserts replace rows with the same
 * key, updates rewrite existing rows, and runInSingleTransaction lets callers group several
 * writes. clearDatabase drops the tables and closes the connection, after which this object can't
 * serve queries.
 */
package com.radiusnetworks.proximity.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.gen.BeaconSession;
import com.radiusnetworks.proximity.analytics.gen.BeaconSessionDao;
import com.radiusnetworks.proximity.analytics.gen.DaoMaster;
import com.radiusnetworks.proximity.analytics.gen.DaoSession;
import com.radiusnetworks.proximity.analytics.gen.Event;
import com.radiusnetworks.proximity.analytics.gen.EventDao;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSessionDao;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSessionDao;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public class AnalyticsDatabase {
    protected static final String TAG = "AnalyticsDatabase";
    private Context context;
    protected SQLiteDatabase db;
    protected DaoSession daoSession;
    protected DaoMaster.DevOpenHelper helper;
    protected DaoMaster daoMaster;

	public AnalyticsDatabase(Context context) {
        this.context = context;
        initDaoSession(context);
    }

    /**
     * Each step needs the one before it: the helper opens or creates the database file, the master
     * wraps that connection, and the session hands out the DAOs.
     */
    private void initDaoSession(Context context) {
        helper = new DaoMaster.DevOpenHelper(context, "analytics", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    /**
     * insertOrReplace overwrites any existing row with the same key instead of failing on the
     * duplicate.
     */
    public void insertRegionSession(RegionSession regionSession){
        daoSession.getRegionSessionDao().insertOrReplace(regionSession);
    }

    public void insertBeaconSession(BeaconSession beaconSession) {
        daoSession.getBeaconSessionDao().insertOrReplace(beaconSession);
    }

    public void insertGeoRegionSession(GeoRegionSession regionSession){
        daoSession.getGeoRegionSessionDao().insertOrReplace(regionSession);
    }

    public void insertEvent(Event event){
        daoSession.getEventDao().insertOrReplace(event);
    }

    /**
     * update writes an existing row found by the entity's key; it creates no row for an unsaved
     * entity.
     */
    public void updateRegionSession(RegionSession regionSession){
        daoSession.getRegionSessionDao().update(regionSession);
    }

    public void updateBeaconSession(BeaconSession beaconSession){
        daoSession.getBeaconSessionDao().update(beaconSession);
    }

    public void updateGeoRegionSession(GeoRegionSession regionSession){
        daoSession.getGeoRegionSessionDao().update(regionSession);
    }

    public void updateEvent(Event event){
        daoSession.getEventDao().update(event);
    }

    /**
     * The open conditions limit matches to sessions still in progress, on top of the beacon's
     * identifying conditions.
     */
    public List<RegionSession> getRegionSession(ProximityKitBeacon beacon){
        RegionWhereFilter whereFilter = RegionWhereFilter.forBeacon(beacon);

        QueryBuilder<RegionSession> qb = regionSessionQuery();
        qb = applyConditions(qb, whereFilter.getConditions());
        qb = applyConditions(qb, whereFilter.openConditions());
        return qb.build().list();
    }

    public List<RegionSession> getRegionSession(ProximityKitBeaconRegion region){
        RegionWhereFilter whereFilter = RegionWhereFilter.forRegion(region);

        QueryBuilder<RegionSession> qb = regionSessionQuery();
        qb = applyConditions(qb, whereFilter.getConditions());
        qb = applyConditions(qb, whereFilter.openConditions());
        return qb.build().list();
    }

    /**
     * No open conditions here, so beacon sessions of exited regions still match as long as they
     * are not uploaded.
     */
    public List<BeaconSession> getBeaconSession(ProximityKitBeacon beacon){
        BeaconWhereFilter whereFilter = BeaconWhereFilter.forBeacon(beacon);

        QueryBuilder<BeaconSession> qb = beaconSessionQuery();
        qb = applyConditions(qb, whereFilter.getConditions());
        return qb.build().list();
    }

    public List<BeaconSession> getBeaconSession(ProximityKitBeaconRegion region){
        BeaconWhereFilter whereFilter = BeaconWhereFilter.forRegion(region);

        QueryBuilder<BeaconSession> qb = beaconSessionQuery();
        qb = applyConditions(qb, whereFilter.getConditions());
        return qb.build().list();
    }

    public List<GeoRegionSession> getGeoRegionSession(ProximityKitGeofenceRegion geofence){
        GeoRegionWhereFilter whereFilter = GeoRegionWhereFilter.forRegion(geofence);

        QueryBuilder<GeoRegionSession> qb = geoRegionSessionQuery();
        qb = applyConditions(qb, whereFilter.getConditions());
        qb = applyConditions(qb, whereFilter.openConditions());
        return qb.build().list();
    }

    /**
     * The empty filter adds no identity conditions, so this returns every un-uploaded session that
     * has both entered and exited.
     */
    public List<RegionSession> getAllExitedRegionSessions(){
        RegionWhereFilter whereFilter = RegionWhereFilter.empty();

        QueryBuilder<RegionSession> qb = regionSessionQuery();
        qb = applyConditions(qb, whereFilter.enteredConditions());
        qb = applyConditions(qb, whereFilter.exitedConditions());
        return qb.build().list();
    }

    public List<GeoRegionSession> getAllExitedGeoRegionSessions(){
        GeoRegionWhereFilter whereFilter = GeoRegionWhereFilter.empty();

        QueryBuilder<GeoRegionSession> qb = geoRegionSessionQuery();
        qb = applyConditions(qb, whereFilter.enteredConditions());
        qb = applyConditions(qb, whereFilter.exitedConditions());
        return qb.build().list();
    }

    /**
     * Events are ordered by type, descending; the uploader groups them by type into arrays.
     */
    public List<Event> getAllNonUploadedEvents(){
        return daoSession.getEventDao().queryBuilder()
                .where(EventDao.Properties.UploadedAt.isNull())
                .orderDesc(EventDao.Properties.EventType)
                .build()
                .list();
    }

    public void runInSingleTransaction(Runnable runnable){
        daoSession.runInTx(runnable);
    }

    public void dumpDatabaseToConsole() {
        // Skips the dump after clearDatabase has closed the connection, or before the session
        // exists.
        if (db == null || !db.isOpen() || daoSession == null) {
            log("DatabaseDump", "DaoSession == null");
            return;
        }

        // The strings are built even when debug logging is off, because log discards them only
        // after they are complete.
        runInSingleTransaction(new Runnable() {
            public void run() {
                String rSessionLog = "REGIONSESSIONS: ";
                for (RegionSession n : daoSession.getRegionSessionDao().loadAll()) {
                    rSessionLog += n.toString() + " ; ";
                }
                String bSessionLog = rSessionLog + "  BEACONSESSIONS: ";
                for (BeaconSession p : daoSession.getBeaconSessionDao().loadAll()) {
                    bSessionLog += p.toString() + " ; ";
                }
                String geoRegionLog = bSessionLog + "  GEOREGIONSESSIONS: ";
                for (GeoRegionSession q : daoSession.getGeoRegionSessionDao().loadAll()) {
                    geoRegionLog += q.toString() + " ; ";
                }
                String eventLog = geoRegionLog + "  EVENTS: ";
                for (Event e : daoSession.getEventDao().loadAll()) {
                    eventLog += e.toString() + " ; ";
                }
                log("DatabaseDump", eventLog);
            }
        });
    }

    public void clearDatabase() {
        // Dumps first so the contents are logged before the drop destroys them.
        dumpDatabaseToConsole();

        log(TAG, "clearing database");
        // The true flag drops with IF EXISTS, so tables that are already absent cause no error.
        DaoMaster.dropAllTables(db, true);
        db.close();
    }

    static void log(String tag, String message) {
        Analytics.log(tag, message);
    }

    private QueryBuilder<BeaconSession> beaconSessionQuery() {
        return daoSession.getBeaconSessionDao().queryBuilder()
                .where(BeaconSessionDao.Properties.UploadedAt.isNull())
                .orderDesc(BeaconSessionDao.Properties.FirstDetectedAt);
    }

    private QueryBuilder<GeoRegionSession> geoRegionSessionQuery() {
        return daoSession.getGeoRegionSessionDao().queryBuilder()
                .where(GeoRegionSessionDao.Properties.UploadedAt.isNull())
                .orderDesc(GeoRegionSessionDao.Properties.EnteredAt);
    }

    private QueryBuilder<RegionSession> regionSessionQuery() {
        return daoSession.getRegionSessionDao().queryBuilder()
                .where(RegionSessionDao.Properties.UploadedAt.isNull())
                .orderDesc(RegionSessionDao.Properties.EnteredAt);
    }

    /**
     * Each where call ANDs one more condition onto the builder; an empty list returns it
     * unchanged.
     */
    private <T> QueryBuilder<T> applyConditions(QueryBuilder<T> queryBuilder, List<WhereCondition> conditions) {
        QueryBuilder<T> qb = queryBuilder;

        for (WhereCondition condition : conditions) {
            qb = qb.where(condition);
        }

        return qb;
    }
}
