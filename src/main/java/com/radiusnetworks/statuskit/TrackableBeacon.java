package com.radiusnetworks.statuskit;

import java.util.List;

/**
 * A sighted beacon as the Status Kit reports it.
 */
public interface TrackableBeacon {
    /**
     * @return the Bluetooth address of the beacon, or null
     */
    String getHardwareAddress();

    /**
     * @return the beacon's identifiers, the first three being uuid, major and minor
     */
    List<Object> getIdentifiers();

    /**
     * @return the type code from the beacon's advertisement
     */
    int getTypeCode();

    /**
     * @return the battery level the beacon reports, or null
     */
    Integer getBatteryLevel();
}
