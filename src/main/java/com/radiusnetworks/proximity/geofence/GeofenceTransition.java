package com.radiusnetworks.proximity.geofence;

import com.google.android.gms.location.Geofence;

import java.util.List;

/**
 * Container for a geofence transition's type, error code, geofence ID's and geofences.
 */

public interface GeofenceTransition {

    // get error code of the transition
    int getErrorCode();

    // get int representing type of geofence transition
    int getType();

    // get list of geofence ID's
    List<String> getIds();

    // get list of geofences
    List<Geofence> getGeofences();

    // check transition type is error type
    boolean isError();

    // check whether the transition has an error code
    boolean hasError();

    // check for ENTER transition
    boolean didEnter();

    // check for EXIT transition
    boolean didExit();

    // check for DWELL transition
    boolean isDwelling();

    // check for UNKNOWN transition
    boolean unknownType();
}
