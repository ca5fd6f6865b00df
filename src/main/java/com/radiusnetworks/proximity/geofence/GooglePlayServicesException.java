package com.radiusnetworks.proximity.geofence;

/**
 * Thrown when geofences cannot be used with the Google Play Services this app or device has.
 */
public class GooglePlayServicesException extends Exception {
    public GooglePlayServicesException(String message) {
        super(message);
    }
}
