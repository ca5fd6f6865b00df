/*
 * Stand-in for the beacon library (org.altbeacon.beacon), written from this project's calls; see
 * README. It does the library's part for real: binding consumers, keeping the ranged and
 * monitored regions, and on each scan cycle that BluetoothRadio feeds it, handing each ranged
 * region the beacons that match it and telling monitored regions when they are entered or left.
 */
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    /**
     * The application's beacon manager, which the radio feeds.
     */
    protected static BeaconManager client = null;
    private static boolean debug = false;

    protected RangeNotifier rangeNotifier = null;
    protected MonitorNotifier monitorNotifier = null;
    protected RangeNotifier dataRequestNotifier = null;

    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<BeaconParser>();
    private final List<BeaconConsumer> consumers = new CopyOnWriteArrayList<BeaconConsumer>();
    private final Map<String, Region> rangedRegions = new LinkedHashMap<String, Region>();
    private final Map<String, Region> monitoredRegions = new LinkedHashMap<String, Region>();
    private final Map<String, Boolean> insideRegions = new HashMap<String, Boolean>();

    protected BeaconManager(Context context) {
        // The library parses AltBeacons unless told otherwise.
        beaconParsers.add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
    }

    public static void setDebug(boolean debug) {
        BeaconManager.debug = debug;
    }

    public void logDebug(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    /**
     * Connects the consumer to the beacon service; its onBeaconServiceConnect follows on the main
     * thread.
     */
    public void bind(final BeaconConsumer consumer) {
        if (consumers.contains(consumer)) {
            return;
        }
        consumers.add(consumer);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (consumers.contains(consumer)) {
                    consumer.onBeaconServiceConnect();
                }
            }
        });
    }

    /**
     * Disconnects the consumer. Once none is bound, the service stops all ranging and monitoring.
     */
    public synchronized void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            rangedRegions.clear();
            monitoredRegions.clear();
            insideRegions.clear();
        }
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    /**
     * The notifier gets every ranging result too, so that it can ask for the beacons' data.
     */
    protected void setDataRequestNotifier(RangeNotifier notifier) {
        dataRequestNotifier = notifier;
    }

    /**
     * A region with the unique id of one already ranged replaces it.
     */
    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        rangedRegions.put(region.getUniqueId(), region);
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        rangedRegions.remove(region.getUniqueId());
    }

    /**
     * The region starts in an unknown state; the first scan cycle that sees one of its beacons
     * enters it.
     */
    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        monitoredRegions.put(region.getUniqueId(), region);
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        monitoredRegions.remove(region.getUniqueId());
        insideRegions.remove(region.getUniqueId());
    }

    private void checkBound() throws RemoteException {
        if (consumers.isEmpty()) {
            throw new RemoteException("The BeaconManager is not bound to the service. Call bind(BeaconConsumer) first.");
        }
    }

    /**
     * Handles one scan cycle of the radio: monitored regions entered or left are reported first,
     * as the library does on detection, then each ranged region's beacons. Callbacks run on the
     * calling thread.
     * @param beaconsInRange every beacon the radio heard during the cycle
     */
    void processScanCycle(Collection<Beacon> beaconsInRange) {
        List<Region> ranged;
        Map<Region, Boolean> changed = new LinkedHashMap<Region, Boolean>();
        synchronized (this) {
            ranged = new ArrayList<Region>(rangedRegions.values());
            for (Region region : monitoredRegions.values()) {
                boolean inside = !matching(region, beaconsInRange).isEmpty();
                Boolean wasInside = insideRegions.put(region.getUniqueId(), inside);
                if (wasInside == null ? inside : wasInside != inside) {
                    changed.put(region, inside);
                }
            }
        }
        for (Map.Entry<Region, Boolean> entry : changed.entrySet()) {
            MonitorNotifier notifier = monitorNotifier;
            if (notifier == null) {
                continue;
            }
            if (entry.getValue()) {
                notifier.didEnterRegion(entry.getKey());
            } else {
                notifier.didExitRegion(entry.getKey());
            }
            notifier.didDetermineStateForRegion(entry.getValue() ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE,
                    entry.getKey());
        }
        for (Region region : ranged) {
            List<Beacon> beacons = matching(region, beaconsInRange);
            RangeNotifier notifier = rangeNotifier;
            if (notifier != null) {
                notifier.didRangeBeaconsInRegion(beacons, region);
            }
            RangeNotifier dataNotifier = dataRequestNotifier;
            if (dataNotifier != null) {
                dataNotifier.didRangeBeaconsInRegion(beacons, region);
            }
        }
    }

    private static List<Beacon> matching(Region region, Collection<Beacon> beacons) {
        List<Beacon> matching = new ArrayList<Beacon>();
        for (Beacon beacon : beacons) {
            if (region.matchesBeacon(beacon)) {
                matching.add(beacon);
            }
        }
        return matching;
    }
}
