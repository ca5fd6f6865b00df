/*
 * Keeps a per-application set of geofences registered with Google Play Services' LocationClient,
 * and relays local enter and exit broadcasts to a notifier and an analytics logger. The public
 * add, remove, reset, clear and stop calls each enqueue a Runnable and then call
 * processNextAction. That method starts a queued action only when none is in flight, and connects
 * the client first when needed. An action finishes when its result listener, or the action itself,
 * hands it back to processNextAction, which then polls the next one; onConnected restarts the
 * queue after a connect. The regions map holds only geofences whose add succeeded and shrinks on
 * successful removal, and queue work is ignored whenever the receiver is unregistered.
 */
package com.radiusnetworks.proximity.geofence.v4;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GeofenceManager_v4 implements GeofenceManager {
	public static final String TAG = "Proximity.GeofenceManager_v4";

	private static boolean debugEnabled = false;
	/**
	 * The single instance, set by the first call to getInstanceForApplication whose constructor
	 * does not throw.
	 */
	private static GeofenceManager_v4 instance = null;

	private final Context context;
	/**
	 * Cached by getPendingIntent so every add and the remove-all request use the same
	 * PendingIntent.
	 */
	private PendingIntent pendingIntent;
	private AnalyticsLogger analyticsLogger;
	private IntentFilter intentFilter;
	/**
	 * Created lazily by getLocationClient and reset to null by onDisconnected, so the next use
	 * builds a fresh client.
	 */
	private LocationClient locationClient;
	private ProximityKitGeofenceNotifier notifier;
	/**
	 * Request id to region, holding only geofences whose add reported SUCCESS; getGeofence and the
	 * receiver look ids up here.
	 */
	private Map<String, ProximityKitGeofenceRegion> regions;

	/**
	 * The action currently in flight, or null when idle; processNextAction compares it with the
	 * runnable handed back to decide whether the queue may advance.
	 */
	private Runnable pendingAction;
	/**
	 * FIFO of actions waiting to run, appended by enqueueAction and drained one per completion by
	 * processNextAction.
	 */
	private Queue<Runnable> pendingActions;

	/**
	 * True between registerReceiver and unregisterReceiver; while false, public geofence calls and
	 * queue processing return without effect.
	 */
	private boolean registered;
	private BroadcastReceiver receiver;
	private GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener;
	private GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;

	public static void debugOn() {
		GeofenceServiceManager.debugOn();
	}

	public static void debugOff() {
		GeofenceServiceManager.debugOff();
	}

	/**
	 * Not synchronized: the first caller's context builds the instance and later contexts are
	 * ignored. If the constructor throws, instance stays null and the next call tries again.
	 */
	public static GeofenceManager_v4 getInstanceForApplication(Context context) throws GooglePlayServicesException {
		if (instance == null)
			instance = new GeofenceManager_v4(context);
		return instance;
	}

	static void logMessage(String tag, String message) {
		GeofenceServiceManager.logd(tag, message);
	}

	private GeofenceManager_v4(Context context) throws GooglePlayServicesException {
		// Holding the application context rather than the caller's keeps the singleton from
		// retaining a shorter-lived context.
		this.context = context.getApplicationContext();
		// Runs before any other setup, so a device without usable Play Services fails construction
		// with GooglePlayServicesException.
		checkPlayServices();
		pendingIntent = null;
		locationClient = null;
		pendingAction = null;
		pendingActions = new ConcurrentLinkedQueue<Runnable>();
		regions = new HashMap<String, ProximityKitGeofenceRegion>();
		analyticsLogger = Analytics.getInstanceForApplication(context).getAnalyticsLogger();
		// Registering here lets the manager accept actions right after construction, without a
		// start() call.
		registerReceiver();
	}

	@Override
	public void addGeofences(final List<ProximityKitGeofenceRegion> geofenceList) {
		if (!isRegistered())
			return;

		logMessage(TAG, StringResources.geofences_action_add(geofenceList));
		enqueueAction(createAddAction(geofenceList));
		// Passing null starts the action only if nothing is in flight; otherwise the running
		// action's listener picks this one up when it completes.
		processNextAction(null);
	}

	@Override
	public void clearGeofences() {
		if (!isRegistered())
			return;

		logMessage(TAG, StringResources.geofences_action_remove(regions.values()));
		enqueueAction(createRemoveAllAction());
		processNextAction(null);
	}

	@Override
	public void clearNotifier() {
		// With no notifier, the receiver drops incoming events, analytics included.
		notifier = null;
	}

	@Override
	public ProximityKitGeofenceRegion getGeofence(String id) {
		return regions.get(id);
	}

	@Override
	public List<ProximityKitGeofenceRegion> getGeofences(List<String> ids) {
		List<ProximityKitGeofenceRegion> regions = new ArrayList<ProximityKitGeofenceRegion>();
		if (ids != null) {
			for (String id : ids) {
				ProximityKitGeofenceRegion region = this.regions.get(id);
				if (region != null)
					regions.add(region);
			}
		}
		return regions;
	}

	@Override
	public void removeGeofences(final List<ProximityKitGeofenceRegion> geofencesToRemove) {
		if (!isRegistered())
			return;

		logMessage(TAG, StringResources.geofences_action_remove(geofencesToRemove));
		// The log call above runs before this check; an empty or null list queues nothing.
		if (null == geofencesToRemove || geofencesToRemove.size() == 0) {
			return;
		}
		enqueueAction(createRemoveAction(geofencesToRemove));
		processNextAction(null);
	}

	@Override
	public void resetGeofences(final List<ProximityKitGeofenceRegion> geofenceList) {
		if (!isRegistered())
			return;

		// Finds current regions absent from the new list: with regions A and B and a new list of B
		// and C, oldRegions ends as {A}, so A is removed, then B and C are added. The removal is
		// queued first, so it runs first. A null geofenceList throws here.
		Map<String, ProximityKitGeofenceRegion> oldRegions = new HashMap<String, ProximityKitGeofenceRegion>(regions);
		for (ProximityKitGeofenceRegion region : geofenceList) {
			oldRegions.remove(region.getRequestId());
		}
		removeGeofences(new ArrayList<ProximityKitGeofenceRegion>(oldRegions.values()));
		addGeofences(geofenceList);
	}

	@Override
	public void setNotifier(ProximityKitGeofenceNotifier notifier) {
		logMessage(TAG, "Setting notifier to: " + notifier);
		this.notifier = notifier;
	}

	@Override
	public void start() {
		logMessage(TAG, StringResources.start_geofence_manager());
		registerReceiver();
	}

	@Override
	public void stop() {
		logMessage(TAG, StringResources.stop_geofence_manager());
		// The remove-all action is queued first, so it runs before the stop action below.
		clearGeofences();
		logMessage(TAG, StringResources.geofences_action_stop());
		// Runs as the last queued step: it unregisters the receiver, so later processNextAction
		// calls return early, discards anything still queued, and disconnects the client. Clearing
		// pendingAction lets a later start() process actions again.
		enqueueAction(new Runnable() {
			@Override
			public void run() {
				unregisterReceiver();
				pendingAction = null;
				logMessage(TAG, StringResources.geofence_action_stop_successful());
				if (!pendingActions.isEmpty()) {
					Log.w(TAG, StringResources.clear_pending_actions());
					pendingActions.clear();
				}
				if (locationClient != null) {
					logMessage(TAG, StringResources.request_location_client_disconnect());
					locationClient.disconnect();
				}
			}
		});
		processNextAction(null);
	}

	/**
	 * Keys by request id; for duplicate ids the later region in list order wins.
	 */
	private Map<String, ProximityKitGeofenceRegion> buildRegionMap(List<ProximityKitGeofenceRegion> list) {
		Map<String, ProximityKitGeofenceRegion> map = new HashMap<String, ProximityKitGeofenceRegion>();
		for (ProximityKitGeofenceRegion region : list) {
			map.put(region.getRequestId(), region);
		}
		return map;
	}

	private Runnable createAddAction(final List<ProximityKitGeofenceRegion> geofenceList) {
		// The map is built when the action is created, while the Geofence objects are built from
		// the list when the action runs.
		final Map<String, ProximityKitGeofenceRegion> regionMap = buildRegionMap(geofenceList);
		return new Runnable() {
			@Override
			public void run() {
				if (!getLocationClient().isConnected()) {
					Log.e(TAG, StringResources.location_client_not_connected());
					Log.e(TAG, StringResources.geofences_action_add_fail(regionMap.values(), -1));
					return;
				}
				List<Geofence> geofences = new ArrayList<Geofence>();
				for (ProximityKitGeofenceRegion region : geofenceList) {
					geofences.add(region.asGeofence());
				}
				if (geofences.isEmpty()) {
					logMessage(TAG, "No Geofences Defined.");
					// No request is made, so no listener advances the queue; this action does.
					processNextAction(this);
				} else {
					// The listener hands this action back to processNextAction once Play Services
					// replies.
					getLocationClient().addGeofences(new ArrayList<Geofence>(geofences),getPendingIntent(), createAddResultListener(this, regionMap));
				}
			}
		};
	}

	private LocationClient.OnAddGeofencesResultListener createAddResultListener(final Runnable action, final Map<String, ProximityKitGeofenceRegion> regionMap) {
		return new LocationClient.OnAddGeofencesResultListener() {
			public void	onAddGeofencesResult(int statusCode, String[] geofenceIds) {
				if (LocationStatusCodes.SUCCESS == statusCode) {
					logMessage(TAG, StringResources.geofences_action_add_success(regionMap.values()));
					// Only a successful add records the regions, so regions tracks what the
					// service accepted.
					regions.putAll(regionMap);
				} else {
					Log.e(TAG, StringResources.geofences_action_add_fail(regionMap.values(), statusCode));
				}
				processNextAction(action);
			}
		};
	}

	private BroadcastReceiver getReceiver() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					logMessage(TAG, StringResources.geofence_event_received(intent));
					logMessage(TAG, "Calling notifier: " + notifier);
					if (notifier == null)
						return;
					String event = intent.getAction();
					// Ids come from the GEOFENCE_IDS string list extra; ids not in regions are
					// dropped by getGeofences.
					List<ProximityKitGeofenceRegion> triggeredGeofences = getGeofences(intent.getStringArrayListExtra(GeofenceUtils.GEOFENCE_IDS));
					if (event == GeofenceUtils.GEOFENCE_ENTER) {
						for (ProximityKitGeofenceRegion region : triggeredGeofences) {
							notifier.didEnterGeofence(region);
							// Dwell and error actions pass the filter but trigger no callback here.
							notifier.didDetermineStateForGeofence(ProximityKitGeofenceNotifier.INSIDE, region);
							if (analyticsLogger != null)
								analyticsLogger.didEnterGeofence(region);
						}
					} else if (event == GeofenceUtils.GEOFENCE_EXIT) {
						for (ProximityKitGeofenceRegion region : triggeredGeofences) {
							notifier.didExitGeofence(region);
							notifier.didDetermineStateForGeofence(ProximityKitGeofenceNotifier.OUTSIDE, region);
							if (analyticsLogger != null)
								analyticsLogger.didExitGeofence(region);
						}
					}
				}
			};
		}
		return receiver;
	}

	private Runnable createRemoveAllAction() {
		return new Runnable() {
			@Override
			public void run() {
				if (!getLocationClient().isConnected()) {
					Log.e(TAG, StringResources.location_client_not_connected());
					Log.e(TAG, StringResources.geofences_action_remove_fail(regions.values(), -1));
				}
				// The null map leaves the by-request-ids branch with nothing to remove; this
				// request reports through onRemoveGeofencesByPendingIntentResult, which clears all
				// regions.
				getLocationClient().removeGeofences(getPendingIntent(), createRemoveResultListener(this, null));
			}
		};
	}

	private IntentFilter getIntentFilter() {
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addCategory(GeofenceUtils.CATEGORY_GEOFENCE_SERVICES);
			intentFilter.addAction(GeofenceUtils.GEOFENCE_DWELL);
			intentFilter.addAction(GeofenceUtils.GEOFENCE_ENTER);
			intentFilter.addAction(GeofenceUtils.GEOFENCE_ERROR);
			intentFilter.addAction(GeofenceUtils.GEOFENCE_EXIT);
		}
		return intentFilter;
	}

	private PendingIntent getPendingIntent() {
		if (pendingIntent == null) {
			// Request code 0 and FLAG_UPDATE_CURRENT target GeofenceService; the instance is
			// cached and reused for every add and the remove-all request.
			pendingIntent = PendingIntent.getService(context, 0, new Intent(context, GeofenceService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	private LocationClient getLocationClient() {
		if (locationClient == null) {
			// Construction does not connect; processNextAction calls connect() when it finds the
			// client disconnected.
			locationClient = new LocationClient(context, getConnectionCallbacks(), getConnectionFailedListener());
		}
		return locationClient;
	}

	private Runnable createRemoveAction(final List<ProximityKitGeofenceRegion> list) {
		final Map<String, ProximityKitGeofenceRegion> regionMap = buildRegionMap(list);
		return new Runnable() {
			@Override
			public void run() {
				if (!getLocationClient().isConnected()) {
					Log.e(TAG, StringResources.location_client_not_connected());
					Log.e(TAG, StringResources.geofences_action_remove_fail(regionMap.values(), -1));
					return;
				}
				List<String> geofenceIds = new ArrayList<String>(regionMap.keySet());
				getLocationClient().removeGeofences(geofenceIds, createRemoveResultListener(this, regionMap));
			}
		};
	}

	private LocationClient.OnRemoveGeofencesResultListener createRemoveResultListener(final Runnable action, final Map<String, ProximityKitGeofenceRegion> map) {
		// Copies the given map so the listener works on a snapshot; the null map from remove-all
		// leaves it empty.
		final Map<String, ProximityKitGeofenceRegion> removed = new HashMap<String, ProximityKitGeofenceRegion>();
		if (map != null)
			removed.putAll(map);
		return new LocationClient.OnRemoveGeofencesResultListener() {
			@Override
			public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceIds) throws IllegalArgumentException, UnsupportedOperationException {
				if (LocationStatusCodes.SUCCESS == statusCode) {
					logMessage(TAG, StringResources.geofences_action_remove_success(removed.values()));
					// Removes by the ids this action asked for rather than the returned
					// geofenceIds.
					for (String id : removed.keySet()) {
						regions.remove(id);
					}
				} else {
					Log.e(TAG, StringResources.geofences_action_remove_fail(removed.values(), statusCode));
				}
				processNextAction(action);
			}

			@Override
			public void	onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
				if (statusCode == LocationStatusCodes.SUCCESS) {
					logMessage(TAG, StringResources.geofences_action_remove_success(regions.values()));
					// Removing by PendingIntent drops every geofence registered through it, so the
					// whole map is cleared.
					regions.clear();
				} else {
					Log.e(TAG, StringResources.geofences_action_remove_fail(regions.values(), statusCode));
				}
				processNextAction(action);
			}
		};
	}

	private GooglePlayServicesClient.OnConnectionFailedListener getConnectionFailedListener() {
		if (connectionFailedListener == null) {
			connectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {
				// Logs the result and rechecks Play Services; a failed check is logged rather than
				// thrown, since this runs as a callback.
				public void onConnectionFailed(ConnectionResult connectionResult) {
					logMessage(TAG, StringResources.connection_error_message(connectionResult.toString()));
					try {
						checkPlayServices();
					} catch (GooglePlayServicesException e) {
						Log.e(TAG, e.getMessage());
					}
				}
			};
		}
		return connectionFailedListener;
	}

	private GooglePlayServicesClient.ConnectionCallbacks getConnectionCallbacks() {
		if (connectionCallbacks == null) {
			connectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					logMessage(TAG, StringResources.geofence_manager_connected());
					// Null lets the queue start its head action now that the client is connected,
					// since the connect branch of processNextAction left pendingAction null.
					processNextAction(null);
				}

				@Override
				public void onDisconnected() {
					logMessage(TAG, StringResources.geofence_manager_disconnected());
					// Dropping the client makes getLocationClient build a new one on next use.
					locationClient = null;
				}
			};
		}
		return connectionCallbacks;
	}

	private boolean isRegistered() {
		if (!registered)
			Log.w(TAG, "Not registered with the geofence service. Ensure start() has been called.");
		return registered;
	}

	/**
	 * Completers pass their own runnable, starters pass null. Trace: idle plus null passes both
	 * guards and polls the head; action X in flight plus null returns at the first guard; X in
	 * flight plus X passes and starts the next; a mismatched runnable hits the two-actions
	 * warning.
	 */
	private void processNextAction(Runnable runnable) {
		if (!isRegistered())
			return;
		if (pendingAction != null && runnable == null)
			return;
		if (pendingAction != runnable) {
			// Something is running two actions at once.
			logMessage(TAG, "Current Action: " + pendingAction + "\tActive Action: " + runnable);
			Log.w(TAG, "Looks like two actions are running at the same time.");
			return;
		}
		if (pendingActions.peek() == null) {
			// No pending actions to process.
			logMessage(TAG, StringResources.process_pending_action_none());
			// Leaving pendingAction null marks the queue idle so the next starter can run.
			pendingAction = null;
			return;
		}
		if (getLocationClient().isConnected()) {
			pendingAction = pendingActions.poll();
			if (pendingAction == null) {
				logMessage(TAG, StringResources.process_pending_action_none());
				return;
			}
			logMessage(TAG, StringResources.process_pending_action(pendingAction));
			pendingAction.run();
		} else {
			// The head stays queued; clearing pendingAction lets the null call from onConnected
			// pass the guards and run it.
			pendingAction = null;
			getLocationClient().connect();
		}
	}

	private void registerReceiver() {
		// Registering twice would deliver every event twice.
		if (registered)
			return;
		LocalBroadcastManager.getInstance(context).registerReceiver(getReceiver(), getIntentFilter());
		registered = true;
	}

	private void enqueueAction(Runnable runnable) {
		if (!isRegistered())
			return;
		// Adding alone runs nothing; every caller follows with processNextAction.
		pendingActions.add(runnable);
	}

	private void unregisterReceiver() {
		// Sets registered to false while the receiver and filter objects stay cached for a later
		// registerReceiver.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(getReceiver());
		registered = false;
	}

	/**
	 * Converts both an unavailable result and a missing Play Services library, which surfaces as
	 * NoClassDefFoundError, into GooglePlayServicesException.
	 */
	private void checkPlayServices() throws GooglePlayServicesException {
		try {
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

			if (resultCode != ConnectionResult.SUCCESS) {
				throw new GooglePlayServicesException(StringResources.google_play_services_required());
			} else {
				logMessage(TAG, StringResources.google_play_service_available());
			}
		} catch (NoClassDefFoundError e) {
			String errorMessage = StringResources.google_play_services_dependency_missing();
			throw new GooglePlayServicesException(errorMessage);
		}
	}
}
