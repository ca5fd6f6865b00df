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
    public abstract void saveToCloud(BeaconData data, BeaconDataNotifier callback);

    public abstract void loadFromCloud(Beacon beacon, BeaconDataNotifier callback);

    public abstract BeaconData loadFromCache(Beacon beacon);

    public long getLastCloudSyncTime(Beacon beacon);
}
