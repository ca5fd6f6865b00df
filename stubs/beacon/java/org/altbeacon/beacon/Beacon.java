/*
 * Stand-in for the beacon library (org.altbeacon.beacon), written from this project's calls; see
 * README. A beacon as one scan cycle of the radio reports it; the host builds them with Builder.
 */
package org.altbeacon.beacon;

import org.altbeacon.beacon.client.DataProviderException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Beacon {
    /**
     * Answers {@link #requestData}; set by BeaconDataFactorySetter.
     */
    static BeaconDataFactory beaconDataFactory = null;

    protected List<Identifier> identifiers = new ArrayList<Identifier>();
    protected List<Long> dataFields = new ArrayList<Long>();
    protected int beaconTypeCode;
    protected String bluetoothAddress;

    protected Beacon() {
    }

    /**
     * Copies the other beacon's identifiers, data fields, type code and address.
     */
    protected Beacon(Beacon otherBeacon) {
        identifiers = new ArrayList<Identifier>(otherBeacon.identifiers);
        dataFields = new ArrayList<Long>(otherBeacon.dataFields);
        beaconTypeCode = otherBeacon.beaconTypeCode;
        bluetoothAddress = otherBeacon.bluetoothAddress;
    }

    /**
     * @return the identifier at the index, or null when the beacon has fewer
     */
    public Identifier getIdentifier(int i) {
        return i < identifiers.size() ? identifiers.get(i) : null;
    }

    public List<Identifier> getIdentifiers() {
        return Collections.unmodifiableList(identifiers);
    }

    public Identifier getId1() {
        return getIdentifier(0);
    }

    public Identifier getId2() {
        return getIdentifier(1);
    }

    public Identifier getId3() {
        return getIdentifier(2);
    }

    public List<Long> getDataFields() {
        return Collections.unmodifiableList(dataFields);
    }

    public int getBeaconTypeCode() {
        return beaconTypeCode;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * Asks the installed data provider for this beacon's data; the notifier gets the answer,
     * possibly later and on another thread.
     */
    public void requestData(BeaconDataNotifier notifier) {
        BeaconDataFactory factory = beaconDataFactory;
        if (factory == null) {
            notifier.beaconDataUpdate(this, null, new DataProviderException("No beacon data provider is installed"));
        } else {
            factory.requestBeaconDataUpdate(this, notifier);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < identifiers.size(); i++) {
            text.append(i == 0 ? "" : " ").append("id").append(i + 1).append(": ").append(identifiers.get(i));
        }
        return text.toString();
    }

    /**
     * Builds the beacons that the host feeds to {@link BluetoothRadio}.
     */
    public static class Builder {
        private final Beacon beacon = new Beacon();
        private final Identifier[] ids = new Identifier[3];

        public Builder setId1(String id1) {
            ids[0] = Identifier.parse(id1);
            return this;
        }

        public Builder setId2(String id2) {
            ids[1] = Identifier.parse(id2);
            return this;
        }

        public Builder setId3(String id3) {
            ids[2] = Identifier.parse(id3);
            return this;
        }

        public Builder setBeaconTypeCode(int beaconTypeCode) {
            beacon.beaconTypeCode = beaconTypeCode;
            return this;
        }

        public Builder setBluetoothAddress(String bluetoothAddress) {
            beacon.bluetoothAddress = bluetoothAddress;
            return this;
        }

        public Builder setDataFields(List<Long> dataFields) {
            beacon.dataFields = new ArrayList<Long>(dataFields);
            return this;
        }

        /**
         * @return a beacon with the identifiers set, in order
         */
        public Beacon build() {
            Beacon built = new Beacon(beacon);
            for (Identifier id : ids) {
                if (id != null) {
                    built.identifiers.add(id);
                }
            }
            return built;
        }
    }
}
