package com.radiusnetworks.proximity;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.radiusnetworks.proximity.api.ConfigurationApi;
import com.radiusnetworks.proximity.api.ConfigurationAsynchApi;
import com.radiusnetworks.proximity.api.ConfigurationAsynchApiCallback;
import com.radiusnetworks.proximity.beacon.BeaconManager;
import com.radiusnetworks.proximity.beacon.data.proximitykit.ProximityKitPersister;
import com.radiusnetworks.proximity.geofence.GeofenceManager;
import com.radiusnetworks.proximity.geofence.GeofenceServiceManager;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.proximitykit.BeaconAdapter;

import java.util.Calendar;

/**
 * This is the main class through which everything is controlled in the Proximity Kit SDK.
 * <p/>
 * An instance is obtained via {@link #getInstanceForApplication(Context)}. The API url and token
 * may be set with {@link #setConfiguration(String, String)}. Then call the {@link #start()} method
 * to begin geofence and beacon detection and to sync with the Proximity Kit cloud. Further syncs
 * are scheduled periodically and may also be requested with {@link #sync()}; results are reported
 * via the {@link ProximityKitSyncNotifier}.
 */
public class ProximityKitManager {
    private static final String TAG = "ProximityKitManager";

    /**
     * Created with the constructing thread's Looper; every scheduled sync, retry and configuration
     * fetch runs on that thread.
     */
    private Handler handler = new Handler();
    private boolean running = false;

    protected Context context;
    private static ProximityKitManager instance = null;
    private ProximityKitSyncNotifier syncNotifier;
    private ProximityKitGeofenceNotifier geofenceNotifier;
    private ProximityKitMonitorNotifier monitorNotifier;
    private ProximityKitRangeNotifier rangeNotifier;

    private Kit kit;

    private BeaconAdapter beaconAdapter;
    /**
     * Static, so it is shared by all instances; the constructor sets it to null, so every new
     * manager starts with geofences disabled.
     */
    private static GeofenceManager geofenceManager = null;

    private Calendar lastSyncTime;
    /**
     * Static; also caps every backoff delay, so changing it affects retries too.
     */
    private static long syncInterval = AlarmManager.INTERVAL_HOUR;
    private Runnable syncRunnable;
    private RetryStrategy retryStrategy;

    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private int maxRegionsBeforeRollup = -1;

    /**
     * Protected constructor for instances of this SDK.
     * To obtain an instance of the SDK use the getInstanceForApplication() method.
     * Must be in open visibility so that subclasses can extend this class.
     */
    protected ProximityKitManager() {
    }

    /**
     * Protected constructor for instances of this SDK.
     * To obtain an instance of the SDK use the getInstanceForApplication() method.
     * Must be in open visibility so that subclasses can extend this class.
     * @param context
     */
    protected ProximityKitManager(Context context) {
        // Initialization
        reset();
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();

        // Setup Android SDK components
        getBeaconManager();
        geofenceManager = null;
    }

    /**
     * Turns off Google Play Services for geofencing for this app.
     * This is the default state of the ProximityKitManager after construction
     */
    public void disableGeofences() {
        // Below API 9 this returns early and leaves any existing geofence manager in place.
        if (Build.VERSION.SDK_INT < 9) {
            Log.w(TAG, "disableGeofences(): Not supported prior to SDK 9. Method invocation will be"
                    + "ignored.");
            return;
        }
        if(getGeofenceManager() != null) {
            getGeofenceManager().stop();
        }
        geofenceManager = null;
    }

    /**
     * Enables the use of Google Play Services for geofencing for this app
     * @throws GooglePlayServicesException if Google Play is not enabled on the device
     */
    public void enableGeofences() throws GooglePlayServicesException {
        // This does not start monitoring; that happens in start(). The current notifier, possibly
        // null, is handed over.
        geofenceManager =
                GeofenceServiceManager.getGeofenceManager(this.context);
        geofenceManager.setNotifier(geofenceNotifier);
    }

    /**
     * Gets the single instance of the Proximity Kit Manager for this application.
     * Note that instance is bound to the application, not any activities within the
     * application.
     * @param context
     * @return singleton instance of the Proximity Kit manager
     */
    public static ProximityKitManager getInstanceForApplication(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            instance = new ProximityKitManager(context);
        }
        return instance;
    }

    /**
     * Used for retry strategy
     * @param attempts
     * @return delay in milliseconds, at most the sync interval
     */
    private static long backoffDelay(int attempts) {
        return backoffDelay(attempts, 3);
    }

    /**
     * Used for retry strategy
     * @param attempts
     * @param base for the exponential backoff second multiplier
     * @return delay in milliseconds, at most the sync interval
     */
    private static long backoffDelay(int attempts, int base) {
        // Example: base 3, attempt 2 gives 9 000 ms. Base 2, attempt 10 gives 1 024 000 ms, which
        // is below the default one-hour cap of 3 600 000 ms.
        return Math.min((long) Math.pow(base, attempts) * 1000L, syncInterval);
    }

    /**
     * Returns the BeaconManager for this application.
     * @return for this application
     */
    public BeaconManager getBeaconManager() {
        return BeaconManager.getInstanceForApplication(context);
    }

    /**
     * Turns on debugging for Android LogCat for development and testing.
     * Turn off prior to a production release.
     */
    public static void debugOn() {
        if (Build.VERSION.SDK_INT < 9) {
            Log.w(TAG,
                    "debugOn(): Geofences are not supported prior to SDK 9. No debugging information "
                            + "will be logged as they are disabled.");
        } else {
            GeofenceServiceManager.debugOn();
        }

        if (Build.VERSION.SDK_INT < 18) {
            Log.w(TAG, "debugOn(): Beacons are not supported prior to SDK 18. No debugging "
                    + "information will be logged as they are disabled.");
        } else {
            BeaconManager.setDebug(true);
        }
    }

    /**
     * Starts the manager: starts geofence monitoring if geofences are enabled (API 9+),
     * starts beacon detection (API 18+), and syncs with the Proximity Kit cloud.
     * <p/>
     * You can later stop it with the {@link #stop()} method.
     */
    public void start() {
        // Must be set before sync(), which does nothing while not running.
        running = true;
        if (Build.VERSION.SDK_INT < 9) {
            Log.w(TAG, "Geofences Require Android API 9+. Geofences will not be enabled.");
        } else {
            if (getGeofenceManager() == null) {
                Log.i(TAG, "Geofences are disabled");
            } else {
                getGeofenceManager().start();
            }
        }

        if (Build.VERSION.SDK_INT < 18) {
            Log.w(TAG, "Beacon detection requites API Level 18+. Beacons will not be detected.");
        } else {
            // The adapter is kept across stop() and start() and reused.
            if(beaconAdapter == null) {
                beaconAdapter = new BeaconAdapter(this, context);
            }
            beaconAdapter.start();
        }

        // Syncs now and also schedules the periodic sync if none is scheduled.
        sync();
    }

    /**
     * Stops all operations that may have been started by the {@link #start()}
     * method. You can call {@link #start()} again later if needed.
     */
    public void stop() {
        running = false;
        // The posted periodic runnable is removed, so a start() before it fires does not leave a
        // second periodic loop running.
        handler.removeCallbacks(syncRunnable);
        reset();

        if (getGeofenceManager() != null) {
            getGeofenceManager().stop();
        }

        if (beaconAdapter != null) {
            beaconAdapter.stop();
        }
    }

    /**
     * Starts the manager again after reloading the license configuration.
     */
    public void restart() {
        // Reloads the license configuration from the context before starting.
        getBeaconManager().getLicenseManager().reconfigure(context);
        // We need to make sure that the new token is actually reloaded.
        getBeaconManager().licenseChanged(context);
        start();
    }

    /**
     * Reloads a configuration from the cloud.
     *
     * @param code identifying the configuration to fetch
     */
    public void restart(String code) {
        // Five retries after the first request means at most six requests. With base 3 the waits
        // are 3, 9, 27, 81 and 243 seconds.
        final int MAX_CONFIGURATION_RETRIES = 5;
        // Get the device id first
        fetchConfiguration(getBeaconManager().getLicenseManager().getConfiguration().getDeviceId(), code, MAX_CONFIGURATION_RETRIES);
    }

    /**
     * Performs a manual sync with the Proximity Kit cloud. You can call this each time to get
     * potentially updated regions, data, etc.
     */
    public void sync() {
        // A manual sync before start() is ignored and schedules nothing.
        if (!running) {
            Log.w(TAG, "Call start() before attempting to manually sync.");
            return;
        }
        syncFromCloud();
        // This is a no-op when a periodic runnable already exists, so repeated calls do not stack
        // schedules.
        scheduleSync();
    }

    /**
     * Gets the notifier for the Proximity Kit geofence callbacks
     *
     * @return the Proximity Kit geofence notifier
     */
    public ProximityKitGeofenceNotifier getProximityKitGeofenceNotifier() {
        return geofenceNotifier;
    }

    /**
     * Sets the notifier for the Proximity Kit geofence lifecycle callbacks
     *
     * @param pkGeofenceNotifier
     */
    public void setProximityKitGeofenceNotifier(ProximityKitGeofenceNotifier pkGeofenceNotifier) {
        this.geofenceNotifier = pkGeofenceNotifier;
        // Applied immediately only if geofences are enabled; otherwise enableGeofences() hands it
        // over later.
        if(getGeofenceManager() != null) {
            getGeofenceManager().setNotifier(geofenceNotifier);
        }
    }

    /**
     * @param pkMonitorNotifier notifies of beacon region transitions
     */
    public void setProximityKitMonitorNotifier(ProximityKitMonitorNotifier pkMonitorNotifier) {
        this.monitorNotifier = pkMonitorNotifier;
    }

    /**
     * @return monitor notifier for Proximity Kit beacons
     */
    public ProximityKitMonitorNotifier getProximityKitMonitorNotifier() {
        return this.monitorNotifier;
    }

    /**
     * @param pkRangeNotifier notifies of ranged beacons
     */
    public void setProximityKitRangeNotifier(ProximityKitRangeNotifier pkRangeNotifier) {
        this.rangeNotifier = pkRangeNotifier;
    }

    /**
     * @return range notifier for Proximity Kit beacons
     */
    public ProximityKitRangeNotifier getProximityKitRangeNotifier() {
        return this.rangeNotifier;
    }

    /**
     * @param pkSyncNotifier notifies of syncs with the cloud service
     */
    public void setProximityKitSyncNotifier(ProximityKitSyncNotifier pkSyncNotifier) {
        this.syncNotifier = pkSyncNotifier;
    }

    /**
     * @return sync notifier for the manager for callbacks into your app
     */
    public ProximityKitSyncNotifier getProximityKitSyncNotifier() {
        return this.syncNotifier;
    }

    /**
     * @return kit object containing the Proximity Kit data
     */
    public Kit getKit() {
        return this.kit;
    }

    /**
     * @param kit object for containing all Proximity Kit manager data
     */
    public void setKit(Kit kit) {
        this.kit = kit;
    }

    /**
     * @return wrapped beacon manager for ranging/monitoring beacons
     */
    public BeaconAdapter getBeaconAdapter() {
        return beaconAdapter;
    }

    /**
     * @return true if sync is scheduled otherwise false
     */
    private boolean isSyncScheduled() {
        // stop() clears both flags through reset(), so either one being unset stops the periodic
        // loop.
        return running && syncRunnable != null;
    }

    private void reset() {
        // Forgetting the last sync makes the next sync stale, so it gets a BackoffRetry.
        lastSyncTime = null;
        syncRunnable = null;
        running = false;
        retryStrategy = null;
    }

    /**
     * @return wrapper for Google Geofencing, or null if geofences are disabled
     */
    private GeofenceManager getGeofenceManager() {
        return geofenceManager;
    }

    /**
     * Loads the kit from the Proximity Kit cloud service and updates beacon regions and geofences
     */
    private void syncFromCloud() {
        if(!running) {
            Log.w(TAG, "Cannot sync. The Proximity Kit manager is not running.");
            return;
        }
        // An existing strategy is kept, so a BackoffRetry's attempt count carries over between its
        // own retries.
        selectRetryStrategy();
        ProximityKitPersister persister = new ProximityKitPersister(this, getBeaconManager().getLicenseManager(), this.context);
        persister.loadKitFromCloud(new ProximityKitSyncNotifier() {
            @Override
            public void didSync() {
                // A load can finish after stop(); in that case the notifier, regions and geofences
                // are not updated.
                if(!running) {
                    Log.w(TAG, "Cloud sync is done but the Proximity Kit manager is not running.");
                } else {
                    Log.d(TAG, "Loading from cloud with notifier: " + syncNotifier);
                    // Recording success and clearing the strategy means a failure within the next
                    // two hours gets NoRetry.
                    lastSyncTime = Calendar.getInstance();
                    retryStrategy = null;
                    if (syncNotifier != null) {
                        syncNotifier.didSync();
                    }
                    if (getBeaconAdapter() != null) {
                        getBeaconAdapter().updateRegions();
                    }
                    if (getKit().getMap() != null) {
                        if (getGeofenceManager() != null) {
                            // Replaces the whole geofence set with the geofences from the cloud
                            // map.
                            getGeofenceManager().resetGeofences(getKit().getMap().asGeofences());
                        } else {
                            Log.w(TAG, "Geofences are disabled but were received from the cloud");
                        }
                    }
                }
            }

            @Override
            public void didFailSync(Exception exception) {
                Log.d(TAG, "FAILED: Loading from cloud with notifier: " + syncNotifier);
                if (syncNotifier != null) {
                    syncNotifier.didFailSync(exception);
                }
                // Uses the current strategy: NoRetry does nothing, and BackoffRetry posts another
                // syncFromCloud(). None is left after stop() or an overlapping success.
                if (retryStrategy != null) {
                    retryStrategy.retry();
                }
            }
        });
    }

    /**
     * Sets the configuration for the app with your Proximity Kit credentials.
     * @param pkApiUrl for making API requests to Proximty Kit
     * @param pkApiToken for making the authenticated requests
     */
    public void setConfiguration(String pkApiUrl, String pkApiToken) {
        getBeaconManager().getLicenseManager().reconfigure(pkApiUrl, pkApiToken);
    }

    /**
     * Sets the configuration for the app with your Proximity Kit credentials.
     * @param pkApiUrl for making API requests to Proximty Kit
     * @param pkApiToken for making the authenticated requests
     * @param pkAnalyticsUrl for reporting analytics
     */
    public void setConfiguration(String pkApiUrl, String pkApiToken, String pkAnalyticsUrl) {
        getBeaconManager().getLicenseManager().reconfigure(pkApiUrl, pkApiToken, pkAnalyticsUrl);
    }

    /**
     * Sets a value that identifies this app installation to Proximity Kit.
     *
     * @param identifier to categorize app installations for this app
     */
    public void setPartnerIdentifier(String identifier) {
        getBeaconManager().getLicenseManager().setPartnerId(identifier);
    }

    /**
     * Clear the partner identifier previously set using setPartnerIdentifier
     */
    public void clearPartnerIdentifier() {
        getBeaconManager().getLicenseManager().setPartnerId(null);
    }

    /**
     * Sets the time interval in milliseconds at which updated data should be obtained from the
     * Proximity Kit cloud service.  The minimum interval is five minutes, in order to ensure that
     * at most 288 sync operations are done over the course of a 24-hour period.
     *
     * @see #sync()
     * @param milliseconds for the sync interval
     */
    public void setSyncInterval(long milliseconds) {
        final long fiveMinutes = 1000*60*5;
        // Values at or below 300 000 ms, including zero and negatives, become 300 000 ms. The
        // value is static, so it applies to all instances.
        syncInterval = (milliseconds > fiveMinutes) ? milliseconds : fiveMinutes;
    }

    /**
     * Stores the maximum number of regions before rollup. Default value is -1.
     */
    @Deprecated
    public void setMaxRegionsBeforeRollup(int regionCount) {
        this.maxRegionsBeforeRollup = regionCount;
    }

    /**
     * @return the stored maximum number of regions before rollup
     */
    @Deprecated
    public int getMaxRegionsBeforeRollup() {
        return maxRegionsBeforeRollup;
    }

    /**
     * Selects a retry strategy based on cloud sync timing.
     * Call only within {@link #syncFromCloud()}
     */
    private void selectRetryStrategy() {
        // Consecutive failures keep the same strategy until a success or reset() clears it.
        if(this.retryStrategy != null) {
            return;
        }
        // If cloud sync is stale select backoff retry strategy
        if (isCloudSyncStale()) {
            this.retryStrategy = new BackoffRetry();
        } else {
            this.retryStrategy = new NoRetry();
        }
    }

    /**
     * Determines staleness based on sync frequency of hours
     * @return true if last sync was >2 hours ago or null
     */
    private boolean isCloudSyncStale() {
        // Never synced, or last synced more than two hours ago, counts as stale.
        return (lastSyncTime == null || lastSyncTime.before(getCalendarHoursAgo(2)));
    }

    /**
     * Helper method for sync frequency
     * @param hours
     * @return calendar object for the current time minus N hours
     */
    private Calendar getCalendarHoursAgo(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -hours);
        return calendar;
    }

    /**
     * Schedule synch on a timed interval
     */
    private void scheduleSync() {
        if(syncRunnable != null) {
            return;
        }
        // The runnable re-posts itself. Periodic runs call syncFromCloud() directly instead of
        // going through sync().
        syncRunnable = new Runnable() {
            @Override
            public void run() {
                // Once stop() clears running and syncRunnable, this posted runnable ends without
                // re-posting.
                if(!isSyncScheduled()) {
                    return;
                }
                syncFromCloud();
                // syncInterval is read at each post, so a new interval takes effect from the next
                // cycle.
                handler.postDelayed(this, syncInterval);
            }
        };
        // The first periodic sync comes one interval later, because sync() has already synced
        // immediately.
        handler.postDelayed(syncRunnable, syncInterval);
    }

    /**
     * Private callback interface
     */
    private interface RetryStrategy {
        /**
         * Method that is called on retry
         */
        void retry();
    }

    /**
     * Private implementation of a NoOp retry strategy
     */
    private class NoRetry implements RetryStrategy {
        @Override
        public void retry() {
            // no-op
        }
    }

    /**
     * Private implementation of a backoff retry strategy (exponential backoff)
     */
    private class BackoffRetry implements RetryStrategy {
        /**
         * Each new BackoffRetry starts counting from zero.
         */
        int attempts = 0;
        int maxAttempts = 10;

        @Override
        public void retry() {
            // At most 10 retries with waits of 2, 4, 8 … 1024 s, each capped at syncInterval. With
            // the five-minute minimum, attempts 9 and 10 wait 300 s.
            if(attempts < maxAttempts) {
                attempts++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Goes through syncFromCloud(), which returns early if the manager has
                        // stopped and keeps this strategy.
                        syncFromCloud();
                    }
                }, backoffDelay(attempts, 2)); // exponential backoff
            }
        }
    }

    /**
     * Fetches the proximity kit configuration for the given code and reconfigures and starts the
     * manager with it, retrying on failure.
     * @param deviceId - the identify for the given device.
     * @param code - the code identifying the configuration
     * @param maxAttempts - the maximum number of retries
     */
    private void fetchConfiguration(final String deviceId, final String code, final int maxAttempts) {
        // Posted rather than run inline, so the request starts on the handler's thread after the
        // current task.
        handler.post(new Runnable() {
            String url = getBeaconManager().getLicenseManager().getConfiguration().getConfigurationURL() + code;
            // Lives in this single Runnable and is shared across its retries.
            int retryCount = 0;

            private Runnable retry() {

                // Re-posting this same runnable keeps url and retryCount across attempts.
                return this;
            }

            @Override
            public void run() {
                request(new ConfigurationAsynchApiCallback() {
                    @Override
                    public void requestComplete(ConfigurationApi api) {
                        // Only a 200 response with no exception counts as success.
                        if(api.getException() == null && api.getResponseCode() == 200) {
                            Log.d(TAG, "Changing the configuration to fetch from this url:" + api.getResponseConfiguration().getApiUrl());

                            getBeaconManager().getLicenseManager().reconfigure(
                                api.getResponseConfiguration().getApiUrl(),
                                api.getResponseConfiguration().getToken()
                            );

                            // start() runs after reconfiguring, so the sync it triggers uses the
                            // new URL and token.
                            start();

                        } else {
                            Log.d(TAG, "Failed to get configuration from proximity kit with code of " + code,api.getException());
                            // Every failed attempt, including retries, is reported to the sync
                            // notifier.
                            if(syncNotifier != null) { syncNotifier.didFailSync(api.getException()); }
                            if (retryCount < maxAttempts) {
                                retryCount++;
                                Log.d(TAG,"Configuration Retry " + retryCount + " for " + url);
                                handler.postDelayed(retry(), ProximityKitManager.backoffDelay(retryCount));
                            }
                        }
                    }
                }).execute();
            }
            public ConfigurationAsynchApi request(ConfigurationAsynchApiCallback callback) {
                ConfigurationApi api = new ConfigurationApi(url, deviceId, "0.8.0");
                return new ConfigurationAsynchApi(api, callback);
            }
        });
    }
}
