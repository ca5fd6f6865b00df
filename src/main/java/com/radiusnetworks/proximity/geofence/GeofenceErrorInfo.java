package com.radiusnetworks.proximity.geofence;

import android.content.Context;

/**
 * Describes geofence transitions for logs, and names the status of an error transition.
 */
public final class GeofenceErrorInfo {
    // Error codes that Play Services reports for geofencing, the same in v4 and v5.
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;
    private static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    private static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    private GeofenceErrorInfo() {
    }

    /**
     * @return the transition's action, geofence ids and error status in one line
     */
    public static String describe(Context context, GeofenceTransition transition) {
        return GeofenceUtils.actionNameFor(transition) + " " + transition.getIds()
                + (transition.isError() ? " " + describeError(context, transition) : "");
    }

    /**
     * @return the transition's error code with its status name
     */
    public static String describeError(Context context, GeofenceTransition transition) {
        return "error " + transition.getErrorCode() + " (" + getStatus(context, transition) + ")";
    }

    /**
     * @return the name of the transition's error status
     */
    public static String getStatus(Context context, GeofenceTransition transition) {
        switch (transition.getErrorCode()) {
            case -1:
                return "SUCCESS";
            case GEOFENCE_NOT_AVAILABLE:
                return "GEOFENCE_NOT_AVAILABLE";
            case GEOFENCE_TOO_MANY_GEOFENCES:
                return "GEOFENCE_TOO_MANY_GEOFENCES";
            case GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "GEOFENCE_TOO_MANY_PENDING_INTENTS";
            default:
                return "ERROR";
        }
    }
}
