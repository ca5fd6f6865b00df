/*
 * Builds the log and error text of the geofence managers as static methods, returning either fixed
 * sentences or sentences with values filled in. Messages about adding or removing geofences share
 * one formatter that lists request ids in brackets. The event message reads the intent's action
 * and its list of geofence ids.
 */
package com.radiusnetworks.proximity.geofence;

import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.Collection;

/**
 * Log and error messages of the geofence managers.
 */
public final class StringResources {
    /**
     * Private so the class is only used through its static methods.
     */
    private StringResources() {
    }

    public static String start_geofence_manager() {
        return "Starting the geofence manager";
    }

    public static String stop_geofence_manager() {
        return "Stopping the geofence manager";
    }

    public static String geofence_manager_connected() {
        return "Connected to Google Play services";
    }

    public static String geofence_manager_disconnected() {
        return "Disconnected from Google Play services";
    }

    /**
     * The result is appended as given, so a null result reads as "null".
     */
    public static String connection_error_message(String result) {
        return "Failed to connect to Google Play services: " + result;
    }

    public static String location_client_not_connected() {
        return "The location client is not connected";
    }

    public static String request_location_client_disconnect() {
        return "Disconnecting the location client";
    }

    public static String google_play_service_available() {
        return "Google Play services is available";
    }

    public static String google_play_services_required() {
        return "Geofences require Google Play services, which is not available on this device";
    }

    public static String google_play_services_dependency_missing() {
        return "Geofences require the Google Play services library, which this app does not include";
    }

    public static String permissions_fine_location_error() {
        return "Geofences require the ACCESS_FINE_LOCATION permission";
    }

    public static String geofences_action_add(Collection<?> geofences) {
        return "Adding geofences: " + ids(geofences);
    }

    public static String geofences_action_add_success(Collection<?> geofences) {
        return "Added geofences: " + ids(geofences);
    }

    /**
     * The status code is appended in decimal after the bracketed id list, for example "Failed to
     * add geofences [a] with status 7".
     */
    public static String geofences_action_add_fail(Collection<?> geofences, int statusCode) {
        return "Failed to add geofences " + ids(geofences) + " with status " + statusCode;
    }

    public static String geofences_action_remove(Collection<?> geofences) {
        return "Removing geofences: " + ids(geofences);
    }

    public static String geofences_action_remove_success(Collection<?> geofences) {
        return "Removed geofences: " + ids(geofences);
    }

    public static String geofences_action_remove_fail(Collection<?> geofences, int statusCode) {
        return "Failed to remove geofences " + ids(geofences) + " with status " + statusCode;
    }

    public static String geofences_action_stop() {
        return "Queueing the stop of geofence monitoring";
    }

    public static String geofence_action_stop_successful() {
        return "Geofence monitoring stopped";
    }

    public static String clear_pending_actions() {
        return "Dropping geofence actions queued after the stop";
    }

    /**
     * The action is described by its toString, so the text depends on the Runnable's own
     * implementation.
     */
    public static String process_pending_action(Runnable action) {
        return "Running geofence action " + action;
    }

    public static String process_pending_action_none() {
        return "No geofence action is pending";
    }

    /**
     * The ids come from the GEOFENCE_IDS string list extra; when the intent carries none, Android
     * returns null and the message ends with "null".
     */
    public static String geofence_event_received(Intent intent) {
        return "Geofence event received: " + intent.getAction() + " "
                + intent.getStringArrayListExtra(GeofenceUtils.GEOFENCE_IDS);
    }

    /**
     * Lists request ids in collection order: a null collection gives "[]", and two elements with
     * ids a and b give "[a, b]". Elements must be Geofence or ProximityKitGeofenceRegion; any
     * other type fails the cast with a ClassCastException.
     */
    private static String ids(Collection<?> geofences) {
        StringBuilder ids = new StringBuilder("[");
        if (geofences != null) {
            for (Object geofence : geofences) {
                // A separator is added only once the builder holds more than the opening bracket,
                // so the first id gets none: after "[" the length is 1, after "[a" it is 2, and
                // the next id is preceded by ", ".
                ids.append(ids.length() > 1 ? ", " : "").append(geofence instanceof Geofence
                        ? ((Geofence) geofence).getRequestId()
                        : ((ProximityKitGeofenceRegion) geofence).getRequestId());
            }
        }
        return ids.append("]").toString();
    }
}
