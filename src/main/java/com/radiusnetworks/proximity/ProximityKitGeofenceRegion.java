package com.radiusnetworks.proximity;

import com.google.android.gms.location.Geofence;
import com.radiusnetworks.proximity.model.KitOverlay;

/**
 * A circular geofence built from a kit map overlay.
 */
public class ProximityKitGeofenceRegion {
    private final KitOverlay overlay;

    public ProximityKitGeofenceRegion(KitOverlay overlay) {
        this.overlay = overlay;
    }

    /**
     * Built from the circle alone, so the same overlay keeps its id across syncs.
     * @return the id the geofence is registered under
     */
    public String getRequestId() {
        return getLatitude() + "," + getLongitude() + "," + getRadius();
    }

    public Double getLatitude() {
        return overlay.getLatitude();
    }

    public Double getLongitude() {
        return overlay.getLongitude();
    }

    public Double getRadius() {
        return overlay.getRadius();
    }

    /**
     * Convenience method that is equivalent to calling {@link KitOverlay#getName()}
     * @return human-readable name of the overlay
     */
    public String getName() {
        return overlay.getName();
    }

    /**
     * @return a Play Services geofence, never expiring, that reports entering and leaving
     */
    public Geofence asGeofence() {
        return new Geofence.Builder()
                .setRequestId(getRequestId())
                .setCircularRegion(getLatitude(), getLongitude(), getRadius().floatValue())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }
}
