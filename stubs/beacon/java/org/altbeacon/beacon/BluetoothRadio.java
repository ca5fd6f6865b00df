/*
 * Stand-in for the device's Bluetooth radio; see README. The host feeds it the beacons in range,
 * one scan cycle per call, and it hands them to the application's beacon manager.
 */
package org.altbeacon.beacon;

import java.util.Arrays;

public final class BluetoothRadio {
    private BluetoothRadio() {
    }

    /**
     * Ends one scan cycle in which the radio heard exactly these beacons. Nothing happens while no
     * beacon manager exists.
     */
    public static void scanCycle(Beacon... beaconsInRange) {
        BeaconManager manager = BeaconManager.client;
        if (manager != null) {
            manager.processScanCycle(Arrays.asList(beaconsInRange));
        }
    }
}
