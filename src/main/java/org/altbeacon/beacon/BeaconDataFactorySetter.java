package org.altbeacon.beacon;

import android.content.Context;

import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.beacon.data.proximitykit.ProximityKitPersister;
import com.radiusnetworks.proximity.licensing.LicenseManager;

/**
 * Makes the beacon library answer data requests ({@link Beacon#requestData}) from Proximity Kit.
 * It lives in the library's package because the hook it sets is package-private there.
 */
public class BeaconDataFactorySetter {

    /**
     * Installs the factory. Each request is answered from the kit in memory or cached, and only
     * when there is none from the cloud.
     */
    public BeaconDataFactorySetter(final LicenseManager licenseManager, final Context context) {
        Beacon.beaconDataFactory = new BeaconDataFactory() {
            @Override
            public void requestBeaconDataUpdate(Beacon beacon, BeaconDataNotifier notifier) {
                // Looked up per request: the manager may still be under construction when this
                // setter is made.
                ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(context);
                ProximityKitPersister persister = new ProximityKitPersister(manager, licenseManager, context);
                BeaconData data = persister.loadFromCache(beacon);
                if (data == null && manager.getKit() == null) {
                    persister.loadFromCloud(beacon, notifier);
                } else {
                    notifier.beaconDataUpdate(beacon, data, null);
                }
            }
        };
    }
}
