/*
 * Stand-in for Google Play Services' location API, written from this project's calls; see README.
 * Reads the transition intents that DeviceLocation sends.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.List;

public final class GeofencingEvent {
    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(Intent intent) {
        errorCode = LocationClient.getErrorCode(intent);
        transition = LocationClient.getGeofenceTransition(intent);
        triggeringGeofences = LocationClient.getTriggeringGeofences(intent);
    }

    /**
     * @return the event the intent carries, or null for no intent
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    @Override
    public String toString() {
        return "GeofencingEvent{transition=" + transition + ", errorCode=" + errorCode
                + ", geofences=" + triggeringGeofences + "}";
    }
}
