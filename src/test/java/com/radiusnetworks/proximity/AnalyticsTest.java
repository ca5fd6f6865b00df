/*
 * Drives analytics end to end against the test cloud. Each test starts a synced kit and produces
 * beacon sightings, geofence moves or logged events, then lets the upload delay pass and reads the
 * JSON payloads the cloud received. The device clock is moved off UTC for every test and restored
 * afterwards, so assertNearNow catches times sent in local time under a UTC marker. awaitUpload
 * counts every payload since the test began, so later uploads are looked up by their running
 * number.
 */
package com.radiusnetworks.proximity;

import static com.radiusnetworks.proximity.Host.beacon;
import static com.radiusnetworks.proximity.Host.idleFor;
import static com.radiusnetworks.proximity.Host.kit;
import static com.radiusnetworks.proximity.Host.kitBeacon;
import static com.radiusnetworks.proximity.Host.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.location.DeviceLocation;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.analytics.gen.BeaconSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;
import com.radiusnetworks.proximity.licensing.LicenseManager;
import com.radiusnetworks.statuskit.api.Timestamps;

import java.time.Duration;
import java.util.TimeZone;

import org.altbeacon.beacon.BluetoothRadio;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends Host.WithCloud {
    /**
     * Span each expected upload waits through, passed to idleFor before the payload count is
     * checked.
     */
    private static final Duration UPLOAD_DELAY = Duration.ofSeconds(30);

    private final Host.Recorder recorder = new Host.Recorder();
    private ProximityKitManager manager;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Points the analytics URL key of the properties file at the test cloud, because
        // Configuration treats a null analytics URL as sending nothing.
        Host.writeProperties(LicenseManager.ANALYTICS_URL_KEY, cloud.analyticsUrl());
        // A device away from UTC, so that times sent as UTC must be converted.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void restoreZone() {
        // The default zone is JVM-wide, so leaving it at the test zone would shift times in tests
        // that run later.
        TimeZone.setDefault(zone);
    }

    @Test
    public void aBeaconRegionVisitIsUploadedWithItsBeaconSession() throws Exception {
        manager = Host.startSynced(cloud, kit(kitBeacon("Lobby", 1, 1)), recorder);
        manager.setPartnerIdentifier("partner-1");

        BluetoothRadio.scanCycle(beacon(1, 1));
        BluetoothRadio.scanCycle(beacon(1, 1));
        // The empty scan cycle sees the beacon gone, which gives the region session the exited_at
        // checked below.
        BluetoothRadio.scanCycle();
        JSONObject payload = awaitUpload(1);

        assertEquals(manager.getBeaconManager().getLicenseManager().getDeviceId(), payload.getString("app_id"));
        assertEquals("partner-1", payload.getString("partner_id"));
        JSONObject kitEvents = payload.getJSONArray("proximity_kit_events").getJSONObject(0);
        assertEquals("7", kitEvents.getString("kit_id"));
        JSONArray regionSessions = kitEvents.getJSONArray("region_sessions");
        assertEquals(1, regionSessions.length());
        JSONObject region = regionSessions.getJSONObject(0);
        assertEquals(Host.UUID, region.getString("region_uuid"));
        assertEquals(1, region.getInt("region_minor"));
        // The test zone is five and a half hours ahead of UTC, so a local time labeled UTC would
        // be about 19,800,000 ms off, far outside the 600,000 ms window.
        assertNearNow(region.getString("entered_at"));
        assertFalse(region.getString("exited_at").isEmpty());
        JSONArray beaconSessions = region.getJSONArray("beacon_sessions");
        assertEquals(1, beaconSessions.length());
        assertEquals(1, beaconSessions.getJSONObject(0).getInt("beacon_major"));
        assertNearNow(beaconSessions.getJSONObject(0).getString("last_detected_at"));
    }

    @Test
    public void uploadedRowsAreNotSentAgain() throws Exception {
        manager = Host.startSynced(cloud, kit(kitBeacon("Lobby", 1, 1)), recorder);
        BluetoothRadio.scanCycle(beacon(1, 1));
        BluetoothRadio.scanCycle();
        awaitUpload(1);

        // Logged after the first upload, so the second payload must carry this event and none of
        // the region sessions already sent.
        triggerEvent("purchase", "{\"item\":\"coffee\"}");
        JSONObject second = awaitUpload(2);

        JSONObject kitEvents = second.getJSONArray("proximity_kit_events").getJSONObject(0);
        assertEquals(0, kitEvents.getJSONArray("region_sessions").length());
        assertEquals("coffee", second.getJSONArray("purchase").getJSONObject(0).getString("item"));
        assertNearNow(second.getJSONArray("purchase").getJSONObject(0).getString("triggered_at"));
    }

    @Test
    public void aFailedUploadIsSentOnTheRetry() throws Exception {
        manager = Host.startSynced(cloud, kit(kitBeacon("Lobby", 1, 1)), recorder);
        cloud.setDown(true);
        triggerEvent("purchase", "{\"item\":\"tea\"}");
        idleFor(UPLOAD_DELAY);
        // Waits for the failed attempt to reach the cloud before bringing it back up; turning it
        // on earlier could let that first attempt succeed and leave no retry to check.
        Host.await(() -> cloud.requests("/api/analytics") == 1);
        cloud.setDown(false);

        JSONObject payload = awaitUpload(1);

        assertEquals("tea", payload.getJSONArray("purchase").getJSONObject(0).getString("item"));
        // Two requests in total: the refused one and the retry that delivered the same event.
        assertEquals(2, cloud.requests("/api/analytics"));
    }

    @Test
    public void aGeofenceVisitIsUploaded() throws Exception {
        // The Play services version and enableGeofences are set before the manager is started and
        // synced.
        Host.setPlayServicesVersion(6587000);
        ProximityKitManager.getInstanceForApplication(Host.app()).enableGeofences();
        manager = Host.startSynced(cloud, kit().put("map", new JSONObject()
                .put("overlays", new JSONArray().put(overlay("Park", 38.9, -77.0, 100)))), recorder);

        DeviceLocation.moveTo(38.9, -77.0);
        Host.runGeofenceService();
        // 0.05 degrees north is about 5.5 km from the overlay center, far outside its 100 m
        // radius, so this move leaves the overlay and yields the exited_at checked below.
        DeviceLocation.moveTo(38.95, -77.0);
        Host.runGeofenceService();
        JSONObject payload = awaitUpload(1);

        JSONObject geoSession = payload.getJSONArray("proximity_kit_events").getJSONObject(0)
                .getJSONArray("geo_region_sessions").getJSONObject(0);
        assertEquals(38.9, geoSession.getDouble("latitude"), 0);
        assertEquals(100, geoSession.getDouble("radius"), 0);
        // The region id begins with the overlay's latitude followed by a comma.
        assertTrue(geoSession.getString("region_id").startsWith("38.9,"));
        assertNearNow(geoSession.getString("exited_at"));
    }

    @Test
    public void sessionsOfRegionsWithoutSomeIdentifiersCompareWithoutFailing() {
        Region any = new Region("any", null, null, null);
        Region lobby = new Region("lobby", Identifier.parse(Host.UUID), Identifier.fromInt(1), Identifier.fromInt(1));

        BeaconSession anyBeacon = new BeaconSession(any, 1L);
        // The (Object) casts select equals(Object), while the calls with a Region argument compare
        // a session with a region; none of them may throw on the null identifiers of the any
        // region.
        assertFalse(new BeaconSession(lobby, 1L).equals((Object) anyBeacon));
        assertFalse(anyBeacon.equals(lobby));
        assertTrue(anyBeacon.equals(any));
        RegionSession anyRegion = new RegionSession(any);
        assertFalse(new RegionSession(lobby).equals((Object) anyRegion));
        assertFalse(anyRegion.equals(lobby));
        assertTrue(anyRegion.equals(any));
    }

    /**
     * Asserts that a time sent with a UTC marker is, read as UTC, within ten minutes of now.
     */
    private static void assertNearNow(String utcTime) throws Exception {
        long offset = Timestamps.parse(utcTime).getTimeInMillis() - System.currentTimeMillis();
        assertTrue(utcTime + " is " + offset + " ms from now", Math.abs(offset) < Duration.ofMinutes(10).toMillis());
    }

    /**
     * Logs through the app's Analytics instance; the details JSON reappears as an entry of the
     * payload array named after the type, as the purchase checks show.
     */
    private void triggerEvent(String type, String details) {
        Analytics.getInstanceForApplication(Host.app()).getAnalyticsLogger().didTriggerAnalyticsEvent(type, details);
    }

    /**
     * Lets the upload delay pass and waits for the server to hold the given number of payloads.
     * @return the last of them
     */
    private JSONObject awaitUpload(final int payloads) throws Exception {
        idleFor(UPLOAD_DELAY);
        // The count must match exactly, so an extra or missing payload keeps the condition false;
        // the newest payload sits at index payloads - 1.
        Host.await(() -> cloud.analyticsPayloads().size() == payloads);
        return cloud.analyticsPayloads().get(payloads - 1);
    }
}
