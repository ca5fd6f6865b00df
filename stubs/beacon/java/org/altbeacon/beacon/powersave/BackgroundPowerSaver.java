/*
 * Stand-in for the beacon library (org.altbeacon.beacon), written from this project's calls; see
 * README. The library's power saver slows scanning while the app is in the background; the radio
 * stand-in scans only when the host feeds it, so there is nothing to slow.
 */
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {
    public BackgroundPowerSaver(Context context) {
    }
}
