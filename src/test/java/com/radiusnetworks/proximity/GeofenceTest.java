/*
 * Checks that geofences built from a kit's map overlays report enter, exit and state changes to
 * the geofence notifier under both geofence API generations. It also checks that geofence errors
 * go out as local broadcasts, and that a sync or disableGeofences changes what is watched. Each
 * test sets the Play Services version code, enables geofences, starts a synced manager with the
 * recorder as every notifier, and then clears the recorder so only later events count. Movement
 * goes through moveTo, which changes the device location and then runs GeofenceService on the
 * intents started since the last run, so transitions are recorded before the assertions run.
 */
package com.radiusnetworks.proximity;

import static com.radiusnetworks.proximity.Host.app;
import static com.radiusnetworks.proximity.Host.kit;
import static com.radiusnetworks.proximity.Host.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.DeviceLocation;
import com.google.android.gms.location.LocationStatusCodes;
import com.radiusnetworks.proximity.geofence.GeofenceServiceManager;
import com.radiusnetworks.proximity.geofence.GeofenceUtils;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;
import com.radiusnetworks.proximity.geofence.v4.GeofenceManager_v4;
import com.radiusnetworks.proximity.geofence.v5.GeofenceManager_v5;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends Host.WithCloud {
    /**
     * Named for the releases they encode; the first is below and the second above the
     * 4999999/5000000 boundary that theApiVersionIsPickedByTheVersionCode checks, so the two
     * transition tests cover both managers.
     */
    private static final int PLAY_SERVICES_4_2_42 = 4242000;
    private static final int PLAY_SERVICES_6_5_87 = 6587000;

    /**
     * startWithGeofences attaches it as every notifier; its events list holds one short line per
     * callback.
     */
    private final Host.Recorder recorder = new Host.Recorder();

    @Test
    public void transitionsOfOneOverlayReachTheNotifierWithPlayServices4() throws Exception {
        assertTransitionsReachTheNotifier(PLAY_SERVICES_4_2_42);
    }

    @Test
    public void transitionsOfOneOverlayReachTheNotifierWithPlayServices5() throws Exception {
        assertTransitionsReachTheNotifier(PLAY_SERVICES_6_5_87);
    }

    private void assertTransitionsReachTheNotifier(int playServicesVersion) throws Exception {
        startWithGeofences(playServicesVersion);

        // The first move lands on Park's centre and the second 0.01 degrees of latitude north of
        // it, which the test expects to be outside Park and Lake. Park therefore yields enter then
        // exit, each followed by its state line (1 inside, 0 outside).
        moveTo(38.9000, -77.0000);
        moveTo(38.9100, -77.0000);

        assertEquals(Arrays.asList("enter geofence Park", "state 1 geofence Park",
                "exit geofence Park", "state 0 geofence Park"), recorder.events);
    }

    @Test
    public void enablingGeofencesNeedsASupportedPlayServicesVersion() {
        ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(app());
        // null removes the meta-data entirely, 4241999 is one below the 4.2.42 code used above,
        // and 7900001 is past the accepted range; each must make enableGeofences throw.
        for (Integer version : new Integer[]{null, 4241999, 7900001}) {
            Host.setPlayServicesVersion(version);
            try {
                manager.enableGeofences();
                fail("geofences enabled with Play Services version " + version);
            } catch (GooglePlayServicesException expected) {
            }
        }
    }

    @Test
    public void theApiVersionIsPickedByTheVersionCode() throws Exception {
        Host.setPlayServicesVersion(4999999);
        assertTrue(GeofenceServiceManager.getGeofenceManager(app()) instanceof GeofenceManager_v4);
        // reset clears the cached version and the geofence manager singletons, so the second
        // lookup reads the new meta-data instead of returning the v4 manager from the first.
        Host.reset();
        Host.setPlayServicesVersion(5000000);
        assertTrue(GeofenceServiceManager.getGeofenceManager(app()) instanceof GeofenceManager_v5);
    }

    @Test
    public void anErrorEventIsBroadcastWithItsStatusAndNotifiesNoOne() throws Exception {
        startWithGeofences(PLAY_SERVICES_6_5_87);
        final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
        IntentFilter filter = new IntentFilter(GeofenceUtils.GEOFENCE_ERROR);
        // An IntentFilter rejects an intent carrying a category it does not list, so the category
        // is added alongside the action.
        filter.addCategory(GeofenceUtils.CATEGORY_GEOFENCE_SERVICES);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The service must first handle the error, then idle so the local broadcast is dispatched
        // before counting. The status is expected as the constant's name rather than its numeric
        // code, and no notifier callback may fire.
        DeviceLocation.sendError(LocationStatusCodes.GEOFENCE_NOT_AVAILABLE);
        Host.runGeofenceService();

        assertEquals(1, broadcasts.size());
        assertEquals("GEOFENCE_NOT_AVAILABLE", broadcasts.get(0).getStringExtra(GeofenceUtils.GEOFENCE_STATUS));
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void aSyncWithoutAnOverlayRemovesItsGeofence() throws Exception {
        assertOnlyLakeIsLeftAfterASync(startWithGeofences(PLAY_SERVICES_4_2_42));
    }

    @Test
    public void aKitWithoutOverlaysLeavesLaterOverlaysWorkingWithPlayServices4() throws Exception {
        assertOnlyLakeIsLeftAfterASync(startWithGeofences(PLAY_SERVICES_4_2_42, kitWithOverlays()));
    }

    @Test
    public void aKitWithoutOverlaysLeavesLaterOverlaysWorkingWithPlayServices5() throws Exception {
        assertOnlyLakeIsLeftAfterASync(startWithGeofences(PLAY_SERVICES_6_5_87, kitWithOverlays()));
    }

    /**
     * Syncs a kit whose only overlay is Lake, then moves through Park and into Lake.
     */
    private void assertOnlyLakeIsLeftAfterASync(ProximityKitManager manager) throws Exception {
        // Reuses kit id 7, so the next sync replaces the kit the manager started with. Waiting for
        // didSync is reliable because startWithGeofences cleared the list, so a match can only
        // come from this sync.
        cloud.putKit("7", Host.TOKEN, kitWithOverlays(overlay("Lake", 38.8, -77.0, 100)));
        manager.sync();
        recorder.awaitEvent("didSync");
        recorder.events.clear();

        // Standing on Park's old centre must produce nothing once Park is gone; moving to Lake's
        // centre then gives only Lake's enter and state lines.
        moveTo(38.9000, -77.0000);
        moveTo(38.8000, -77.0000);

        assertEquals(Arrays.asList("enter geofence Lake", "state 1 geofence Lake"), recorder.events);
    }

    @Test
    public void disablingGeofencesStopsTheNotifications() throws Exception {
        ProximityKitManager manager = startWithGeofences(PLAY_SERVICES_6_5_87);
        // Disabled after the sync that registered Park, so the move below onto Park's centre must
        // reach no notifier.
        manager.disableGeofences();

        moveTo(38.9000, -77.0000);

        assertTrue(recorder.events.isEmpty());
    }

    /**
     * Starts with geofences enabled and a kit whose map has two overlays, Park and Lake.
     */
    private ProximityKitManager startWithGeofences(int playServicesVersion) throws Exception {
        return startWithGeofences(playServicesVersion,
                kitWithOverlays(overlay("Park", 38.9, -77.0, 100), overlay("Lake", 38.8, -77.0, 100)));
    }

    private ProximityKitManager startWithGeofences(int playServicesVersion, JSONObject kit) throws Exception {
        // The version must be set before enableGeofences, which refuses a missing or unsupported
        // code, as enablingGeofencesNeedsASupportedPlayServicesVersion shows.
        Host.setPlayServicesVersion(playServicesVersion);
        ProximityKitManager.getInstanceForApplication(app()).enableGeofences();
        ProximityKitManager manager = Host.startSynced(cloud, kit, recorder);
        // Drops didSync and any startup events, so assertions see only what the test's own moves
        // produce.
        recorder.events.clear();
        return manager;
    }

    private static JSONObject kitWithOverlays(JSONObject... overlays) throws Exception {
        // With no arguments the overlays array is empty, giving a map that exists but holds no
        // geofences; kit() is called without beacons, so ibeacons is empty too.
        return kit().put("map", new JSONObject().put("overlays", new JSONArray(Arrays.asList(overlays))));
    }

    private static void moveTo(double latitude, double longitude) {
        // Running the service right after the move processes the intents the new location
        // produced, so callers can assert at once.
        DeviceLocation.moveTo(latitude, longitude);
        Host.runGeofenceService();
    }
}
