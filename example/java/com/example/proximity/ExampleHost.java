/*
 * Drives ExampleApplication end to end. The test builds a kit with two beacons, which share one
 * UUID and major 1 and have minors 1 and 2, plus one 200-metre circular overlay. It registers the
 * kit with CloudServer and writes the returned kit URL and its token into the properties. It then
 * attaches and creates the app and waits until a kit has synced. After that it replays three
 * beacon scan cycles and two device moves, and finally stops the manager and the server. The order
 * matters: properties and the Play Services version must be set before onCreate(), and scanning
 * starts only once getKit() is non-null.
 */
package com.example.proximity;

import com.google.android.gms.location.DeviceLocation;
import com.radiusnetworks.proximity.Host;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.licensing.LicenseManager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BluetoothRadio;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Application;
import android.content.Context;

import stubs.cloud.CloudServer;

/**
 * Runs ExampleApplication under Robolectric against the stand-in cloud, beacon radio and device
 * position, as a device would: the app ships its properties file and Play Services meta-data, is
 * started, then hears beacons and moves through the kit's overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Used by every beacon here, so kit beacons differ only by minor.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    @Test
    public void run() throws Exception {
        CloudServer cloud = CloudServer.start();
        JSONObject kit = new JSONObject().put("id", 1).put("name", "Example kit")
                .put("ibeacons", new JSONArray()
                        .put(new JSONObject().put("name", "Front door").put("uuid", UUID).put("major", 1).put("minor", 1)
                                .put("attributes", new JSONObject().put("greeting", "Welcome")))
                        .put(new JSONObject().put("name", "Coffee bar").put("uuid", UUID).put("major", 1).put("minor", 2)
                                .put("attributes", new JSONObject().put("offer", "Latte"))))
                .put("map", new JSONObject().put("overlays", new JSONArray()
                        .put(new JSONObject().put("name", "Campus").put("center", new JSONArray().put(38.9).put(-77.0))
                                .put("radius", 200))));
        // The token given here must be the one the kit was registered under in putKit(), or the
        // sync would not be authorised for that kit.
        Host.writeProperties(LicenseManager.KIT_URL_KEY, cloud.putKit("1", "example-token", kit),
                LicenseManager.API_TOKEN_KEY, "example-token");
        Host.setPlayServicesVersion(6587000);

        Application app = new ExampleApplication();
        // An Application built with new has no base context; attach() is invoked reflectively with
        // Robolectric's context so that onCreate() and the manager can use it.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        final ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(app);
        // Scanning before the sync finishes would have no kit beacons to match, so the test waits
        // for getKit() to become non-null.
        Host.await(() -> manager.getKit() != null);

        System.out.println("-- the radio hears both kit beacons and one other");
        // Minors 1 and 2 match the two kit beacons; minor 9 has no kit entry.
        BluetoothRadio.scanCycle(beacon(1), beacon(2), beacon(9));
        System.out.println("-- the radio hears the front door only");
        BluetoothRadio.scanCycle(beacon(1));
        System.out.println("-- the radio hears nothing");
        BluetoothRadio.scanCycle();
        System.out.println("-- the device moves into the campus");
        // This is exactly the overlay's centre, so the device is well inside the 200 m radius.
        DeviceLocation.moveTo(38.9, -77.0);
        Host.runGeofenceService();
        System.out.println("-- the device moves away");
        // Moving 0.1 degree of latitude north is about 11 km, far outside the 200 m circle.
        DeviceLocation.moveTo(39.0, -77.0);
        Host.runGeofenceService();

        manager.stop();
        cloud.stop();
    }

    /**
     * The major is fixed at "1", and the minor also forms the last address group; for example,
     * minor 2 gives "00:11:22:33:44:02".
     */
    private static Beacon beacon(int minor) {
        return new Beacon.Builder().setId1(UUID).setId2("1").setId3(String.valueOf(minor))
                .setBluetoothAddress("00:11:22:33:44:0" + minor).build();
    }
}
