/*
 * Stand-in for the beacon library (org.altbeacon.beacon), written from this project's calls; see
 * README. The radio stand-in hands over beacons already decoded, so a parser only keeps its layout.
 */
package org.altbeacon.beacon;

public class BeaconParser {
    private String beaconLayout;

    /**
     * @param beaconLayout terms such as "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
     */
    public BeaconParser setBeaconLayout(String beaconLayout) {
        this.beaconLayout = beaconLayout;
        return this;
    }
}
