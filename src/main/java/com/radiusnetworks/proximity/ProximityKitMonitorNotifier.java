package com.radiusnetworks.proximity;

public interface ProximityKitMonitorNotifier {
    /**
     * Values for the state argument of didDetermineStateForRegion; the geofence notifier declares
     * the same numbers separately.
     */
    int OUTSIDE = 0;
    int INSIDE = 1;

    /**
     * Invoked when the user has entered a single beacon region.
     * @param region that was entered
     */
    void didEnterRegion(ProximityKitBeaconRegion region);

    /**
     * Invoked when the user has exit a single beacon region.
     * @param region that was exited
     */
    void didExitRegion(ProximityKitBeaconRegion region);

    /**
     * Invoked when the current state for the region is determined.
     * @param state of the region, either {@link ProximityKitMonitorNotifier#INSIDE} or
     * {@link ProximityKitMonitorNotifier#OUTSIDE}.
     * @param region for the determined state
     */
    void didDetermineStateForRegion(int state, ProximityKitBeaconRegion region);
}
