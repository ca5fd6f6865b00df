/*
 * Shared plumbing for the Robolectric tests of the proximity library. It resets static singletons
 * by reflection, writes the app's properties file, sets the Play Services meta-data, drains
 * started GeofenceService intents, waits on AsyncTask work, builds kit JSON and beacons, and
 * records notifier callbacks. WithCloud wraps each test in reset calls around a fresh CloudServer,
 * and startSynced ties configuration, Recorder and start together in the order the library needs.
 * Resetting before and after each test keeps one test's singletons, cached version code, analytics
 * database, geofences and properties file from reaching the next.
 */
package com.radiusnetworks.proximity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.DeviceLocation;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.analytics.AnalyticsDatabase;
import com.radiusnetworks.proximity.geofence.GeofenceService;
import com.radiusnetworks.proximity.geofence.GeofenceServiceManager;
import com.radiusnetworks.proximity.geofence.v4.GeofenceManager_v4;
import com.radiusnetworks.proximity.geofence.v5.GeofenceManager_v5;
import com.radiusnetworks.proximity.licensing.LicenseManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.CloudServer;

/**
 * The host app's part in the tests: fresh singletons, the app's properties file and meta-data,
 * running GeofenceService, waiting for background work, and notifiers that record what they get.
 */
public final class Host {
    /**
     * Proximity UUID shared by kitBeacon and beacon, so built beacons match kit entries; kitBeacon
     * upper-cases it while beacon keeps it lower-case.
     */
    public static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /**
     * The API token the tests register kits with; a test passing another token sees the sync fail.
     */
    public static final String TOKEN = "kit-token";

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets every singleton of the library and the stand-ins, and the app's properties file.
     */
    public static void reset() throws Exception {
        setStatic(ProximityKitManager.class, "instance", null);
        setStatic(ProximityKitManager.class, "geofenceManager", null);
        // Restores the default of 60 * 60 * 1000 = 3,600,000 ms, one hour, because a test may
        // change this static through setSyncInterval, and the change would otherwise carry into
        // later tests.
        setStatic(ProximityKitManager.class, "syncInterval", 60 * 60 * 1000L);
        setStatic(org.altbeacon.beacon.BeaconManager.class, "client", null);
        setStatic(Beacon.class, "beaconDataFactory", null);
        Object db = getStatic(Analytics.class, "db");
        // The analytics database's helper is closed before the reference is dropped, so its SQLite
        // connection does not stay open into the next test; with no database yet there is nothing
        // to close.
        if (db != null) {
            Field helper = AnalyticsDatabase.class.getDeclaredField("helper");
            helper.setAccessible(true);
            ((SQLiteOpenHelper) helper.get(db)).close();
        }
        setStatic(Analytics.class, "instance", null);
        setStatic(Analytics.class, "db", null);
        setStatic(Analytics.class, "logger", null);
        setStatic(Analytics.class, "uploader", null);
        setStatic(GeofenceServiceManager.class, "geofenceManager", null);
        setStatic(GeofenceServiceManager.class, "sVersion", null);
        setStatic(GeofenceManager_v4.class, "instance", null);
        setStatic(GeofenceManager_v5.class, "instance", null);
        ((Map<?, ?>) getStatic(DeviceLocation.class, "geofences")).clear();
        // Deleting a file that does not exist just returns false, so reset also works before any
        // properties were written.
        propertiesFile().delete();
    }

    /**
     * Ships the app's properties file, as the app would at the root of its class path.
     */
    public static void writeProperties(String... keysAndValues) throws Exception {
        FileWriter writer = new FileWriter(propertiesFile());
        // Takes key, value pairs in order: (a, 1, b, 2) writes the lines a=1 and b=2. An odd count
        // throws when the last key's value is read past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            writer.write(keysAndValues[i] + "=" + keysAndValues[i + 1] + "\n");
        }
        writer.close();
    }

    private static File propertiesFile() throws Exception {
        // File(URI) accepts only file URIs, so robolectric.properties must be a plain file on the
        // test class path rather than a jar entry; the properties file goes in the same directory.
        File classes = new File(Host.class.getClassLoader().getResource("robolectric.properties").toURI()).getParentFile();
        return new File(classes, LicenseManager.PROPERTIES_FILE);
    }

    /**
     * Sets the app's com.google.android.gms.version meta-data; null leaves the app without any.
     */
    public static void setPlayServicesVersion(Integer versionCode) {
        // Edits the installed package info in place through the shadow package manager, so later
        // reads of the app's meta-data see the change.
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        Bundle metaData = null;
        if (versionCode != null) {
            metaData = new Bundle();
            metaData.putInt("com.google.android.gms.version", versionCode);
        }
        info.applicationInfo.metaData = metaData;
    }

    /**
     * Runs GeofenceService with every intent started since the last call, as the system would.
     */
    public static void runGeofenceService() {
        // Asking again after each run also catches intents that handling an earlier one started;
        // the loop ends when none are pending.
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null;
             intent = shadowOf(app()).getNextStartedService()) {
            // A fresh IntentService for each intent, created and handed the intent directly on
            // this thread, since Robolectric does not run started services by itself.
            Robolectric.buildIntentService(GeofenceService.class, intent).create().handleIntent();
        }
        // Runs the main-looper tasks the service posted, such as notifier callbacks, before the
        // caller asserts.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Idles the main thread until background work makes the condition true and the AsyncTask that
     * did so has finished.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // AsyncTask's shared executor is declared only as an Executor; the cast exposes its active
        // count and queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 6000 rounds with a 10 ms sleep each, about a minute plus idling, before failing.
        // Idling first lets posted results reach the condition, and the pool checks keep it from
        // returning while a task that made the condition true is still running.
        for (int i = 0; i < 6000; i++) {
            idle();
            if (condition.call() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                // One more idle runs what the finished task posted to the main thread, such as its
                // onPostExecute.
                idle();
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for background work");
    }

    /**
     * @return a kit with the beacons, as objects of the kit service's JSON
     */
    public static JSONObject kit(JSONObject... beacons) throws Exception {
        // id 7 matches the id the tests pass to cloud.putKit; with no beacons ibeacons is an empty
        // array.
        JSONObject kit = new JSONObject().put("id", 7).put("name", "Test kit");
        JSONArray array = new JSONArray();
        for (JSONObject beacon : beacons) {
            array.put(beacon);
        }
        return kit.put("ibeacons", array);
    }

    public static JSONObject kitBeacon(String name, int major, int minor, String... attributes) throws Exception {
        JSONObject values = new JSONObject();
        // Attributes come as name, value pairs, as in writeProperties.
        for (int i = 0; i < attributes.length; i += 2) {
            values.put(attributes[i], attributes[i + 1]);
        }
        return new JSONObject().put("name", name).put("identifier", name).put("uuid", UUID.toUpperCase())
                .put("major", major).put("minor", minor).put("attributes", values);
    }

    public static JSONObject overlay(String name, double latitude, double longitude, double radius) throws Exception {
        // center is a two-element array, latitude first and longitude second.
        return new JSONObject().put("name", name).put("center", new JSONArray().put(latitude).put(longitude))
                .put("radius", radius);
    }

    public static Beacon beacon(int major, int minor) {
        // The minor becomes the address's last byte as two upper-case hex digits, so minor 2 gives
        // 00:11:22:33:44:02 and different minors up to 255 give different addresses.
        return new Beacon.Builder().setId1(UUID).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setBeaconTypeCode(0x0215).setBluetoothAddress("00:11:22:33:44:" + String.format("%02X", minor))
                .build();
    }

    /**
     * Configures the manager for the kit on the server, with the recorder as every notifier,
     * starts it and waits for the sync and the beacon service.
     */
    public static ProximityKitManager startSynced(CloudServer cloud, JSONObject kit, Recorder recorder) throws Exception {
        ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(app());
        // putKit returns the kit's URL, which becomes the manager's configuration together with
        // TOKEN.
        manager.setConfiguration(cloud.putKit("7", TOKEN, kit), TOKEN);
        // Attached before start so the first didSync is not missed.
        recorder.attach(manager);
        manager.start();
        recorder.awaitEvent("didSync");
        return manager;
    }

    /**
     * A test with fresh singletons and its own stand-in cloud.
     */
    public abstract static class WithCloud {
        protected CloudServer cloud;

        @Before
        public void startCloud() throws Exception {
            // reset runs before the cloud starts and again after it stops, so each test begins and
            // ends without another test's singletons or properties file.
            reset();
            cloud = CloudServer.start();
        }

        @After
        public void stopCloud() throws Exception {
            cloud.stop();
            reset();
        }
    }

    /**
     * Every notifier of the library, writing what it is told as short lines.
     */
    public static class Recorder implements ProximityKitSyncNotifier, ProximityKitRangeNotifier,
            ProximityKitMonitorNotifier, ProximityKitGeofenceNotifier {
        /**
         * Notifiers may add lines from background threads while the test iterates the list in
         * awaitEvent or count; a CopyOnWriteArrayList iterator never throws
         * ConcurrentModificationException.
         */
        public final List<String> events = new CopyOnWriteArrayList<String>();

        public void attach(ProximityKitManager manager) {
            manager.setProximityKitSyncNotifier(this);
            manager.setProximityKitRangeNotifier(this);
            manager.setProximityKitMonitorNotifier(this);
            manager.setProximityKitGeofenceNotifier(this);
        }

        /**
         * Goes through Host.await, so it returns only after the event is recorded and AsyncTask
         * work has drained; lines must match exactly.
         */
        public void awaitEvent(final String event) throws Exception {
            Host.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return events.contains(event);
                }
            });
        }

        public int count(String event) {
            int count = 0;
            for (String e : events) {
                // Counts exact matches only, so didSync is never counted for didFailSync.
                count += e.equals(event) ? 1 : 0;
            }
            return count;
        }

        @Override
        public void didSync() {
            events.add("didSync");
        }

        @Override
        public void didFailSync(Exception exception) {
            events.add("didFailSync");
        }

        @Override
        public void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region) {
            // Each beacon adds a space, its name and the string form of its attributes, giving a
            // line of the form "range <region>: <name><attributes>".
            StringBuilder names = new StringBuilder();
            for (ProximityKitBeacon beacon : beacons) {
                names.append(" ").append(beacon.getName()).append(beacon.getAttributes());
            }
            events.add("range " + region.getName() + ":" + names);
        }

        @Override
        public void didEnterRegion(ProximityKitBeaconRegion region) {
            events.add("enter " + region.getName());
        }

        @Override
        public void didExitRegion(ProximityKitBeaconRegion region) {
            events.add("exit " + region.getName());
        }

        @Override
        public void didDetermineStateForRegion(int state, ProximityKitBeaconRegion region) {
            events.add("state " + state + " " + region.getName());
        }

        @Override
        public void didEnterGeofence(ProximityKitGeofenceRegion geofence) {
            events.add("enter geofence " + geofence.getName());
        }

        @Override
        public void didExitGeofence(ProximityKitGeofenceRegion geofence) {
            events.add("exit geofence " + geofence.getName());
        }

        @Override
        public void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion geofence) {
            events.add("state " + state + " geofence " + geofence.getName());
        }
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at fields declared by type itself, and get(null) works only
        // for a static field; an instance field throws NullPointerException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
