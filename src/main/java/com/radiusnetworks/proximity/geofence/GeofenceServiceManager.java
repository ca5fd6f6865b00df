package com.radiusnetworks.proximity.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.radiusnetworks.proximity.geofence.v4.GeofenceManager_v4;
import com.radiusnetworks.proximity.geofence.v4.GeofenceTransition_v4;
import com.radiusnetworks.proximity.geofence.v5.GeofenceManager_v5;
import com.radiusnetworks.proximity.geofence.v5.GeofenceTransition_v5;

/**
 * Handles routing of all functionality to the correct Google Play Services version.
 */

public class GeofenceServiceManager {

    public static final String TAG = "Proximity.GeofenceManager";

    // required minimum SDK
    public static final int REQUIRED_MIN_SDK = 9;
    // required minimum GOOGLE_PLAY_VERSION_CODE
    public static final int MIN_GOOGLE_PLAY_VERSION = 4242000;  // for Google Play Services 4.2.42
    public static final String MIN_GOOGLE_PLAY_VERSION_FORMATTED = "4.2.42";
    // required maximum GOOGLE_PLAY_VERSION_CODE
    public static final int MAX_GOOGLE_PLAY_VERSION = 7900000;  // for Google Play Services 7.8.95
    public static final String MAX_GOOGLE_PLAY_VERSION_FORMATTED = "7.8.95";

    /**
     * Stays null until getGeofenceManager first creates a manager, then holds "v4" or "v5".
     * getGeofenceTransition switches on it.
     */
    protected static String sVersion = null;

    private static Context appContext = null;
    private static boolean debugEnabled = false;
    /**
     * Created once per process, so later calls never re-check the version type. None of these
     * statics are synchronized.
     */
    private static GeofenceManager geofenceManager = null;

    public static GeofenceManager getGeofenceManager(Context context) throws GooglePlayServicesException {
        // The support check runs on every call, even when a manager is already cached. Each run
        // re-reads the manifest metadata.
        if (getPlayServicesError(context) != null) {
            throw new GooglePlayServicesException(getPlayServicesError(context));
        } else {
            if (geofenceManager == null) {
                // Calls below 5000000 get the v4 manager and all others get v5.
                switch (getPlayServicesVersionType(context)) {
                    case "v4":
                        geofenceManager = GeofenceManager_v4.getInstanceForApplication(context);
                        sVersion = "v4";
                        break;
                    case "v5":
                        geofenceManager = GeofenceManager_v5.getInstanceForApplication(context);
                        sVersion = "v5";
                        break;
                    default:
                        throw new GooglePlayServicesException("Google Play services version must be registered in AndroidManifest.xml.");
                }
            }
            return geofenceManager;
        }
    }

    /**
     * Returns a version specific container of geofence information. Defaults to the v5
     * container when no version has been selected yet.
     *
     * @param intent an intent containing geofence details
     * @return type specific container of geofence information
     */
    public static GeofenceTransition getGeofenceTransition(Intent intent) {
        logd(TAG, "getGeofenceTransition for version " + sVersion);
        if (sVersion != null) {
            switch (sVersion) {
                case "v4":
                    return GeofenceTransition_v4.getNewInstance(intent);
                case "v5":
                    return GeofenceTransition_v5.getNewInstance(intent);
            }
        }
        // Used when no manager has been selected in this process. A v4 setup therefore relies on
        // getGeofenceManager having run first.
        return GeofenceTransition_v5.getNewInstance(intent);
    }

    /**
     * Checks whether geofencing is supported on this device and Google Play services version.
     *
     * @param context the Application context
     * @return an error message, or null if supported
     */
    private static String getPlayServicesError(Context context) {
        String result;
        int googlePlayServicesCheck = getPlayServicesVersionCode(context);
        logd(TAG, "GOOGLE_PLAY_SERVICES_VERSION_CODE = " + googlePlayServicesCheck);
        // Checks run in order and only the first failure is reported. The SDK level comes first,
        // then a missing version code (0), then the supported range.
        if (Build.VERSION.SDK_INT < REQUIRED_MIN_SDK) {
            result = "Not supported prior to SDK " + REQUIRED_MIN_SDK + ". Method invocation ignored.";
        } else if (googlePlayServicesCheck == 0) {
            result = "Google Play services version must be registered in AndroidManifest.xml.";
        } else if ((googlePlayServicesCheck < MIN_GOOGLE_PLAY_VERSION) || (googlePlayServicesCheck > MAX_GOOGLE_PLAY_VERSION)) {
            result = "Only supported for Google Play Services Library versions "
                    + MIN_GOOGLE_PLAY_VERSION_FORMATTED + " through "
                    + MAX_GOOGLE_PLAY_VERSION_FORMATTED;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Indicates the Google Play services version type for the Application context available
     * on this device.
     *
     * @param context the Application context
     * @return "v4", "v5", or "error" if the version code could not be found
     */
    private static String getPlayServicesVersionType(Context context) {
        String result;
        int googlePlayServicesCheck = getPlayServicesVersionCode(context);
        logd(TAG, "GOOGLE_PLAY_SERVICES_VERSION_CODE = " + googlePlayServicesCheck);
        // getPlayServicesError already rejects code 0 before this is consulted from
        // getGeofenceManager.
        if (googlePlayServicesCheck == 0) {  // failed GOOGLE_PLAY_VERSION_CODE meta-data lookup
            result = "error";
        } else if (googlePlayServicesCheck >= 5000000) {  // geofence sdk for v5 starts with 5.0.0
            result = "v5";
        } else {
            result = "v4";  // any version code below 5.0.0
        }
        return result;
    }

    // returns Google Play services version code found in manifest
    private static int getPlayServicesVersionCode(Context context) {
        int result;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data. A missing key also
            // gives 0 from getInt, so 0 means the version is not registered.
            if (appInfo.metaData == null) {
                return 0;
            }
            result = appInfo.metaData.getInt("com.google.android.gms.version");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * Enables application debug.
     */
    public static void debugOn() {
        debugEnabled = true;
    }

    /**
     * Disables application debug.
     */
    public static void debugOff() {
        debugEnabled = false;
    }

    /**
     * Logs a debug message when debugging is enabled.
     *
     * @param tag the application tag
     * @param msg the application message
     */
    public static void logd(String tag, String msg) {
        // This is a no-op unless debugOn() has been called. The flag is shared by every caller.
        if (!debugEnabled) return;
        Log.d(tag, msg);
    }

    protected String getVersion() {
        // Precondition: a manager has already been selected. If sVersion is still null, the String
        // constructor throws NullPointerException.
        return new String(sVersion);
    }
}
