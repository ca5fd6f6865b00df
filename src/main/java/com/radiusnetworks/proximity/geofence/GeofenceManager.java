package com.radiusnetworks.proximity.geofence;

import com.radiusnetworks.proximity.ProximityKitGeofenceNotifier;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.List;

/**
 * Registers Proximity Kit geofences with Google Play Services and reports their transitions to a
 * notifier. One implementation exists per Play Services API version.
 */
public interface GeofenceManager {
    void addGeofences(List<ProximityKitGeofenceRegion> geofences);

    void clearGeofences();

    void clearNotifier();

    ProximityKitGeofenceRegion getGeofence(String id);

    List<ProximityKitGeofenceRegion> getGeofences(List<String> ids);

    void removeGeofences(List<ProximityKitGeofenceRegion> geofences);

    /**
     * Makes the registered geofences exactly the given ones.
     */
    void resetGeofences(List<ProximityKitGeofenceRegion> geofences);

    void setNotifier(ProximityKitGeofenceNotifier notifier);

    void start();

    void stop();
}
