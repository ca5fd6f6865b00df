package com.radiusnetworks.proximity.beacon.data.proximitykit;

import com.radiusnetworks.proximity.beacon.data.Persister;
import com.radiusnetworks.proximity.model.KitBeacon;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconData;

/**
 * The Proximity Kit data for a beacon: the attributes of the kit beacon that it matched.
 */
public class PkBeaconData implements BeaconData {
    private final KitBeacon kitBeacon;

    public PkBeaconData(KitBeacon kitBeacon, Persister persister, Beacon beacon) {
        this.kitBeacon = kitBeacon;
    }

    /**
     * @param key of a kit beacon attribute
     * @return its value, or null if the kit beacon has no such attribute
     */
    @Override
    public String get(String key) {
        return kitBeacon.getAttributes().get(key);
    }
}
