/*
 * On creation, this Application subclass takes the ProximityKitManager for itself, registers
 * itself as the sync, range, monitor and geofence notifier, tries to enable geofences, and then
 * calls start(). Each callback only prints what it was told. The manager field is set in
 * onCreate(), so didSync() depends on onCreate() having run first. All notifiers are in place
 * before start() is called. A failure to enable geofences does not stop beacon ranging and
 * monitoring from starting.
 */
package com.example.proximity;

import android.app.Application;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceNotifier;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.ProximityKitMonitorNotifier;
import com.radiusnetworks.proximity.ProximityKitRangeNotifier;
import com.radiusnetworks.proximity.ProximityKitSyncNotifier;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;

import java.util.Collection;

/**
 * What an app adds to use the library. The kit URL and token come from the ProximityKit.properties
 * file the app ships; every notification is printed.
 */
public class ExampleApplication extends Application implements ProximityKitSyncNotifier,
        ProximityKitRangeNotifier, ProximityKitMonitorNotifier, ProximityKitGeofenceNotifier {
    /**
     * Set once in onCreate() and read again in didSync() to report the synced kit's contents.
     */
    private ProximityKitManager manager;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = ProximityKitManager.getInstanceForApplication(this);
        manager.setProximityKitSyncNotifier(this);
        manager.setProximityKitRangeNotifier(this);
        manager.setProximityKitMonitorNotifier(this);
        manager.setProximityKitGeofenceNotifier(this);
        // A GooglePlayServicesException is printed and swallowed, so start() below still runs on
        // devices where geofencing cannot be enabled.
        try {
            manager.enableGeofences();
        } catch (GooglePlayServicesException e) {
            System.out.println("geofences unavailable: " + e.getMessage());
        }
        manager.start();
    }

    @Override
    public void didSync() {
        // Reads getKit() twice; both counts come from whatever kit the manager holds when this
        // callback runs.
        System.out.println("synced kit: " + manager.getKit().getBeacons().size() + " beacons, "
                + manager.getKit().getOverlays().size() + " overlays");
    }

    @Override
    public void didFailSync(Exception exception) {
        System.out.println("sync failed: " + exception);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region) {
        // The collection may be empty for a region, in which case nothing is printed for that scan
        // cycle.
        for (ProximityKitBeacon beacon : beacons) {
            System.out.println("ranged " + beacon.getName() + " " + beacon.getAttributes() + " in region " + region.getName());
        }
    }

    @Override
    public void didEnterRegion(ProximityKitBeaconRegion region) {
        System.out.println("entered region " + region.getName());
    }

    @Override
    public void didExitRegion(ProximityKitBeaconRegion region) {
        System.out.println("left region " + region.getName());
    }

    @Override
    public void didDetermineStateForRegion(int state, ProximityKitBeaconRegion region) {
        // Any state other than INSIDE is printed as "outside".
        System.out.println("region " + region.getName() + " is "
                + (state == ProximityKitMonitorNotifier.INSIDE ? "inside" : "outside"));
    }

    @Override
    public void didEnterGeofence(ProximityKitGeofenceRegion geofence) {
        System.out.println("entered geofence " + geofence.getName());
    }

    @Override
    public void didExitGeofence(ProximityKitGeofenceRegion geofence) {
        System.out.println("left geofence " + geofence.getName());
    }

    @Override
    public void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion geofence) {
        // As with beacon regions, every state other than INSIDE is reported as "outside".
        System.out.println("geofence " + geofence.getName() + " is "
                + (state == ProximityKitGeofenceNotifier.INSIDE ? "inside" : "outside"));
    }
}
