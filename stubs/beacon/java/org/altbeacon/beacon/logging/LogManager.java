/*
 * Stand-in for the beacon library (org.altbeacon.beacon), written from this project's calls; see
 * README.
 */
package org.altbeacon.beacon.logging;

import android.util.Log;

public final class LogManager {
    private LogManager() {
    }

    public static void d(String tag, String message, Object... args) {
        Log.d(tag, args.length == 0 ? message : String.format(message, args));
    }
}
