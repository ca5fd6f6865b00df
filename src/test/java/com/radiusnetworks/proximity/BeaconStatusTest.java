/*
 * Checks the status upload of ranged beacons, both through a synced kit that carries a status URL
 * and token and through StatusKitManager on its own. Each ranging step waits until
 * StatusKitAdapter's completed counter matches its task counter. The tests then compare the events
 * the cloud accepted with the rows left in the sessions table. Events are read in the order the
 * cloud received them.
 */
package com.radiusnetworks.proximity;

import static com.radiusnetworks.proximity.Host.app;
import static com.radiusnetworks.proximity.Host.kit;
import static com.radiusnetworks.proximity.Host.kitBeacon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;

import com.radiusnetworks.proximity.statuskit.StatusKitAdapter;
import com.radiusnetworks.statuskit.ApiConfig;
import com.radiusnetworks.statuskit.StatusKitManager;
import com.radiusnetworks.statuskit.TrackableBeacon;
import com.radiusnetworks.statuskit.db.SQLiteSessionsDatabase;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BluetoothRadio;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconStatusTest extends Host.WithCloud {
    private static final String STATUS_TOKEN = "status-token";

    private final Host.Recorder recorder = new Host.Recorder();
    /**
     * Carries a Bluetooth address and one data field of 85, which the first test expects back as
     * hardware_address and battery_level.
     */
    private final Beacon statusBeacon = new Beacon.Builder().setId1(Host.UUID).setId2("1").setId3("1")
            .setBeaconTypeCode(0xBEAC).setBluetoothAddress("00:11:22:33:44:01")
            .setDataFields(Collections.singletonList(85L)).build();
    private final Beacon plainBeacon = Host.beacon(1, 2);

    @Test
    public void rangedKitBeaconsAreUploadedAndTheirRowsDeleted() throws Exception {
        ProximityKitManager manager = startWithStatusToken(STATUS_TOKEN);

        rangeBoth();
        assertEquals(1, cloud.statusEvents().size());
        JSONObject event = cloud.statusEvents().get(0);
        assertEquals(0xBEAC, event.getInt("type_code"));
        assertEquals(Host.UUID, event.getString("uuid"));
        assertEquals("1", event.getString("major"));
        assertEquals("1", event.getString("minor"));
        assertEquals("00:11:22:33:44:01", event.getString("hardware_address"));
        assertEquals(85, event.getInt("battery_level"));
        assertFalse(event.getString("last_seen").isEmpty());
        // Only the first beacon's event has been uploaded so far, and one row is still stored.
        assertEquals(1, storedSessions());

        rangeBoth();
        assertEquals(1, cloud.statusEvents().size());

        manager.stop();
        awaitStatusTasks();
        // Stopping uploads what is stored: two more events arrive, the second event has no battery
        // level, and the table is left empty.
        assertEquals(3, cloud.statusEvents().size());
        assertFalse(cloud.statusEvents().get(1).has("battery_level"));
        assertEquals(0, storedSessions());
    }

    @Test
    public void aWrongTokenLeavesTheRowsForTheNextUpload() throws Exception {
        ProximityKitManager manager = startWithStatusToken("wrong");
        String statusUrl = cloud.statusUrl(STATUS_TOKEN);

        rangeBoth();
        // The upload with the wrong token was attempted once and accepted nothing, so both rows
        // stay.
        assertEquals(1, cloud.requests("/api/beacon_status"));
        assertTrue(cloud.statusEvents().isEmpty());
        assertEquals(2, storedSessions());

        // After this call the stop's upload is accepted: both kept rows arrive as events and the
        // table empties.
        cloud.statusUrl("wrong");
        manager.stop();
        awaitStatusTasks();
        assertEquals(2, cloud.statusEvents().size());
        assertEquals(0, storedSessions());
    }

    @Test
    public void theManagerAloneUploadsRangedBeacons() throws Exception {
        StatusKitManager statusKit = new StatusKitManager.Builder(app(),
                StatusKitManager.Builder.asApiConfig(cloud.statusUrl(STATUS_TOKEN), STATUS_TOKEN)).build();

        statusKit.rangedBeacon(trackable(0xBEAC, 3, 85), Calendar.getInstance());
        statusKit.rangedBeacon(trackable(0x0215, 4, null), Calendar.getInstance());
        // The sighting with a battery level is uploaded at once; the other waits in the table
        // until uploadEvents.
        assertEquals(1, cloud.statusEvents().size());
        statusKit.uploadEvents();

        assertEquals(2, cloud.statusEvents().size());
        assertEquals(85, cloud.statusEvents().get(0).getInt("battery_level"));
        assertEquals("4", cloud.statusEvents().get(1).getString("minor"));
        assertEquals(0, storedSessions());
    }

    @Test
    public void buildRefusesABlankUrlOrToken() {
        // A URL of a single space counts as blank just as an empty token does, so blankness is
        // judged on trimmed text.
        for (final String[] config : new String[][]{{" ", STATUS_TOKEN}, {cloud.baseUrl(), ""}}) {
            try {
                new StatusKitManager.Builder(app(), new ApiConfig() {
                    @Override
                    public String getUrl() {
                        return config[0];
                    }

                    @Override
                    public String getToken() {
                        return config[1];
                    }
                }).build();
                // Reached only if build accepts the config; the message names the pair.
                fail("built with " + Arrays.toString(config));
            } catch (UnsupportedOperationException expected) {
            }
        }
    }

    private ProximityKitManager startWithStatusToken(String token) throws Exception {
        // The status URL is made with STATUS_TOKEN while status_token takes the given value, so
        // another value lets a test see a refused upload.
        JSONObject kit = kit(kitBeacon("Lobby", 1, 1), kitBeacon("Desk", 1, 2))
                .put("status_url", cloud.statusUrl(STATUS_TOKEN)).put("status_token", token)
                .put("links", new JSONObject().put("team", "12"));
        return Host.startSynced(cloud, kit, recorder);
    }

    private void rangeBoth() throws Exception {
        BluetoothRadio.scanCycle(statusBeacon, plainBeacon);
        awaitStatusTasks();
    }

    private static void awaitStatusTasks() throws Exception {
        // The counters are static on StatusKitAdapter, so this waits until every task started so
        // far has completed.
        Host.await(() -> StatusKitAdapter.sCompleted.get() == StatusKitAdapter.sCount.get());
    }

    private static long storedSessions() {
        // Counts rows of the sessions table through a new SQLiteSessionsDatabase helper on the
        // app's context.
        return DatabaseUtils.queryNumEntries(new SQLiteSessionsDatabase(app()).getReadableDatabase(), "sessions");
    }

    /**
     * Builds a beacon whose address ends in the minor, for example minor 3 gives
     * 00:11:22:33:44:03. Its identifiers are the test UUID, major "1" and the minor as text, in
     * the order TrackableBeacon documents.
     */
    private static TrackableBeacon trackable(final int typeCode, final int minor, final Integer batteryLevel) {
        return new TrackableBeacon() {
            @Override
            public String getHardwareAddress() {
                return "00:11:22:33:44:0" + minor;
            }

            @Override
            public List<Object> getIdentifiers() {
                return Arrays.<Object>asList(Host.UUID, "1", String.valueOf(minor));
            }

            @Override
            public int getTypeCode() {
                return typeCode;
            }

            @Override
            public Integer getBatteryLevel() {
                return batteryLevel;
            }
        };
    }
}
