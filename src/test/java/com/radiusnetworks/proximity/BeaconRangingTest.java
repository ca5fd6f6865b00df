/*
 * Checks what ranging and monitoring deliver for a kit of three beacons, the third of which has
 * ranging disabled. Events arrive as strings in the recorder. ranged() keeps those starting with
 * "range" and monitored() keeps the rest, both in arrival order.
 */
package com.radiusnetworks.proximity;

import static com.radiusnetworks.proximity.Host.beacon;
import static com.radiusnetworks.proximity.Host.kit;
import static com.radiusnetworks.proximity.Host.kitBeacon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.BluetoothRadio;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconRangingTest extends Host.WithCloud {
    private final Host.Recorder recorder = new Host.Recorder();
    private ProximityKitManager manager;

    @Before
    public void setUp() throws Exception {
        manager = Host.startSynced(cloud, kit(kitBeacon("Lobby", 1, 1, "floor", "1"), kitBeacon("Desk", 1, 2, "floor", "2"),
                kitBeacon("Vault", 1, 3).put("enable_ranging", false)), recorder);
        // Drops the events of starting and syncing so each test sees only its own scans.
        recorder.events.clear();
    }

    @Test
    public void rangedKitBeaconsReachTheAppWithTheirKitNamesAndAttributes() {
        BluetoothRadio.scanCycle(beacon(1, 1), beacon(1, 2), beacon(9, 9));

        // The beacon 9,9 is outside the kit and yields nothing; each kit beacon appears with its
        // name and attributes.
        assertEquals(Arrays.asList("range Lobby: Lobby{floor=1}", "range Desk: Desk{floor=2}"), ranged());
    }

    @Test
    public void aKitBeaconWithRangingDisabledIsNotRanged() {
        BluetoothRadio.scanCycle(beacon(1, 3));

        // Lobby and Desk still get a callback with nothing after the colon, and Vault gets none.
        assertEquals(Arrays.asList("range Lobby:", "range Desk:"), ranged());
    }

    @Test
    public void enteringAndLeavingAKitRegionReachTheMonitorNotifier() {
        BluetoothRadio.scanCycle(beacon(1, 3));
        BluetoothRadio.scanCycle(beacon(1, 3));
        BluetoothRadio.scanCycle();

        // Two sightings give a single enter and state 1; the empty cycle gives exit and state 0.
        assertEquals(Arrays.asList("enter Vault", "state 1 Vault", "exit Vault", "state 0 Vault"), monitored());
    }

    @Test
    public void nothingArrivesAfterStop() {
        manager.stop();
        BluetoothRadio.scanCycle(beacon(1, 1), beacon(1, 2));

        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void aSyncThatDropsAKitBeaconStopsItsRegion() throws Exception {
        cloud.putKit("7", Host.TOKEN, kit(kitBeacon("Lobby", 1, 1)));
        manager.sync();
        recorder.awaitEvent("didSync");
        recorder.events.clear();

        BluetoothRadio.scanCycle(beacon(1, 1), beacon(1, 2));

        // After the resync only Lobby remains, so Desk yields nothing, and Lobby, now without
        // attributes, shows as Lobby{}.
        assertEquals(Arrays.asList("enter Lobby", "state 1 Lobby", "range Lobby: Lobby{}"), recorder.events);
    }

    private List<String> ranged() {
        List<String> ranged = new ArrayList<String>();
        for (String event : recorder.events) {
            if (event.startsWith("range")) {
                ranged.add(event);
            }
        }
        return ranged;
    }

    private List<String> monitored() {
        List<String> monitored = new ArrayList<String>(recorder.events);
        // removeAll drops every copy of each ranged string, leaving only the monitor events.
        monitored.removeAll(ranged());
        return monitored;
    }
}
