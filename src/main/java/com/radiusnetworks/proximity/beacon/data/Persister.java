package com.radiusnetworks.proximity.beacon.data;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconData;
import org.altbeacon.beacon.BeaconDataNotifier;

/**
 * General interface for accessing cloud-syncable BeaconData.  Exposes methods to save the data to and
 * load it from a remote cloud datastore, and to load it from a local cache.
 */
public interface Persister {
    /**
     * The cloud operations report through the callback. Only the cache load returns its data
     * directly.
     */
    void saveToCloud(BeaconData data, BeaconDataNotifier callback);

    void loadFromCloud(Beacon beacon, BeaconDataNotifier callback);

    BeaconData loadFromCache(Beacon beacon);

    long getLastCloudSyncTime(Beacon beacon);
}
