/*
 * Stand-in for the beacon library (org.altbeacon.beacon), written from this project's calls; see
 * README. The data provider that answers Beacon.requestData.
 */
package org.altbeacon.beacon;

public interface BeaconDataFactory {
    void requestBeaconDataUpdate(Beacon beacon, BeaconDataNotifier notifier);
}
