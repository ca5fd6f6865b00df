/*
 * Stand-in for the beacon library (org.altbeacon.beacon), written from this project's calls; see
 * README.
 */
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    /**
     * Called once per scan cycle for each ranged region with the beacons seen in it.
     */
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
