/*
 * Stand-in for Google Play Services' location API, written from this project's calls; see README.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class LocationServices {
    public static final Api API = new Api();

    /**
     * Geofences of every client live in the one DeviceLocation, as they do in Play Services.
     */
    public static final GeofencingApi GeofencingApi = new GeofencingApi() {
        @Override
        public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
                                                  PendingIntent pendingIntent) {
            checkConnected(client);
            // DeviceLocation answers inside this call, and its status code becomes the Status;
            // Play Services instead queues the request and delivers the result later.
            return new PendingResult<Status>(
                    new Status(DeviceLocation.addGeofences(client.getContext(), geofences, pendingIntent)));
        }

        @Override
        public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
            checkConnected(client);
            DeviceLocation.removeGeofences(geofenceRequestIds);
            return new PendingResult<Status>(new Status(LocationStatusCodes.SUCCESS));
        }
    };

    private LocationServices() {
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
