/*
 * Stand-in for Google Play Services' location API, written from this project's calls; see README.
 * A built geofence: a circle and the transitions it reports.
 */
package com.google.android.gms.location;

import android.location.Location;

final class CircularGeofence implements Geofence {
    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(double latitude, double longitude) {
        float[] distance = new float[1];
        Location.distanceBetween(this.latitude, this.longitude, latitude, longitude, distance);
        return distance[0] <= radius;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + "]";
    }
}
