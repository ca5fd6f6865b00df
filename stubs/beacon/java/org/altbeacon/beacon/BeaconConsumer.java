/*
 * Stand-in for the beacon library (org.altbeacon.beacon), written from this project's calls; see
 * README. What binds to the beacon manager and is told when its service is connected.
 */
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
