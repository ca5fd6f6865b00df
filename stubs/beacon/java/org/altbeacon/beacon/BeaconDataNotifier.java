/*
 * Stand-in for the beacon library (org.altbeacon.beacon), written from this project's calls; see
 * README.
 */
package org.altbeacon.beacon;

import org.altbeacon.beacon.client.DataProviderException;

public interface BeaconDataNotifier {
    /**
     * Answers {@link Beacon#requestData}: the data, or null when there is none, and the exception
     * when the provider failed.
     */
    void beaconDataUpdate(Beacon beacon, BeaconData data, DataProviderException exception);
}
