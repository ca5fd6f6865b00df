package com.radiusnetworks.proximity;

import java.util.Collection;

public interface ProximityKitRangeNotifier {
    /**
     * Invoked once per scan cycle for each ranged kit region.
     * @param beacons the kit beacons seen in the region, possibly none
     * @param region that was ranged
     */
    void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region);
}
