/*
 * Checks how beacon sightings become uploaded status events, using a fresh local cloud server for
 * each test. Repeated sightings of one beacon give a single event, and sightings stay with the
 * manager of the team that made them. A status upload whose token the server refuses comes back as
 * an error response that carries the server's message. A session also keeps its beacon through a
 * round trip to JSON and back.
 */
package com.radiusnetworks.statuskit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.radiusnetworks.proximity.Host;
import com.radiusnetworks.statuskit.api.Response;
import com.radiusnetworks.statuskit.api.StatusKitApi;
import com.radiusnetworks.statuskit.db.BeaconSession;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.CloudServer;

/**
 * How sessions are kept per beacon and per team, and what a refused upload reports.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusRulesTest {
    private CloudServer cloud;
    private ApiConfig config;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        // statusUrl also sets the only token the server accepts on its status endpoint, here the
        // same token the config sends, so uploads in the first test are accepted.
        config = StatusKitManager.Builder.asApiConfig(cloud.statusUrl("token"), "token");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void aBeaconSeenAgainKeepsOneSessionAndEachTeamUploadsItsOwn() throws Exception {
        StatusKitManager team12 = new StatusKitManager.Builder(Host.app(), config).teamId(12).uploadThresholdSeconds(3600).build();
        StatusKitManager team13 = new StatusKitManager.Builder(Host.app(), config).teamId(13).uploadThresholdSeconds(3600).build();
        team12.uploadEvents();

        // Beacon 1 is ranged twice, with battery levels 40 and then 39, and beacon 2 once with no
        // battery level; all three sightings go to team 12.
        team12.rangedBeacon(beacon("1", 40), Calendar.getInstance());
        team12.rangedBeacon(beacon("1", 39), Calendar.getInstance());
        team12.rangedBeacon(beacon("2", null), Calendar.getInstance());
        team13.uploadEvents();
        // Team 13 recorded nothing, and team 12 has not uploaded since these sightings, so the
        // server holds no events yet.
        assertTrue(cloud.statusEvents().isEmpty());

        team12.uploadEvents();
        // There are two events, one per beacon rather than one per sighting, and the first carries
        // beacon 1's later battery reading, 39.
        assertEquals(2, cloud.statusEvents().size());
        assertEquals(39, cloud.statusEvents().get(0).getInt("battery_level"));
    }

    @Test
    public void aRefusedUploadReportsTheServersError() {
        SessionStore<BeaconSession> store = new SQLiteSessionStore(Host.app(), null);
        store.recordSighting(beacon("1", null), Calendar.getInstance());

        // Calling statusUrl with "other" switches the accepted token while the API still sends
        // "token", so the server refuses with 401 and an "invalid token" error body.
        Response response = new StatusKitApi(StatusKitManager.Builder.asApiConfig(cloud.statusUrl("other"), "token"))
                .uploadSessions(store.findStaleSessions(Calendar.getInstance()));

        assertEquals(401, response.getStatusCode());
        assertTrue(response.isError());
        assertEquals("invalid token", response.getErrorDetails());
    }

    @Test
    public void aSessionReadBackFromItsJsonKeepsItsBeacon() throws Exception {
        BeaconSession session = BeaconSession.valueOf(12, beacon("1", null));

        BeaconSession read = BeaconSession.valueOf(session.toJSONObject());

        assertEquals(Arrays.<Object>asList(Host.UUID, "1", "1"), read.getIdentifiers());
        assertEquals(session.getHashCode(), read.getHashCode());
        assertEquals(null, read.getBatteryLevel());
    }

    /**
     * Every beacon shares the fixed UUID and the second identifier "1", so only the minor tells
     * them apart; a null batteryLevel stands for a beacon that reports none.
     */
    private static TrackableBeacon beacon(final String minor, final Integer batteryLevel) {
        return new TrackableBeacon() {
            @Override
            public String getHardwareAddress() {
                return null;
            }

            @Override
            public List<Object> getIdentifiers() {
                return Arrays.<Object>asList(Host.UUID, "1", minor);
            }

            @Override
            public int getTypeCode() {
                return 0xBEAC;
            }

            @Override
            public Integer getBatteryLevel() {
                return batteryLevel;
            }
        };
    }
}
