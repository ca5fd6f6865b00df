/*
 * Registers geofence regions with the Google Play Services location API and relays enter and exit
 * broadcasts to a notifier and an analytics logger. The public add, remove, clear and stop calls
 * each wrap their work in a Runnable, put it on a queue and call processPendingActions. That
 * method runs one queued action at a time. The action's result callback, or its own error path,
 * passes the action back to processPendingActions to free the slot and start the next one. The
 * geofences map only gains regions when an add request succeeds and loses them when a remove
 * succeeds. Most operations return early until the local broadcast receiver is registered, which
 * the constructor and start() both do.
 */
package com.radiusnetworks.proximity.geofence.v5;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.radiusnetworks.proximity.ProximityKitGeofenceNotifier;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.analytics.AnalyticsLogger;
import com.radiusnetworks.proximity.geofence.GeofenceManager;
import com.radiusnetworks.proximity.geofence.GeofenceService;
import com.radiusnetworks.proximity.geofence.GeofenceServiceManager;
import com.radiusnetworks.proximity.geofence.GeofenceUtils;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;
import com.radiusnetworks.proximity.geofence.StringResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GeofenceManager_v5 implements GeofenceManager {
    public static final String TAG = "Proximity.GeofenceManager_v5";
    /**
     * Single shared instance, created on the first call to getInstanceForApplication.
     */
    private static GeofenceManager_v5 instance;
    private static boolean debugEnabled;
    private final Context context;

    /**
     * Regions that Play Services has accepted, keyed by request id. Only the add and remove result
     * callbacks write to it; the lookups and the receiver read it.
     */
    private Map<String, ProximityKitGeofenceRegion> geofences;
    /**
     * Set to null by onConnectionSuspended. getApiClient builds a fresh, unconnected client the
     * next time one is needed.
     */
    private GoogleApiClient googleApiClient;

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
    private BroadcastReceiver receiver;
    private IntentFilter intentFilter;

    /**
     * FIFO of actions waiting for their turn. Only the head is taken, and only when no other
     * action holds the slot.
     */
    private Queue<Runnable> pendingActions;
    /**
     * The action in flight. While it is non-null, processPendingActions(null) does nothing until
     * this action passes itself back.
     */
    private Runnable currentAction;
    /**
     * Built once by getPendingIntent and shared by every add request, so transitions are delivered
     * to GeofenceService.
     */
    private PendingIntent pendingIntent;
    /**
     * True between registerReceiver and unregisterReceiver; enqueueAction and
     * processPendingActions refuse to work while it is false.
     */
    private boolean registered;

    private ProximityKitGeofenceNotifier notifier;
    private AnalyticsLogger analyticsLogger;

    /**
     * Checks Play Services before building anything, so a missing or unusable installation throws
     * before any client or receiver exists. It holds the application context so the singleton
     * keeps no reference to a shorter-lived context. The receiver is registered here, so the
     * manager counts as registered right after construction.
     */
    private GeofenceManager_v5(Context context) throws GooglePlayServicesException {
        this.context = context.getApplicationContext();
        checkPlayServices();
        this.pendingIntent = null;
        this.currentAction = null;
        this.pendingActions = new ConcurrentLinkedQueue<>();
        this.geofences = new HashMap<>();
        this.analyticsLogger = Analytics.getInstanceForApplication(context).getAnalyticsLogger();
        this.googleApiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(getConnectionCallbacks())
                .addOnConnectionFailedListener(getConnectionFailedListener())
                .build();
        this.registerReceiver();
    }

    public static void debugOn() {
        GeofenceServiceManager.debugOn();
    }

    public static void debugOff() {
        GeofenceServiceManager.debugOff();
    }

    /**
     * Once an instance exists, later calls return it and ignore their context argument.
     */
    public static GeofenceManager_v5 getInstanceForApplication(Context context)
            throws GooglePlayServicesException {
        if (null == instance) {
            instance = new GeofenceManager_v5(context);
        }
        return instance;
    }

    static void logDebug(String label, String message) {
        GeofenceServiceManager.logd(label, message);
    }

    /**
     * Needs both a connected client and a registered receiver. Otherwise the add is only logged
     * and dropped, while the remove paths queue work and let processPendingActions start the
     * connection.
     */
    public void addGeofences(List<ProximityKitGeofenceRegion> geofences) {
        boolean connected = getApiClient().isConnected();
        if (!(connected && isRegistered())) {
            logDebug(TAG,
                    " googleApiClient not connected: " + !connected +
                            ". or is not registered: " + !isRegistered());
            return;
        }

        logDebug(TAG,
                StringResources.geofences_action_add(geofences));

        Runnable action = this.createAddAction(geofences);
        this.enqueueAction(action);
        // Passing null means "new request": the queue is only drained if no action is already in
        // flight.
        this.processPendingActions(null);
    }

    /**
     * On success the regions are merged into the known map; on failure only the status code is
     * logged. In both cases the action is handed back so the queue can move on.
     */
    private ResultCallback<Status> createAddCallback(final Runnable action,
                                                     final Map<String, ProximityKitGeofenceRegion>
                                                             regions) {
        return new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    logDebug(TAG,
                            StringResources.geofences_action_add_success(regions.values()));
                    GeofenceManager_v5.this.geofences.putAll(regions);
                } else {
                    Log.e(TAG, StringResources
                            .geofences_action_add_fail(regions.values(), status.getStatusCode()));
                }

                GeofenceManager_v5.this.processPendingActions(action);
            }
        };
    }

    /**
     * Keeps the input order, so position i of the result corresponds to region i.
     */
    private List<Geofence> toGeofences(List<ProximityKitGeofenceRegion> geofences) {
        List<Geofence> geoList = new ArrayList<>();

        for (ProximityKitGeofenceRegion region : geofences) {
            Geofence geofence = region.asGeofence();
            geoList.add(geofence);
        }
        return geoList;
    }

    /**
     * Compares request ids as strings, not as numbers; for example, "b", "a10", "a2" sorts to
     * "a10", "a2", "b".
     */
    private void sortById(List<Geofence> geofences) {
        class GeofenceComparator implements Comparator<Geofence> {
            @Override
            public int compare(Geofence lhs, Geofence rhs) {
                return lhs.getRequestId().compareTo(rhs.getRequestId());
            }
        }
        Collections.sort(geofences, new GeofenceComparator());
    }

    /**
     * Returns early when nothing is registered with Play Services, so no request goes out for an
     * empty set.
     */
    public void clearGeofences() {
        if (!isRegistered() || this.geofences.isEmpty()) {
            return;
        }

        // The log lists all known regions, sorted by id, before the queued removal runs.
        logDebug(TAG,
                StringResources.geofences_action_remove(this.toGeofenceList(this.geofences)));
        Runnable action = this.createRemoveAllAction();
        this.enqueueAction(action);
        this.processPendingActions(null);
    }

    public void clearNotifier() {
        logDebug(TAG, "clearing geofenceNotifier.");
        this.notifier = null;
    }

    /**
     * Returns null for an unknown id and for a region whose add request has not yet succeeded.
     */
    public ProximityKitGeofenceRegion getGeofence(String region_id) {
        return this.geofences.get(region_id);
    }

    /**
     * Skips ids with no known region, so the result can be shorter than the input; a null list
     * gives an empty result.
     */
    public List<ProximityKitGeofenceRegion> getGeofences(List<String> region_ids) {
        List<ProximityKitGeofenceRegion> geos = new ArrayList<>();

        if (null == region_ids) {
            return geos;
        }

        for (String id : region_ids) {
            ProximityKitGeofenceRegion region = this.geofences.get(id);
            if (null != region) {
                geos.add(region);
            }
        }
        return geos;
    }

    /**
     * Returns early if the known map is empty, even when the list names regions. A null or empty
     * list returns after logging, with nothing queued.
     */
    public void removeGeofences(final List<ProximityKitGeofenceRegion> geofences) {
        if (!isRegistered() || this.geofences.isEmpty()) {
            return;
        }

        logDebug(TAG,
                StringResources.geofences_action_remove(geofences));

        if ((null == geofences) || (geofences.size() == 0)) {
            return;
        }

        Runnable action = this.createRemoveAction(geofences);
        this.enqueueAction(action);
        this.processPendingActions(null);
    }

    /**
     * Computes the difference between the known regions and the new list. Each known region
     * missing from the list is removed, then the whole list is added. For example, with {a, b, c}
     * known and a new list of [b, d], the removal covers [a, c] and the add covers [b, d]. The
     * removal is queued before the add, so it runs first. The list must be non-null, because the
     * loop dereferences it.
     */
    public void resetGeofences(List<ProximityKitGeofenceRegion> geofences) {

        if (!isRegistered()) {
            return;
        }

        //remove the current geofences that are not in the new list
        Map<String, ProximityKitGeofenceRegion> old_geofences =
                new HashMap<>(this.geofences);

        for (ProximityKitGeofenceRegion geofence : geofences) {
            logDebug(TAG,
                    "resetGeofences. " + geofence.getRequestId());
            old_geofences.remove(geofence.getRequestId());
        }

        // If every known id appears in the new list, this removal list is empty and
        // removeGeofences returns without queuing anything.
        removeGeofences(new ArrayList<>(old_geofences.values()));
        addGeofences(geofences);
    }

    public void setNotifier(ProximityKitGeofenceNotifier notifier) {
        logDebug(TAG,
                "Setting notifier to: " + notifier);
        this.notifier = notifier;
    }

    /**
     * connect() is asynchronous: onConnected later calls processPendingActions(null) to run
     * whatever was queued meanwhile. registerReceiver does nothing if the receiver is already
     * registered.
     */
    public void start() {
        logDebug(TAG, StringResources.start_geofence_manager());

        if (!this.getApiClient().isConnected()) {
            logDebug(TAG,
                    "googleApiClient was not connected. connecting now");
            this.getApiClient().connect();
        }

        this.registerReceiver();
    }

    /**
     * Queues the removal of all known regions (when there are any), then a stop action behind it.
     * Because the queue is FIFO, the stop only runs after the removal's callback frees the slot.
     */
    public void stop() {
        logDebug(TAG, StringResources.stop_geofence_manager());
        this.clearGeofences();

        Runnable stopGeofencesAction = new Runnable() {
            @Override
            public void run() {

                GeofenceManager_v5.this.unregisterReceiver();
                // This action never passes itself back to processPendingActions, so it clears the
                // slot directly. After unregistering, processPendingActions would return early
                // anyway.
                GeofenceManager_v5.this.currentAction = null;

                logDebug(TAG,
                        StringResources.geofence_action_stop_successful());

                // Anything queued after the stop action is discarded rather than run.
                if (!GeofenceManager_v5.this.pendingActions.isEmpty()) {
                    Log.w(TAG, StringResources.clear_pending_actions());
                    GeofenceManager_v5.this.pendingActions.clear();
                }

                if (GeofenceManager_v5.this.googleApiClient != null) {
                    logDebug(TAG,
                            StringResources.request_location_client_disconnect());
                    GeofenceManager_v5.this.googleApiClient.disconnect();
                }
            }
        };

        logDebug(TAG, StringResources.geofences_action_stop());
        this.enqueueAction(stopGeofencesAction);
        this.processPendingActions(null);

    }

    /**
     * When two regions share a request id, the later one in the list replaces the earlier one.
     */
    private Map<String, ProximityKitGeofenceRegion> toRegionMap(List<ProximityKitGeofenceRegion>
                                                                        geofences) {
        Map<String, ProximityKitGeofenceRegion> withIds = new HashMap<>();

        for (ProximityKitGeofenceRegion geofence : geofences) {
            withIds.put(geofence.getRequestId(), geofence);
        }
        return withIds;
    }

    private Runnable createAddAction(List<ProximityKitGeofenceRegion> geofences) {
        // The map is built when the action is created. The list is captured by reference, so the
        // request uses the list's contents at run time.
        final Map<String, ProximityKitGeofenceRegion> regionMap = this.toRegionMap(geofences);
        final List<ProximityKitGeofenceRegion> geofenceList = geofences;

        return new Runnable() {
            @Override
            public void run() {

                // Without a connection the add is only logged with code -1 as its status.
                if (!GeofenceManager_v5.this.getApiClient().isConnected()) {
                    Log.e(TAG, StringResources.location_client_not_connected());
                    Log.e(TAG,
                            StringResources.geofences_action_add_fail(regionMap.values(), -1));
                    return;
                }

                // Used only to decide whether any request is needed; the request itself converts
                // the list again through toGeofences.
                List<Geofence> temp_geofences = new ArrayList<>();

                //convert to Play Services geofences
                for (ProximityKitGeofenceRegion geofence : geofenceList) {
                    Geofence listGeofence = geofence.asGeofence();
                    temp_geofences.add(listGeofence);
                }

                // With no geofences, no request is issued, so no result callback runs for this
                // action, and it releases the queue itself.
                if (temp_geofences.isEmpty()) {
                    logDebug(TAG, "No Geofences Defined.");
                    GeofenceManager_v5.this.processPendingActions(this);
                    return;
                } else {
                    try {
                        // The request completes asynchronously; createAddCallback records the
                        // result and frees the queue slot.
                        LocationServices.GeofencingApi.addGeofences(
                                GeofenceManager_v5.this.getApiClient(),
                                GeofenceManager_v5.this.toGeofences(geofenceList),
                                GeofenceManager_v5.this.getPendingIntent()
                        ).setResultCallback(createAddCallback(this, regionMap));
                    } catch (SecurityException e) {
                        // A SecurityException (missing location permission) means no result
                        // callback will arrive, so the slot is released here.
                        Log.e(TAG, StringResources.permissions_fine_location_error(), e);
                        GeofenceManager_v5.this.processPendingActions(this);
                    }
                }
            }
        };
    }

    /**
     * Sorting by request id gives the logged list a stable order, independent of HashMap
     * iteration.
     */
    private List<Geofence> toGeofenceList(Map<String, ProximityKitGeofenceRegion> geofences) {

        logDebug(TAG, "extractListFromMap. begin");

        List<Geofence> geofenceList = new ArrayList<>(geofences.size());

        for (ProximityKitGeofenceRegion region : geofences.values()) {
            Geofence geofence = region.asGeofence();
            geofenceList.add(geofence);
        }

        this.sortById(geofenceList);
        logDebug(TAG, "extractListFromMap. end");
        return geofenceList;
    }

    /**
     * Built once and kept, because unregisterReceiver must pass the same instance that was
     * registered.
     */
    private BroadcastReceiver getReceiver() {
        if (null == this.receiver) {
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    logDebug(TAG,
                            StringResources.geofence_event_received(intent));
                    logDebug(TAG,
                            "Calling notifier: " + GeofenceManager_v5.this.notifier);

                    // With no notifier set, events are logged and then dropped, and analytics is
                    // skipped too.
                    if (null == GeofenceManager_v5.this.notifier) {
                        return;
                    }

                    String action = intent.getAction();
                    // Ids that do not match a known region are filtered out by getGeofences.
                    List<String> ids = intent.getStringArrayListExtra(
                            GeofenceUtils.GEOFENCE_IDS);

                    List<ProximityKitGeofenceRegion> affected = GeofenceManager_v5.this
                            .getGeofences(ids);

                    // For each matching region on entry: didEnterGeofence, then the INSIDE state,
                    // then analytics. The filter also admits the dwell and error actions, but
                    // neither branch handles them.
                    if (action == GeofenceUtils.GEOFENCE_ENTER) {

                        for (ProximityKitGeofenceRegion region : affected) {
                            GeofenceManager_v5.this.notifier.didEnterGeofence(region);
                            GeofenceManager_v5.this.notifier.didDetermineStateForGeofence(
                                    ProximityKitGeofenceNotifier.INSIDE, region);

                            if (GeofenceManager_v5.this.analyticsLogger != null) {
                                GeofenceManager_v5.this.analyticsLogger.didEnterGeofence(region);
                            }
                        }
                    } else if (action == GeofenceUtils.GEOFENCE_EXIT) {

                        for (ProximityKitGeofenceRegion region : affected) {
                            GeofenceManager_v5.this.notifier.didExitGeofence(region);
                            GeofenceManager_v5.this.notifier.didDetermineStateForGeofence(
                                    ProximityKitGeofenceNotifier.OUTSIDE, region);

                            if (GeofenceManager_v5.this.analyticsLogger != null) {
                                GeofenceManager_v5.this.analyticsLogger.didExitGeofence(region);
                            }
                        }
                    }
                }
            };
        }
        return this.receiver;
    }

    /**
     * Removes every id in the known map. The live map is handed to createRemoveCallback, which
     * copies it at that moment, so the ids cleared on success are the ones that were requested.
     */
    private Runnable createRemoveAllAction() {
        return new Runnable() {
            @Override
            public void run() {

                if (!GeofenceManager_v5.this.getApiClient().isConnected()) {
                    Log.e(TAG, StringResources.location_client_not_connected());
                    Log.e(TAG, StringResources.geofences_action_remove_fail
                            (GeofenceManager_v5.this.geofences.values(), -1));
                }

                try {

                    List<String> requestIdList = new ArrayList<>();

                    for (ProximityKitGeofenceRegion region :
                            GeofenceManager_v5.this.geofences.values()) {
                        String requestId = region.getRequestId();
                        requestIdList.add(requestId);
                    }

                    LocationServices.GeofencingApi.removeGeofences(
                            GeofenceManager_v5.this.getApiClient(),
                            requestIdList
                    ).setResultCallback(GeofenceManager_v5.this.createRemoveCallback(this,
                            GeofenceManager_v5.this.geofences));

                } catch (SecurityException e) {
                    // No result callback follows a SecurityException, so the slot is released here
                    // to keep the queue moving.
                    Log.e(TAG, StringResources.permissions_fine_location_error(), e);
                    GeofenceManager_v5.this.processPendingActions(this);
                }

            }
        };
    }

    /**
     * Built once and reused for every registration. It accepts the enter, exit, dwell and error
     * actions.
     */
    private IntentFilter getIntentFilter() {
        if (null == this.intentFilter) {
            this.intentFilter = new IntentFilter();
            this.intentFilter.addCategory(GeofenceUtils.CATEGORY_GEOFENCE_SERVICES);
            this.intentFilter.addAction(GeofenceUtils.GEOFENCE_DWELL);
            this.intentFilter.addAction(GeofenceUtils.GEOFENCE_ENTER);
            this.intentFilter.addAction(GeofenceUtils.GEOFENCE_ERROR);
            this.intentFilter.addAction(GeofenceUtils.GEOFENCE_EXIT);
        }
        return this.intentFilter;
    }

    /**
     * Built once and cached. With request code 0 and FLAG_UPDATE_CURRENT, a matching PendingIntent
     * already held by the system is reused, with its extras updated.
     */
    private PendingIntent getPendingIntent() {
        if (null == this.pendingIntent) {
            Intent service = new Intent(this.context, GeofenceService.class);
            this.pendingIntent = PendingIntent.getService(
                    this.context,
                    0,
                    service,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return this.pendingIntent;
    }


    /**
     * Rebuilds the client with the same API and callbacks when a suspension has set the field to
     * null. The new client is not connected until connect() is called.
     */
    private GoogleApiClient getApiClient() {
        if (null == this.googleApiClient) {
            this.googleApiClient = new GoogleApiClient.Builder(this.context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this.getConnectionCallbacks())
                    .addOnConnectionFailedListener(this.getConnectionFailedListener())
                    .build();
        }
        return this.googleApiClient;
    }

    private Runnable createRemoveAction(List<ProximityKitGeofenceRegion> geofences) {
        // Captured when the action is created, so later changes to the caller's list do not change
        // which ids are removed.
        final Map<String, ProximityKitGeofenceRegion> regionMap = this.toRegionMap(geofences);

        return new Runnable() {
            @Override
            public void run() {

                if (!GeofenceManager_v5.this.getApiClient().isConnected()) {
                    Log.e(TAG,
                            StringResources.location_client_not_connected());
                    Log.e(TAG, StringResources.geofences_action_remove_fail(
                            regionMap.values(), -1));
                    return;
                }

                try {
                    List<String> requestIdList = new ArrayList<>();
                    for (ProximityKitGeofenceRegion region : regionMap.values()) {
                        String requestId = region.getRequestId();
                        requestIdList.add(requestId);
                    }

                    LocationServices.GeofencingApi.removeGeofences(
                            GeofenceManager_v5.this.getApiClient(),
                            requestIdList
                    ).setResultCallback(GeofenceManager_v5.this.
                            createRemoveCallback(this, regionMap));
                } catch (SecurityException e) {
                    Log.e(TAG,
                            StringResources.permissions_fine_location_error(), e);
                    GeofenceManager_v5.this.processPendingActions(this);
                }
            }
        };

    }

    /**
     * Copies the map when the callback is created, so on success it removes exactly the ids that
     * were requested, even if the source map changes meanwhile. A null map gives an empty copy.
     */
    private ResultCallback<Status> createRemoveCallback(final Runnable action,
                                                        final Map<String, ProximityKitGeofenceRegion> regionMap) {
        final Map<String, ProximityKitGeofenceRegion> removed = new HashMap<>();

        if (null != regionMap) {
            removed.putAll(regionMap);
        }

        return new ResultCallback<Status>() {
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    logDebug(TAG,
                            StringResources.geofences_action_remove_success(removed.values()));

                    for (String id : removed.keySet()) {
                        GeofenceManager_v5.this.geofences.remove(id);
                    }
                } else {
                    Log.e(TAG,
                            StringResources.geofences_action_remove_fail
                                    (removed.values(), status.getStatusCode()));
                }
                GeofenceManager_v5.this.processPendingActions(action);
            }
        };
    }

    /**
     * A failed connection only logs the reason, re-checking Play Services to log why it is
     * unusable. Queued actions stay in the queue until a later connection succeeds.
     */
    private GoogleApiClient.OnConnectionFailedListener getConnectionFailedListener() {

        if (null == this.connectionFailedListener) {
            this.connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    logDebug(TAG,
                            StringResources.connection_error_message(connectionResult.toString()));

                    try {
                        GeofenceManager_v5.this.checkPlayServices();
                    } catch (GooglePlayServicesException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            };
        }
        return this.connectionFailedListener;
    }

    /**
     * onConnected resumes the queue as a new request. onConnectionSuspended drops the client so
     * that getApiClient creates a new one.
     */
    private GoogleApiClient.ConnectionCallbacks getConnectionCallbacks() {

        if (null == this.connectionCallbacks) {
            this.connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    logDebug(TAG,
                            StringResources.geofence_manager_connected());
                    GeofenceManager_v5.this.processPendingActions(null);
                }

                @Override
                public void onConnectionSuspended(int i) {
                    logDebug(TAG,
                            StringResources.geofence_manager_disconnected());
                    GeofenceManager_v5.this.googleApiClient = null;
                }
            };
        }
        return this.connectionCallbacks;
    }

    /**
     * Logs a warning on every call that finds the manager unregistered.
     */
    private boolean isRegistered() {
        if (this.registered) {
            return true;
        }

        Log.w(TAG,
                "Not registered with the geofence service. Ensure start() has been called.");
        return false;
    }

    /**
     * Hands out the single action slot. A null argument is a new request; a non-null argument is
     * an action announcing that it has finished. Trace: the manager is idle with [A] queued. A
     * call with null finds currentAction == null == activeAction, so A is polled and run. A's
     * callback then calls with A, which matches currentAction, so the next action is polled, or
     * the slot is cleared when the queue is empty.
     */
    private void processPendingActions(Runnable activeAction) {
        if (!this.isRegistered()) {
            return;
        }

        //someone is doing something so just exit and let them do it.
        if ((null != this.currentAction) && (null == activeAction)) {
            return;
        }

        //if current action is not the active action
        if (this.currentAction != activeAction) {
            logDebug(TAG,
                    "Current Action: " + this.currentAction +
                            "\tActive Action: " + activeAction);
            Log.w(TAG,
                    "Looks like two actions are running at the same time.");
            return;
        }

        if (this.pendingActions.peek() == null) {
            logDebug(TAG,
                    StringResources.process_pending_action_none());
            this.currentAction = null;
            return;
        }

        // The head action stays queued and the slot is freed. onConnected calls back with null
        // once the connection is up, which resumes processing.
        if (!this.getApiClient().isConnected()) {
            logDebug(TAG,
                    "connecting googleApiClient.");
            this.currentAction = null;
            this.getApiClient().connect();
            return;
        }

        this.currentAction = this.pendingActions.poll();

        if (this.currentAction == null) {
            logDebug(TAG,
                    StringResources.process_pending_action_none());
            return;
        }

        logDebug(TAG,
                StringResources.process_pending_action(this.currentAction));
        // Runs on the caller's thread. The action releases the slot later, either from its result
        // callback or from its own error path.
        this.currentAction.run();
    }


    /**
     * Registers on the local broadcast manager, so only broadcasts sent within this app reach the
     * receiver.
     */
    private void registerReceiver() {
        // Registering twice would deliver every event twice.
        if (this.registered) {
            return;
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.context);
        manager.registerReceiver(this.getReceiver(), this.getIntentFilter());
        this.registered = true;
    }

    /**
     * Actions offered while unregistered are silently dropped, not saved for later.
     */
    private void enqueueAction(Runnable action) {
        if (!this.isRegistered()) {
            return;
        }
        this.pendingActions.add(action);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.context);
        manager.unregisterReceiver(this.getReceiver());
        this.registered = false;
    }


    /**
     * NoClassDefFoundError means the Play Services library is absent at runtime. Both that case
     * and any non-SUCCESS status become GooglePlayServicesException.
     */
    private void checkPlayServices() throws GooglePlayServicesException {
        int status;
        try {
            status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
        } catch (NoClassDefFoundError e) {
            String message = StringResources.google_play_services_dependency_missing();
            throw new GooglePlayServicesException(message);
        }

        if (status != ConnectionResult.SUCCESS) {
            String message = StringResources.google_play_services_required();
            throw new GooglePlayServicesException(message);
        }

        logDebug(TAG,
                StringResources.google_play_service_available());
    }

}
