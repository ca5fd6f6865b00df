package com.radiusnetworks.proximity;

import com.radiusnetworks.proximity.model.KitBeacon;

import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Region;

/**
 * A beacon region paired with the Proximity Kit beacon that best matches it.
 */
public class ProximityKitBeaconRegion extends Region {
    private KitBeacon kitBeacon;

    /**
     * @param region to wrap
     * @param kitBeacon that was matched to the region
     */
    public ProximityKitBeaconRegion(Region region, KitBeacon kitBeacon) {
        // Only the unique id and the first three identifiers of the given region are copied into
        // this region.
        super(region.getUniqueId(),
                region.getId1(),
                region.getId2(),
                region.getId3());
        // Stored as given; the getters below dereference it, so direct callers of this constructor
        // must pass a non-null beacon.
        this.kitBeacon = kitBeacon;
    }

    /**
     * Finds the best matching KitBeacon among the specified beacons for the specified region.
     * <p/>
     * If no KitBeacon matches the identifiers of the Region, an instance of an empty KitBeacon is
     * used.
     *
     * @param kitBeacons to select from
     * @param region to match
     * @return a region wrapping the best matching KitBeacon or an empty one if no match
     */
    public static ProximityKitBeaconRegion bestMatch(List<KitBeacon> kitBeacons, Region region) {
        final KitBeacon kitBeacon = KitBeacon.bestMatchingKitBeacon(kitBeacons, region);
        final ProximityKitBeaconRegion result;
        // A missing match becomes an empty KitBeacon, so regions built here always have a beacon
        // for getName() and getAttributes().
        if(kitBeacon == null)
            result = new ProximityKitBeaconRegion(region, new KitBeacon());
        else
            result = new ProximityKitBeaconRegion(region, kitBeacon);
        return result;
    }

    // Convenience getters.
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
