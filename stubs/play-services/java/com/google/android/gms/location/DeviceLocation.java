/*
 * Stand-in for Google Play Services' location API, written from this project's calls; see README.
 * The device's position and the geofences that Play Services keeps for it. The host moves the
 * device with moveTo; each geofence entered or left is reported by sending the PendingIntent it
 * was added with an intent that GeofencingEvent.fromIntent and LocationClient's readers
 * understand. sendError reports a geofencing error the same way.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DeviceLocation {
    private static final String TAG = "DeviceLocation";
    /**
     * Play Services keeps at most this many geofences per app.
     */
    static final int MAX_GEOFENCES = 100;

    private static final Map<String, Registration> geofences = new LinkedHashMap<String, Registration>();

    private static final class Registration {
        final CircularGeofence geofence;
        final PendingIntent pendingIntent;
        final Context context;
        boolean inside;

        Registration(CircularGeofence geofence, PendingIntent pendingIntent, Context context, boolean inside) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.context = context;
            this.inside = inside;
        }
    }

    private DeviceLocation() {
    }

    /**
     * Adds or replaces geofences by request id. A new geofence starts outside; a replaced one
     * keeps its state.
     * @return a LocationStatusCodes value
     */
    static synchronized int addGeofences(Context context, List<Geofence> added, PendingIntent pendingIntent) {
        int count = geofences.size();
        for (Geofence geofence : added) {
            count += geofences.containsKey(geofence.getRequestId()) ? 0 : 1;
        }
        if (count > MAX_GEOFENCES) {
            return LocationStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES;
        }
        for (Geofence geofence : added) {
            Registration old = geofences.get(geofence.getRequestId());
            geofences.put(geofence.getRequestId(), new Registration((CircularGeofence) geofence, pendingIntent,
                    context, old != null && old.inside));
        }
        return LocationStatusCodes.SUCCESS;
    }

    static synchronized void removeGeofences(List<String> requestIds) {
        geofences.keySet().removeAll(requestIds);
    }

    static synchronized void removeGeofences(PendingIntent pendingIntent) {
        for (Iterator<Registration> it = geofences.values().iterator(); it.hasNext(); ) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
    }

    /**
     * Moves the device and reports, per PendingIntent, the geofences it entered and those it
     * left.
     */
    public static synchronized void moveTo(double latitude, double longitude) {
        Map<Registration, ArrayList<String>> entered = new LinkedHashMap<Registration, ArrayList<String>>();
        Map<Registration, ArrayList<String>> exited = new LinkedHashMap<Registration, ArrayList<String>>();
        for (Registration registration : new ArrayList<Registration>(geofences.values())) {
            boolean inside = registration.geofence.contains(latitude, longitude);
            if (inside != registration.inside) {
                registration.inside = inside;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if ((registration.geofence.transitionTypes & transition) != 0) {
                    group(inside ? entered : exited, registration).add(registration.geofence.requestId);
                }
            }
        }
        for (Map.Entry<Registration, ArrayList<String>> entry : entered.entrySet()) {
            send(entry.getKey(), new Intent().putExtra(LocationClient.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                    .putStringArrayListExtra(LocationClient.EXTRA_GEOFENCE_IDS, entry.getValue()));
        }
        for (Map.Entry<Registration, ArrayList<String>> entry : exited.entrySet()) {
            send(entry.getKey(), new Intent().putExtra(LocationClient.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
                    .putStringArrayListExtra(LocationClient.EXTRA_GEOFENCE_IDS, entry.getValue()));
        }
    }

    /**
     * Reports a geofencing error, such as LocationStatusCodes.GEOFENCE_NOT_AVAILABLE, to every
     * PendingIntent that has geofences.
     */
    public static synchronized void sendError(int errorCode) {
        Map<Registration, ArrayList<String>> byIntent = new LinkedHashMap<Registration, ArrayList<String>>();
        for (Registration registration : geofences.values()) {
            group(byIntent, registration);
        }
        for (Registration registration : byIntent.keySet()) {
            send(registration, new Intent().putExtra(LocationClient.EXTRA_ERROR_CODE, errorCode));
        }
    }

    /**
     * @return the list for the registration's PendingIntent, keyed by its first registration
     */
    private static ArrayList<String> group(Map<Registration, ArrayList<String>> groups, Registration registration) {
        for (Map.Entry<Registration, ArrayList<String>> entry : groups.entrySet()) {
            if (entry.getKey().pendingIntent.equals(registration.pendingIntent)) {
                return entry.getValue();
            }
        }
        ArrayList<String> ids = new ArrayList<String>();
        groups.put(registration, ids);
        return ids;
    }

    /**
     * A cancelled PendingIntent loses its geofences, as in Play Services.
     */
    private static void send(Registration registration, Intent intent) {
        try {
            registration.pendingIntent.send(registration.context, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "PendingIntent cancelled; removing its geofences", e);
            removeGeofences(registration.pendingIntent);
        }
    }
}
