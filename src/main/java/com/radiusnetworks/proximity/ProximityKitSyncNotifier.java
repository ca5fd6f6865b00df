package com.radiusnetworks.proximity;

/**
 * Receives the outcome of each sync with the Proximity Kit cloud.
 */
public interface ProximityKitSyncNotifier {
    /**
     * Invoked when a kit has been fetched; {@link ProximityKitManager#getKit()} holds it.
     */
    void didSync();

    /**
     * Invoked when a sync or a configuration fetch failed.
     * @param exception the cause, may be null when none is known
     */
    void didFailSync(Exception exception);
}
