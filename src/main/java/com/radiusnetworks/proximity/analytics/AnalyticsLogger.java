/*
 * Forwards beacon-region, ranging, geofence and custom-event callbacks to the Analytics instance
 * it was built with, logging each one first when debug output is on.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.Collection;

public class AnalyticsLogger {
    protected static final String TAG = "AnalyticsLogger";
    protected AnalyticsLogger instance;
    protected Analytics analytics;

	/**
	 * Leaves analytics null, so the forwarding methods on such an instance dereference null.
	 */
	protected AnalyticsLogger() {
	}

    protected AnalyticsLogger(Analytics analytics) {
        // instance is a per-object field, so it is always null here and the branch always runs.
        if(instance == null) {
            instance = this;
            this.analytics = analytics;
        }
    }


    public void didEnterRegion(ProximityKitBeaconRegion region) {
        // The message is built before delegation even with debug off, so a null region throws here
        // before Analytics' null check.
        log(TAG, "didEnterRegion. " + region.toString());
        analytics.openSessionWithRegion(region);
    }

    public void didExitRegion(ProximityKitBeaconRegion region) {
        log(TAG, "didExitRegion. " + region.toString());
        analytics.closeSessionWithRegion(region);
    }

    //This is where we can intercept the ranged beacons and region to start/update sessions
    //  as appropriate
    public void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region) {
        // A null beacons collection or region throws while this message is being built.
        log(TAG, "didRangeBeaconsInRegion. " + region.toString() + ".  beacons: " + beacons.size() + ": " + beacons.toString());
        analytics.updateSessionWithRegionAndBeacons(beacons, region);
    }

    public void didEnterGeofence(ProximityKitGeofenceRegion geofence) {
        log(TAG, "didEnterGeofence. " + geofence.toString());
        analytics.openSessionWithGeofence(geofence);
    }

    public void didExitGeofence(ProximityKitGeofenceRegion geofence) {
        log(TAG, "didExitGeofence. " + geofence.toString());
        analytics.closeSessionWithGeofence(geofence);
    }

    public void didTriggerAnalyticsEvent(String eventType, String eventDescription) {
        log(TAG, "didTriggerAnalyticsEvent. " + eventType + "  " + eventDescription);
        analytics.addEvent(eventType, eventDescription);
    }

    static void log(String tag, String message) {
        Analytics.log(tag, message);
    }
}
