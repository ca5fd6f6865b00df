package com.radiusnetworks.proximity;

import com.radiusnetworks.proximity.model.KitBeacon;

import java.util.Map;

import org.altbeacon.beacon.Beacon;

/**
 * A ranged beacon paired with the Proximity Kit beacon that it matched.
 */
public class ProximityKitBeacon extends Beacon {
    private final KitBeacon kitBeacon;

    /**
     * @param beacon that was ranged
     * @param kitBeacon that the beacon matched
     */
    public ProximityKitBeacon(Beacon beacon, KitBeacon kitBeacon) {
        super(beacon);
        this.kitBeacon = kitBeacon;
    }

    /**
     * Convenience method that is equivalent to calling {@link KitBeacon#getName()}
     * @return human-readable name of the beacon
     */
    public String getName() {
        return kitBeacon.getName();
    }

    /**
     * Convenience method that is equivalent to calling {@link KitBeacon#getAttributes()}
     * @return hash of key-value pairs
     */
    public Map<String, String> getAttributes() {
        return kitBeacon.getAttributes();
    }
}
