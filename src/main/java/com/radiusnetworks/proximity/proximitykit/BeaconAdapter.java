/*
 * Connects a Proximity Kit's beacon list to the AltBeacon scanning service and turns its raw
 * callbacks into kit-aware ones. start binds to the service through the manager's BeaconManager.
 * When onBeaconServiceConnect fires, the adapter is marked started, builds ranging and monitoring
 * regions from the kit's beacons, and installs notifiers. Those notifiers match each ranged beacon
 * or region to its best KitBeacon and pass it to the manager's notifiers, the analytics logger
 * and, when the kit has status settings, a StatusKitAdapter. stop reverses this by stopping every
 * tracked region, removing the notifiers and unbinding.
 */
package com.radiusnetworks.proximity.proximitykit;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.analytics.AnalyticsLogger;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.model.KitBeacon;
import com.radiusnetworks.proximity.statuskit.StatusKitAdapter;
import com.radiusnetworks.statuskit.StatusKitManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

public class BeaconAdapter implements BeaconConsumer {
    /**
     * Every region currently ranged or monitored, ranging ones first; stopRegions walks it and
     * then empties it, so a started region left out of it would keep running after stop.
     */
    ArrayList<Region> regions;
    Context context;
    ProximityKitManager manager;

    /**
     * Rebuilt on each updateRegions from the kit's status URL and token; null before the first
     * update or when either value is missing, so every use checks for null.
     */
    StatusKitAdapter statusKitAdapter;
    AnalyticsLogger analyticsLogger;
    private BackgroundPowerSaver powerSaver;
    /**
     * Set true only in onBeaconServiceConnect, not in start, so between start and the service
     * connecting, stop and updateRegions just log and return.
     */
    private boolean started = false;

    /**
     * Selector values passed to getRegionsForKit to pick beacons by their ranging or monitoring
     * flag.
     */
    protected static final int MONITORING_REGION = 0;
    protected static final int RANGING_REGION = 1;

    public BeaconAdapter(ProximityKitManager manager, Context context){
        this.context = context;
        this.manager = manager;

        this.regions = new ArrayList<Region>();
        powerSaver = new BackgroundPowerSaver(context);
        analyticsLogger = Analytics.getInstanceForApplication(context).getAnalyticsLogger();
    }

    public void start(){
        if(this.started){
            Log.w("BeaconAdapter", "Already started and bound to a service.");
            return;
        }
        // Binding is asynchronous: the service later calls onBeaconServiceConnect, which is where
        // regions and notifiers are set up.
        manager.getBeaconManager().bind(this);
        if(statusKitAdapter != null){
          statusKitAdapter.uploadEvents();
        }
    }

    public void stop(){
        if (!this.started){
            Log.w("BeaconAdapter", "Cannot stop beacon adapter. Not bound to any service.");
            return;
        }
        // Done before unbinding, while the BeaconManager still has a service to send the stop
        // requests to.
        stopRegions();
        clearNotifiers();
        manager.getBeaconManager().unbind(this);
        if(statusKitAdapter != null){
          statusKitAdapter.uploadEvents();
        }
        this.started = false;
    }

    public void updateRegions(){
        if (!this.started) {
            Log.w("BeaconAdapter", "Cannot update regions. Not bound to any service.");
            return;
        }
        // Old regions are stopped first, so a null kit or a kit with no enabled beacons leaves
        // nothing running.
        stopRegions();
        // Queues an upload on the old status adapter before replacing it; since all status tasks
        // share one single-thread executor, that upload runs before any ranging task of the new
        // adapter.
        updateStatusKitAdapter();
        if(manager.getKit() == null){
          return;
        }

        // This local list shadows the field, which keeps the union of both passes. A region that
        // fails to start is logged and the loop goes on, but it stays in the field, so stopRegions
        // still tries to stop it.
        List<Region> regions = getRegionsForKit(RANGING_REGION);
        this.regions.addAll(regions);
        for(Region region: regions){
            try {
                manager.getBeaconManager().logDebug("BeaconAdapter", "starting ranging for: " + region);
                manager.getBeaconManager().startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                Log.e("BeaconAdapter", "Failed to start ranging regions due to remote exception", e);
            }
        }

        // A kit beacon with both flags set yields an equal region in each list and is tracked
        // twice.
        regions = getRegionsForKit(MONITORING_REGION);
        this.regions.addAll(regions);
        for(Region region: regions){
            try {
                manager.getBeaconManager().logDebug("BeaconAdapter", "starting monitoring for: " + region);
                manager.getBeaconManager().startMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                Log.e("BeaconAdapter", "Failed to start monitoring regions due to remote exception", e);
            }
        }
    }

    private void updateStatusKitAdapter() {
        if(statusKitAdapter != null){
            statusKitAdapter.uploadEvents();
        }

        Kit kit = manager.getKit();
        if(kit == null){
            return;
        }
        String statusUrl = kit.getStatusURL();
        String statusToken = kit.getStatusToken();
        if(statusUrl != null && statusToken != null){
            statusKitAdapter = new StatusKitAdapter(new StatusKitManager.Builder(context,
                    StatusKitManager.Builder.asApiConfig(statusUrl, statusToken)).teamId(kit.getTeamId()).build());
        } else {
            statusKitAdapter = null;
        }
    }

    /**
     * The started flag must be set before updateRegions, which returns early when not started;
     * notifiers are installed only after the regions are started.
     */
    @Override
    public void onBeaconServiceConnect() {
        manager.getBeaconManager().logDebug("BeaconAdapter", "onBeaconServiceConnect");
        this.started = true;
        updateRegions();
        chainNotifiers();
    }

    /**
     * Replaces whatever range and monitor notifiers the BeaconManager had. Each callback reads the
     * manager's notifiers, the kit and the statusKitAdapter field when it fires, so changes made
     * by a later updateRegions apply without chaining again.
     */
    public void chainNotifiers(){
        manager.getBeaconManager().logDebug("BeaconAdapter", "Chaining notifiers");
        manager.getBeaconManager().setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                ProximityKitBeacon proximityKitBeacon;
                if(manager.getProximityKitRangeNotifier() != null){
                    KitBeacon kitBeacon = KitBeacon.bestMatchingKitBeacon(manager.getKit().getBeacons(),region);
                    // The region handed to the app's notifier is the kit's best match for the
                    // scanned region, not the scanned region itself.
                    ProximityKitBeaconRegion regionBeacon =
                        ProximityKitBeaconRegion.bestMatch(manager.getKit().getBeacons(), region);
                    Collection<ProximityKitBeacon> pkBeacons = new ArrayList<ProximityKitBeacon>();
                    // Each ranged beacon is matched on its own; beacons with no kit match are
                    // dropped, so the app may receive fewer beacons than were ranged, or an empty
                    // collection.
                    for(Beacon beacon : beacons){
                        KitBeacon match = KitBeacon.bestMatchingKitBeacon(manager.getKit().getBeacons(),beacon);
                        if (match != null) {
                            proximityKitBeacon = new ProximityKitBeacon(beacon, match);
                            pkBeacons.add(proximityKitBeacon);
                        } else {
                            Log.w("BeaconAdapter", "No matching PK beacon for ranged beacon: "+beacon);
                        }
                    }

                    if(statusKitAdapter != null){
                        statusKitAdapter.rangeAll(pkBeacons);
                    }
                    manager.getProximityKitRangeNotifier().didRangeBeaconsInRegion(pkBeacons, regionBeacon);

                    if(analyticsLogger != null){
                        analyticsLogger.didRangeBeaconsInRegion(pkBeacons, regionBeacon);
                    } else {
                        Log.w("BeaconAdapter", "AnalyticsLogger is unexpectedly null");
                    }
                } else {
                    Log.w("BeaconAdapter", "No PK Range notifier set.  Ignoring ranging callback");
                }
            }
        });
        manager.getBeaconManager().setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region r) {
                Log.e("BeaconAdapter", "didEnterRegion");
                if(manager.getProximityKitMonitorNotifier() != null){
                    KitBeacon kb = KitBeacon.bestMatchingKitBeacon(manager.getKit().getBeacons(),r);
                    if(kb != null){
                        // A separate ProximityKitBeaconRegion is built for the app's notifier and
                        // for analytics.
                        manager.getProximityKitMonitorNotifier().didEnterRegion(new ProximityKitBeaconRegion(r, kb));
                        if(analyticsLogger != null){
                            analyticsLogger.didEnterRegion(new ProximityKitBeaconRegion(r,kb));
                        } else {
                            Log.w("BeaconAdapter", "AnalyticsLogger is unexpectedly null");
                        }
                    } else {
                        Log.w("BeaconAdapter", "no matching kit beacon for this region :"+r);
                    }
                } else {
                    Log.w("BeaconAdapter", "No PK monitor notifier set.  Ignoring monitoring callback");
                }
            }

            @Override
            public void didExitRegion(Region r) {
                if(manager.getProximityKitMonitorNotifier() != null){
                    KitBeacon kb = KitBeacon.bestMatchingKitBeacon(manager.getKit().getBeacons(),r);
                    if(kb != null){
                        manager.getProximityKitMonitorNotifier().didExitRegion(new ProximityKitBeaconRegion(r, kb));
                        if(analyticsLogger != null){
                            analyticsLogger.didExitRegion(new ProximityKitBeaconRegion(r, kb));
                        } else {
                            Log.w("BeaconAdapter", "AnalyticsLogger is unexpectedly null");
                        }
                    } else {
                        Log.w("BeaconAdapter", "no matching kit beacon for this region :"+r);
                    }
                } else {
                    Log.w("BeaconAdapter", "No PK monitor notifier set.  Ignoring monitoring callback");
                }
            }

            @Override
            public void didDetermineStateForRegion(int state, Region r) {
                if(manager.getProximityKitMonitorNotifier() != null){
                    KitBeacon kb = KitBeacon.bestMatchingKitBeacon(manager.getKit().getBeacons(),
                                                                   r);
                    if(kb != null){
                        manager.getProximityKitMonitorNotifier().
                            didDetermineStateForRegion(state,
                                                       new ProximityKitBeaconRegion(r, kb));
                    } else {
                        Log.w("BeaconAdapter", "no matching kit beacon for this region :"+r);
                    }
                } else {
                    Log.w("BeaconAdapter", "No PK monitor notifier set.  Ignoring monitoring callback");
                }
            }
        });
    }
    /**
     * These three methods fulfil the BeaconConsumer contract by delegating to the context given to
     * the constructor; BeaconManager.bind uses them to reach the scanning service.
     */
    @Override
    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return context.bindService(intent, serviceConnection, flags);
    }

    /**
     * Needs a non-null kit, which updateRegions checks before calling. Returns an empty list when
     * no beacon has the requested flag.
     */
    protected List<Region> getRegionsForKit(int type){
        List<Region> regions = new ArrayList<Region>();
        List<KitBeacon> beacons = manager.getKit().getBeacons();
        for(KitBeacon beacon : beacons){
          if((type == RANGING_REGION && beacon.isRangingEnabled()) || (type == MONITORING_REGION && beacon.isMonitoringEnabled())){
            // When the kit beacon has no identifier, its toString is used as the region's name.
            String identifier = beacon.getIdentifier() == null ? beacon.toString() : beacon.getIdentifier();
            // A missing UUID, major or minor becomes a null identifier, which AltBeacon treats as
            // a wildcard: a beacon with a UUID and major 1 but no minor yields a region matching
            // every minor under major 1.
            Identifier id1 = beacon.getProximityUuid() == null?null : Identifier.parse(beacon.getProximityUuid());
            Identifier id2 = beacon.getMajor() == null?null : Identifier.fromInt(beacon.getMajor());
            Identifier id3 = beacon.getMinor() == null?null : Identifier.fromInt(beacon.getMinor());
            regions.add(new Region(identifier, id1, id2, id3));
          }
        }
        return regions;
    }

    private void clearNotifiers(){
        manager.getBeaconManager().logDebug("BeaconAdapter", "Clearing notifiers");
        // With both notifiers null, no further callbacks reach the app or analytics after stop.
        manager.getBeaconManager().setRangeNotifier(null);
        manager.getBeaconManager().setMonitorNotifier(null);
    }

    private void stopRegions(){
        for(Region region: this.regions) {
            try {
                // Ranging and monitoring are both stopped for each region whichever way it was
                // started; separate try blocks let the second stop run even when the first throws.
                manager.getBeaconManager().stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                Log.e("BeaconAdapter", "Failed to stop ranging region due to remote exception", e);
            }
            try {
                manager.getBeaconManager().stopMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                Log.e("BeaconAdapter", "Failed to stop ranging region due to remote exception", e);
            }
        }
        // Cleared even when some stop calls failed.
        this.regions.clear();
    }
}
