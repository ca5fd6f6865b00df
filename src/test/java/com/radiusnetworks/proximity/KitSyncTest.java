/*
 * Exercises how ProximityKitManager fetches a kit from the cloud server. Tests cover the first
 * sync and its cache in shared preferences, failures and their retries, stop and start around
 * interval syncs, and configuration from a code or from the app's properties file. Tests count the
 * requests the server saw for each path and the callbacks the recorder logged. They advance
 * Robolectric's clock with idleFor so timed retries and interval syncs fire, then call Host.await
 * to let the resulting AsyncTask work finish before asserting. Host.await(() -> true) waits only
 * for the background pool to empty.
 */
package com.radiusnetworks.proximity;

import static com.radiusnetworks.proximity.Host.TOKEN;
import static com.radiusnetworks.proximity.Host.app;
import static com.radiusnetworks.proximity.Host.idleFor;
import static com.radiusnetworks.proximity.Host.kit;
import static com.radiusnetworks.proximity.Host.kitBeacon;
import static com.radiusnetworks.proximity.Host.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.radiusnetworks.proximity.licensing.LicenseManager;
import com.radiusnetworks.proximity.model.Kit;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KitSyncTest extends Host.WithCloud {
    private final Host.Recorder recorder = new Host.Recorder();
    private JSONObject kit;

    @Before
    public void setUp() throws Exception {
        // Two beacons under one major plus one overlay, so a sync must parse both the beacons and
        // the geofence overlays.
        kit = kit(kitBeacon("Lobby", 1, 1), kitBeacon("Desk", 1, 2))
                .put("map", new JSONObject().put("overlays", new JSONArray().put(overlay("Park", 38.9, -77.0, 100))));
    }

    @Test
    public void startSyncsTheKitAndCachesIt() throws Exception {
        ProximityKitManager manager = Host.startSynced(cloud, kit, recorder);

        Kit synced = manager.getKit();
        assertEquals(2, synced.getBeacons().size());
        assertEquals("Desk", synced.getBeacons().get(1).getName());
        assertEquals("Park", synced.getOverlays().get(0).getName());
        // The cached string holds the wrapper object with a kit key, which is the shape
        // Kit.fromJson requires.
        String cached = PreferenceManager.getDefaultSharedPreferences(app()).getString("proximityKitData", null);
        assertEquals("Lobby", Kit.fromJson(new JSONObject(cached)).getBeacons().get(0).getName());
    }

    @Test
    public void aWrongTokenFailsTheSyncAndRetriesWithBackoff() throws Exception {
        ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(app());
        // The kit URL is valid but the token is not TOKEN, so the server rejects every fetch.
        manager.setConfiguration(cloud.putKit("7", TOKEN, kit), "wrong");
        recorder.attach(manager);
        manager.start();
        recorder.awaitEvent("didFailSync");
        assertEquals(1, cloud.requests("/api/kits/7"));

        // Two seconds of clock time are enough for the first retry, which must reach the server
        // once more and fail again, leaving no kit.
        idleFor(Duration.ofSeconds(2));
        Host.await(() -> recorder.count("didFailSync") == 2);
        assertEquals(2, cloud.requests("/api/kits/7"));
        assertEquals(null, manager.getKit());
    }

    @Test
    public void aSyncThatFailsAfterStopEndsQuietly() throws Exception {
        final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions that no other handler catches on any thread, so a crash in
        // background sync work after stop shows up in the assertion; the previous handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(app());
            manager.setConfiguration(cloud.putKit("7", TOKEN, kit), "wrong");
            recorder.attach(manager);
            manager.start();
            // The fetch already under way still fails and reports, but two hours of clock time
            // after stop must bring no retry, leaving one request.
            manager.stop();

            recorder.awaitEvent("didFailSync");
            idleFor(Duration.ofHours(2));
            Host.await(() -> true);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(1, cloud.requests("/api/kits/7"));
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void startWithoutConfigurationIsRefused() {
        try {
            ProximityKitManager.getInstanceForApplication(app()).start();
            fail("started without a kit URL and token");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains(LicenseManager.KIT_URL_KEY));
        }
    }

    @Test
    public void syncBeforeStartDoesNothing() throws Exception {
        ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(app());
        manager.setConfiguration(cloud.putKit("7", TOKEN, kit), TOKEN);
        manager.sync();
        // Two hours cover any retry or interval sync; a sync before start must still reach the
        // server zero times.
        idleFor(Duration.ofHours(2));
        Host.await(() -> true);
        assertEquals(0, cloud.requests("/api/kits/7"));
    }

    @Test
    public void syncsAgainEachIntervalUntilStopped() throws Exception {
        // 10 * 60 * 1000 = 600,000 ms, a ten-minute interval that matches the idleFor below.
        ProximityKitManager.getInstanceForApplication(app()).setSyncInterval(10 * 60 * 1000);
        ProximityKitManager manager = Host.startSynced(cloud, kit, recorder);
        idleFor(Duration.ofMinutes(10));
        Host.await(() -> recorder.count("didSync") == 2);

        manager.stop();
        // At this interval two hours would allow twelve more syncs if any were still scheduled;
        // the count must stay at 2.
        idleFor(Duration.ofHours(2));
        Host.await(() -> true);
        assertEquals(2, cloud.requests("/api/kits/7"));
    }

    @Test
    public void aStartSoonAfterStopKeepsOneIntervalSync() throws Exception {
        ProximityKitManager.getInstanceForApplication(app()).setSyncInterval(10 * 60 * 1000);
        ProximityKitManager manager = Host.startSynced(cloud, kit, recorder);
        manager.stop();
        // The restart syncs at once, giving the second didSync. If stop left the first timer
        // running beside the one start schedules, ten minutes would bring two syncs and four
        // requests; three shows there is one.
        manager.start();
        Host.await(() -> recorder.count("didSync") == 2);

        idleFor(Duration.ofMinutes(10));
        Host.await(() -> recorder.count("didSync") >= 3);
        assertEquals(3, cloud.requests("/api/kits/7"));
    }

    @Test
    public void restartWithACodeAsFirstCallSyncsTheConfiguredKit() throws Exception {
        // Points the configuration URL at the local server, where restart looks up the code; the
        // request path in the next test shows the lookup.
        Host.writeProperties(LicenseManager.CONFIGURATION_URL_KEY, cloud.configurationUrl());
        String kitUrl = cloud.putKit("7", TOKEN, kit);
        cloud.putConfiguration("abc", kitUrl, TOKEN);
        ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(app());
        recorder.attach(manager);

        manager.restart("abc");
        recorder.awaitEvent("didSync");

        // The kit URL from the code's configuration replaced the unset one, and the kit behind it
        // was synced.
        assertEquals(kitUrl, manager.getBeaconManager().getLicenseManager().getConfiguration().getKitUrl());
        assertEquals("Lobby", manager.getKit().getBeacons().get(0).getName());
    }

    @Test
    public void anUnknownCodeFailsAndStopsAfterItsRetries() throws Exception {
        Host.writeProperties(LicenseManager.CONFIGURATION_URL_KEY, cloud.configurationUrl());
        ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(app());
        recorder.attach(manager);

        manager.restart("nope");
        // Waits for each failure in turn, then advances 3^attempt seconds (3, 9, 27, 81, 243 and
        // 729), giving each retry in turn time to fire.
        for (int attempt = 1; attempt <= 6; attempt++) {
            final int failures = attempt;
            Host.await(() -> recorder.count("didFailSync") == failures);
            idleFor(Duration.ofSeconds((long) Math.pow(3, attempt)));
        }
        // An extra hour after the sixth failure would let a seventh attempt through; exactly six
        // requests and six failures, with no sync, show retries stop there.
        idleFor(Duration.ofHours(1));
        Host.await(() -> true);
        assertEquals(6, cloud.requests("/api/configurations/nope"));
        assertEquals(6, recorder.count("didFailSync"));
        assertEquals(0, recorder.count("didSync"));
    }

    @Test
    public void restartReloadsTheAppsPropertiesFile() throws Exception {
        // The file names kit 7 while setConfiguration names kit 8; restart must reread the file,
        // so only kit 7 is fetched.
        Host.writeProperties(LicenseManager.KIT_URL_KEY, cloud.putKit("7", TOKEN, kit),
                LicenseManager.API_TOKEN_KEY, TOKEN);
        ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(app());
        manager.setConfiguration(cloud.putKit("8", TOKEN, kit(kitBeacon("Other", 2, 2))), TOKEN);
        recorder.attach(manager);

        manager.restart();
        recorder.awaitEvent("didSync");

        assertEquals(1, cloud.requests("/api/kits/7"));
        assertEquals(0, cloud.requests("/api/kits/8"));
        assertEquals("Lobby", manager.getKit().getBeacons().get(0).getName());
    }
}
