package com.radiusnetworks.proximity.geofence;

import com.google.android.gms.location.Geofence;

/**
 * Holds the broadcast action, category and extra names. All of them share PACKAGE_PREFIX, so they
 * do not clash with other apps' actions.
 */
public final class GeofenceUtils {

    public static final String PACKAGE_PREFIX = "com.radiusnetworks.proximity.geofence";

    // intent filter category for all intents originating from geofences being monitored
    public static final String CATEGORY_GEOFENCE_SERVICES = // filter category for receiving from Geofence Services
            PACKAGE_PREFIX + ".GEOFENCE_SERVICE";

    public static final String GEOFENCE_ENTER = PACKAGE_PREFIX + ".GEOFENCE_ENTER";
    public static final String GEOFENCE_EXIT = PACKAGE_PREFIX + ".GEOFENCE_EXIT";
    public static final String GEOFENCE_DWELL = PACKAGE_PREFIX + ".GEOFENCE_DWELL";
    public static final String GEOFENCE_ERROR = PACKAGE_PREFIX + ".GEOFENCE_ERROR";
    public static final String GEOFENCE_UNKNOWN = PACKAGE_PREFIX + ".GEOFENCE_UNKNOWN";

    // extra keys used with a geofence intent
    public static final String GEOFENCE_IDS = PACKAGE_PREFIX + ".GEOFENCE_IDS"; // list of geofence ID's
    /**
     * GeofenceService attaches this extra only to error broadcasts.
     */
    public static final String GEOFENCE_STATUS = PACKAGE_PREFIX + ".GEOFENCE_STATUS"; // notification status

    /**
     * Gets the <code>GEOFENCE_...</code> action value based on the <code>GeofenceTransition</code> information
     *
     * @param transition the geofence transition
     * @return <code>GEOFENCE_...</code> corresponding to the action type
     */
    public static String actionNameFor(GeofenceTransition transition) {

        // Checked before the type, so an error transition always maps to GEOFENCE_ERROR whatever
        // its type value.
        if (transition.isError()) return GEOFENCE_ERROR;

        String result;
        switch (transition.getType()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                result = GEOFENCE_ENTER;
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                result = GEOFENCE_EXIT;
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                result = GEOFENCE_DWELL;
                break;
            // Any type value not listed maps here. GeofenceService does not broadcast these.
            default:
                result = GEOFENCE_UNKNOWN;
        }
        return result;
    }
}
