/*
 * Builds a fixed snapshot of a ranged ProximityKitBeacon in the form the status kit's
 * TrackableBeacon interface expects. fromBeacon copies the type code and bluetooth address, turns
 * each identifier into its string form, and reads a battery level from the advertisement data. The
 * private constructor only stores these values, and the getters return them unchanged.
 */
package com.radiusnetworks.proximity.statuskit;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.statuskit.TrackableBeacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Identifier;

final class KitTrackableBeacon implements TrackableBeacon {
    private String _hardwareAddress;
    private Integer _batteryLevel;
    private List<Object> _identifiers;
    private int _typeCode;


    /**
     * Identifiers go into a new list wrapped as unmodifiable, so callers of getIdentifiers cannot
     * alter the snapshot.
     */
    public static final KitTrackableBeacon fromBeacon(ProximityKitBeacon pkBeacon) {
        List<Object> identifiers = new ArrayList<Object>();
        for(Identifier identifier : pkBeacon.getIdentifiers()){
            identifiers.add(identifier.toString());
        }

        return new KitTrackableBeacon(pkBeacon.getBeaconTypeCode(), Collections.unmodifiableList(identifiers),
                pkBeacon.getBluetoothAddress(), extractBatteryLevel(pkBeacon));
    }

    private KitTrackableBeacon(int typeCode,
                               List<Object> identifiers,
                               String hardwareAddress,
                               Integer batteryLevel) {

        _batteryLevel = batteryLevel;
        _hardwareAddress = hardwareAddress;

        _typeCode = typeCode;
        _identifiers = identifiers;
    }

    /**
     * @return The bluetooth address of this beacon
     */
    @Override
    public String getHardwareAddress() {
        return _hardwareAddress;
    }

    /**
     * @return The beacon's identifiers as strings
     */
    @Override
    public List<Object> getIdentifiers() {
        return _identifiers;
    }

    /**
     * @return the numeric code found in the beacon's advertisement
     */
    @Override
    public int getTypeCode() {
        return _typeCode;
    }

    /**
     * Null when the beacon's type code is not 0xBEAC or when its first data field is null.
     */
    @Override
    public Integer getBatteryLevel() {
        return _batteryLevel;
    }

    // Only beacons with type code 0xBEAC carry a battery level, in their first data field.
    private static final Integer extractBatteryLevel(ProximityKitBeacon fromBeacon) {
        if(fromBeacon.getBeaconTypeCode() != 0xBEAC) { return null; }

        Long energy = fromBeacon.getDataFields().get(0);

        return (energy != null) ? energy.intValue() : null;
    }
}
