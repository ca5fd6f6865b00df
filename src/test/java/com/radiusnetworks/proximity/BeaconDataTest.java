/*
 * Checks how data requests for sighted beacons are answered once Proximity Kit supplies the beacon
 * data. Each notifier call is recorded in updates as a beacon, data, exception triple. The tests
 * assert on the number of calls and on their data and exception slots.
 */
package com.radiusnetworks.proximity;

import static com.radiusnetworks.proximity.Host.app;
import static com.radiusnetworks.proximity.Host.beacon;
import static com.radiusnetworks.proximity.Host.kit;
import static com.radiusnetworks.proximity.Host.kitBeacon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconData;
import org.altbeacon.beacon.BeaconDataNotifier;
import org.altbeacon.beacon.BluetoothRadio;
import org.altbeacon.beacon.client.DataProviderException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconDataTest extends Host.WithCloud {
    private final Host.Recorder recorder = new Host.Recorder();
    /**
     * A concurrent list because answers from the cloud arrive off the test thread, which is why
     * the third test awaits them.
     */
    private final List<Object[]> updates = new CopyOnWriteArrayList<Object[]>();
    private final BeaconDataNotifier notifier = new BeaconDataNotifier() {
        @Override
        public void beaconDataUpdate(Beacon beacon, BeaconData data, DataProviderException exception) {
            updates.add(new Object[]{beacon, data, exception});
        }
    };

    @Test
    public void aRangedKitBeaconGetsItsKitAttributes() throws Exception {
        ProximityKitManager manager = Host.startSynced(cloud, kit(kitBeacon("Lobby", 1, 1, "floor", "1")), recorder);
        manager.getBeaconManager().setDataNotifier(notifier);

        BluetoothRadio.scanCycle(beacon(1, 1));

        assertEquals(1, updates.size());
        assertEquals("1", ((BeaconData) updates.get(0)[1]).get("floor"));
        assertNull(updates.get(0)[2]);
    }

    @Test
    public void aBeaconOutsideTheKitGetsNoDataAndNoError() throws Exception {
        Host.startSynced(cloud, kit(kitBeacon("Lobby", 1, 1)), recorder);

        // The kit is held but lacks this beacon, so the request is answered with null data and no
        // exception instead of going to the cloud.
        beacon(9, 9).requestData(notifier);

        assertEquals(1, updates.size());
        assertNull(updates.get(0)[1]);
        assertNull(updates.get(0)[2]);
    }

    @Test
    public void withNoKitAndTheServiceFailingARequestGetsAnException() throws Exception {
        ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(app());
        // Only configured, not synced, so no kit is held and the request has to go to the cloud,
        // which is down.
        manager.setConfiguration(cloud.putKit("7", Host.TOKEN, kit(kitBeacon("Lobby", 1, 1))), Host.TOKEN);
        cloud.setDown(true);

        beacon(1, 1).requestData(notifier);
        Host.await(() -> !updates.isEmpty());

        assertNull(updates.get(0)[1]);
        assertTrue(updates.get(0)[2] instanceof DataProviderException);
        // One request to the kit path by the time the answer has arrived.
        assertEquals(1, cloud.requests("/api/kits/7"));
    }

    @Test
    public void clearingTheDataNotifierStopsTheRequests() throws Exception {
        ProximityKitManager manager = Host.startSynced(cloud, kit(kitBeacon("Lobby", 1, 1)), recorder);
        manager.getBeaconManager().setDataNotifier(notifier);
        // Setting the notifier to null after a real one must stop every data request, so ranging
        // leaves updates empty.
        manager.getBeaconManager().setDataNotifier(null);

        BluetoothRadio.scanCycle(beacon(1, 1));

        assertTrue(updates.isEmpty());
    }
}
