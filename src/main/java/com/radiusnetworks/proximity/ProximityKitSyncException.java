package com.radiusnetworks.proximity;

/**
 * Reports a sync with the Proximity Kit cloud that completed without a usable kit.
 */
public class ProximityKitSyncException extends Exception {
    public ProximityKitSyncException(String message) {
        super(message);
    }
}
