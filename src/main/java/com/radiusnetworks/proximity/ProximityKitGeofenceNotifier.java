package com.radiusnetworks.proximity;

public interface ProximityKitGeofenceNotifier {
    /**
     * Values for the state argument of didDetermineStateForGeofence; the monitor notifier declares
     * the same numbers separately.
     */
    int OUTSIDE = 0;
    int INSIDE = 1;

    /**
     * Invoked when the user has entered a Proximity Kit geofence.
     * @param geofence that was entered
     */
    void didEnterGeofence(ProximityKitGeofenceRegion geofence);

    /**
     * Invoked when the user has exit a Proximity Kit geofence.
     * @param geofence that was exited
     */
    void didExitGeofence(ProximityKitGeofenceRegion geofence);

    /**
     * Invoked when the current state for the geofence is determined.
     * @param state of the geofence, either {@link ProximityKitGeofenceNotifier#INSIDE} or
     * {@link ProximityKitGeofenceNotifier#OUTSIDE}.
     * @param geofence for the determined state
     */
    void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion geofence);
}
