package com.radiusnetworks.proximity.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * As an IntentService, it handles intents one at a time on a worker thread.
 */
public class GeofenceService extends IntentService {
    private static final String TAG = "ProximityKit.GeofenceService";

    public GeofenceService() {
        super(TAG);
    }

    /**
     * Handles the intent containing the details of the geofence
     * transitions that triggered it.
     *
     * @param intent the incoming GeofenceTransitions intent of indeterminate type
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The parser depends on the version GeofenceServiceManager selected. If none has been
        // selected in this process yet, v5 parsing is used.
        GeofenceTransition transition = GeofenceServiceManager.getGeofenceTransition(intent);

        GeofenceServiceManager.logd(TAG, "onHandleIntent. geofence: " + GeofenceErrorInfo.describe(this, transition));

        // This must run before broadcastTransition. An error then produces exactly one broadcast,
        // GEOFENCE_ERROR carrying the status extra, and an unknown type produces none.
        reportError(transition);  // report if this geofence transition is an ERROR
        broadcastTransition(transition);
    }

    /**
     * Builds an intent for broadcast for the given geofence transition.
     * <p/>
     * Category: CATEGORY_GEOFENCE_SERVICES
     * Action: One of the following:
     * GEOFENCE_ENTER,
     * GEOFENCE_EXIT,
     * GEOFENCE_DWELL,
     * GEOFENCE_ERROR,
     * GEOFENCE_UNKNOWN
     * Extras:
     * GEOFENCE_IDS as a list of geofence ID's (STRING_ARRAYLIST)
     *
     * @return Instance of Intent to dispatch
     */

    private Intent buildIntent(GeofenceTransition transition) {
        Intent intent = new Intent();
        // The IDs are copied into an ArrayList because putStringArrayListExtra accepts only
        // ArrayList.
        intent.addCategory(GeofenceUtils.CATEGORY_GEOFENCE_SERVICES)
                .setAction(GeofenceUtils.actionNameFor(transition))
                .putStringArrayListExtra(GeofenceUtils.GEOFENCE_IDS,
                        new ArrayList<>(transition.getIds()));
        return intent;
    }


    /**
     * Sends a broadcast local to this application only, unless the transition
     * is an error or of unknown type.
     *
     * @param transition the geofence transition to broadcast
     */
    private void broadcastTransition(GeofenceTransition transition) {
        if (!transition.isError() && !transition.unknownType()) {
            // A local broadcast reaches only receivers registered through LocalBroadcastManager in
            // this app, with a filter that includes CATEGORY_GEOFENCE_SERVICES.
            getBroadcastManager().sendBroadcast(buildIntent(transition));
        } else {
            GeofenceServiceManager.logd(TAG, "geofence transition is error or unknown type.");
        }
    }

    // class convenience routine for retrieving a LocalBroadcastManager instance
    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    /**
     * Sends a geofence ERROR broadcast with the GEOFENCE_STATUS extra.
     *
     * @param transition the intended geofence transition containing the ERROR code.
     */
    private void reportError(GeofenceTransition transition) {
        if (!transition.isError()) return;

        Log.e(TAG, "geofence error: " + GeofenceErrorInfo.describeError(this, transition));

        Intent intent = buildIntent(transition);
        intent.putExtra(GeofenceUtils.GEOFENCE_STATUS, GeofenceErrorInfo.getStatus(this, transition));
        getBroadcastManager().sendBroadcast(intent);
    }
}
