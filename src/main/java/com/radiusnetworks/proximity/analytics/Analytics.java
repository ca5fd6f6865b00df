/*
 * Records beacon-region, geofence and custom-event analytics in a local database and hands them to
 * the uploader. AnalyticsLogger forwards enter, exit, range and event callbacks to the open,
 * close, update and add methods here. Those methods write session rows through AnalyticsDatabase,
 * and each region exit, geofence exit or event also schedules an upload. AnalyticsUploader later
 * reads pending rows through the ToBeUploaded getters and, after a successful post, calls
 * markSessionsAndEventsUploaded so those rows drop out of later queries. One instance is shared
 * per process, and its database, logger, uploader, context and debug flag are static.
 */
package com.radiusnetworks.proximity.analytics;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.gen.BeaconSession;
import com.radiusnetworks.proximity.analytics.gen.Event;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class Analytics {
	protected static final String TAG = "Analytics";
    private static Analytics instance = null;

    protected static AnalyticsDatabase db;
    protected static AnalyticsLogger logger;
    protected static AnalyticsUploader uploader;
    /**
     * Static but assigned from the instance constructor, so it holds the context of the first
     * caller of getInstanceForApplication.
     */
    private static Context context;

    private static boolean debugEnabled = false;
	private Analytics() {}
    /**
     * Order matters: context must be set before the database and uploader are built from it, and
     * the logger and uploader take this half-built instance.
     */
    private Analytics(Context context){
        this.context = context;
        db = getAnalyticsDatabase();
        logger = getAnalyticsLogger();
        uploader = getAnalyticsUploader();
    }

    /**
     * Later calls return the existing instance and ignore their context, except where a cleared
     * database has to be rebuilt.
     */
    public static Analytics getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new Analytics(context);
        }
        // Rebuilds the database after clearAnalyticsDatabase has closed and nulled it.
        if( db == null ){
            db = new AnalyticsDatabase(context);
        }
        return instance;
    }

    public AnalyticsDatabase getAnalyticsDatabase(){
        if( db == null ){
            db = new AnalyticsDatabase(context);
        }
        return db;
    }

    public AnalyticsLogger getAnalyticsLogger(){
        if( logger == null ){
            logger = new AnalyticsLogger(this);
        }
        return logger;
    }

    public AnalyticsUploader getAnalyticsUploader(){
        if( uploader == null ){
            uploader = new AnalyticsUploader(context, this);
        }
        return uploader;
    }

    /**
     * After this, methods that use db directly dereference null until getInstanceForApplication or
     * getAnalyticsDatabase rebuilds it.
     */
    public void clearAnalyticsDatabase(){
        if( db != null ){
            db.clearDatabase();
            db = null;
        }
    }

    //Upload all analytics data to API
    public void uploadAnalyticsToServer(){
        uploader.scheduleUpload();
    }

    //Upon successful analytics post, mark all as uploaded
    public void markSessionsAndEventsUploaded(){
        // Running inside one greenDAO transaction means an exception part way rolls back the
        // stamps already made, so no row is left half-marked.
        db.runInSingleTransaction(new Runnable() {
            public void run() {
                for(RegionSession session : db.getAllExitedRegionSessions()){
                    session.setUploadedAt(Calendar.getInstance().getTime());
                    // Beacon sessions are reached only through exited region sessions, so a beacon
                    // session is stamped only when its region session has exited.
                    for(BeaconSession beaconSession : session.getBeaconSessionList()){
                        beaconSession.setUploadedAt(Calendar.getInstance().getTime());
                        db.updateBeaconSession(beaconSession);
                    }
                    db.updateRegionSession(session);
                }
                for(GeoRegionSession session : db.getAllExitedGeoRegionSessions()){
                    session.setUploadedAt(Calendar.getInstance().getTime());
                    db.updateGeoRegionSession(session);
                }
                for(Event event : db.getAllNonUploadedEvents()){
                    event.setUploadedAt(Calendar.getInstance().getTime());
                    db.updateEvent(event);
                }
            }
        });
    }

    //called from AnalyticsLogger didEnterRegion
    public void openSessionWithRegion(ProximityKitBeaconRegion region){
        if (region == null)
            return;

        // The database returns open, un-uploaded sessions newest-entered first, so get(0) below is
        // the most recently entered match.
        List<RegionSession> matchingSessions = db.getRegionSession(region);
        if(matchingSessions.isEmpty()){
            log(TAG, "openSessionWithRegion. matchingRegionSessions is Empty");
            //region not found
            //need to create new region session
            RegionSession rSession = new RegionSession(region);
            db.insertRegionSession(rSession);

            //also create new beacon session && add to regionsession list
            BeaconSession bSession = new BeaconSession(region, rSession.getId());
            db.insertBeaconSession(bSession);
        } else {
            log(TAG, "openSessionWithRegion. matchingRegionSessions is NOT Empty");
            //region found
            //just insert a new beacon session
            BeaconSession bSession = new BeaconSession(region, matchingSessions.get(0).getId());
            db.insertBeaconSession(bSession);
        }
    }

    //called from AnalyticsLogger didExitRegion
    public void closeSessionWithRegion(ProximityKitBeaconRegion region){
        // The region lookup keeps only open sessions, but the beacon lookup keeps every
        // un-uploaded match, including beacon sessions of regions that already exited.
        List<RegionSession> matchingRegionSessions = db.getRegionSession(region);
        List<BeaconSession> matchingBeaconSessions = db.getBeaconSession(region);
        for(RegionSession session : matchingRegionSessions){
            session.setExitedAt(Calendar.getInstance().getTime());
            db.updateRegionSession(session);
        }
        for(BeaconSession session : matchingBeaconSessions){
            session.setLastDetectedAt(Calendar.getInstance().getTime());
            db.updateBeaconSession(session);
        }
        // The upload is only scheduled; repeated exits within the delay share one upload.
        uploadAnalyticsToServer();
    }

    //called from AnalyticsLogger didRangeBeaconsInRegion
    public void updateSessionWithRegionAndBeacons(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region) {

        // Lookups are per beacon; an empty collection changes nothing.
        for (ProximityKitBeacon beacon : beacons) {
            List<RegionSession> matchingRegionSessions = db.getRegionSession(beacon);

            //first check if regionSession is empty
            if(matchingRegionSessions.isEmpty()) {
                log(TAG, "matchingRegionSessions is Empty");

                // A missing session is built from the ranged region rather than from the beacon
                // that found nothing.
                RegionSession session = new RegionSession(region);
                db.insertRegionSession(session);

                BeaconSession bSession = new BeaconSession(region, session.getId());
                db.insertBeaconSession(bSession);

            } else {
                //then update lastDetectedAt of the matching beacon sessions
                log(TAG, "matchingRegionSessions is NOT Empty");

                // Every un-uploaded beacon session matching this beacon gets the same current
                // time.
                List<BeaconSession> matchingBeaconSessions = db.getBeaconSession(beacon);
                for (BeaconSession session : matchingBeaconSessions) {
                    log(TAG, "matchingBeaconSession beacon: " + session.toString());
                    session.setLastDetectedAt(Calendar.getInstance().getTime());
                    db.updateBeaconSession(session);
                }
            }
        }
    }

    //used to grab all regionSessions to be uploaded
    public List<RegionSession> getRegionSessionsToBeUploaded(){
        return db.getAllExitedRegionSessions();
    }

    //called from AnalyticsLogger didEnterGeofence
    public void openSessionWithGeofence(ProximityKitGeofenceRegion geofence){
        if (geofence == null)
            return;

        GeoRegionSession session = new GeoRegionSession(geofence);
        db.insertGeoRegionSession(session);
    }

    //called from AnalyticsLogger didExitGeofence
    public void closeSessionWithGeofence(ProximityKitGeofenceRegion geofence){
        if (geofence == null)
            return;

        List<GeoRegionSession> matchingSessions = db.getGeoRegionSession(geofence);
        for(GeoRegionSession session : matchingSessions){
            session.setExitedAt(Calendar.getInstance().getTime());
            db.updateGeoRegionSession(session);
        }
        uploadAnalyticsToServer();
    }

    //used to grab all geoRegionSessions to be uploaded
    public List<GeoRegionSession> getGeoRegionsToBeUploaded(){
        return db.getAllExitedGeoRegionSessions();
    }

    //called from AnalyticsLogger didTriggerAnalyticsEvent
    public void addEvent(String eventType, String eventDescription){
        // Null type or description drops the event silently, without scheduling an upload.
        if(eventType == null || eventDescription == null)
            return;

        Event event = new Event(eventType, eventDescription);
        db.insertEvent(event);
        uploadAnalyticsToServer();
    }

    //used to grab all events to be uploaded
    public List<Event> getEventsToBeUploaded(){
        return db.getAllNonUploadedEvents();
    }

    protected void setAnalyticsLogger(AnalyticsLogger logger) {
        this.logger = logger;
    }

    /*
        Helper methods
     */
    protected ArrayList<RegionSession> getMatchingRegionSessions(ProximityKitBeaconRegion region){
        // The cast requires the database to return an ArrayList; any other List type throws
        // ClassCastException.
        return (ArrayList<RegionSession>) db.getRegionSession(region);
    }

    protected ArrayList<BeaconSession> getMatchingBeaconSessions(ProximityKitBeaconRegion region){
        return (ArrayList<BeaconSession>) db.getBeaconSession(region);
    }

    protected ArrayList<GeoRegionSession> getMatchingGeoRegionSessions(ProximityKitGeofenceRegion geofence) {
        return (ArrayList<GeoRegionSession>) db.getGeoRegionSession(geofence);
    }

    public static void debugOn() {
        debugEnabled = true;
    }

    public static void debugOff() {
        debugEnabled = false;
    }

    /**
     * All analytics classes log through here, so the static debug flag gates their debug output at
     * once.
     */
    static void log(String tag, String message) {
        if (!debugEnabled)
            return;

        Log.d(tag, message);
    }
}
