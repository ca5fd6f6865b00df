/*
 * Stand-in for the beacon library (org.altbeacon.beacon), written from this project's calls; see
 * README. Data that a data provider keeps for a beacon.
 */
package org.altbeacon.beacon;

public interface BeaconData {
    /**
     * @return the value stored under the key, or null
     */
    String get(String key);
}
