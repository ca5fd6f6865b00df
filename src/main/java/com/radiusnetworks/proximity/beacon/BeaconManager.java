package com.radiusnetworks.proximity.beacon;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.licensing.LicenseManager;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconDataFactorySetter;
import org.altbeacon.beacon.BeaconDataNotifier;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;

/**
 * BeaconManager that adds an extra beacon layout parser, license handling and
 * forwarding of beacon data requests. Clients obtain the instance with
 * getInstanceForApplication(context).
 */
public class BeaconManager extends org.altbeacon.beacon.BeaconManager {
    protected BeaconDataNotifier dataNotifier = null;
    Context context = null;
	private LicenseManager licenseManager = null;

    private BeaconManager(Context context) {
        super(context);
        this.context = context;
        // Added alongside the parsers the superclass registers: matches bytes 2-3 against 0215,
        // reads identifiers of 16, 2 and 2 bytes, and reads power at byte 24.
        getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
    }

    /**
     * Returns the shared instance of the beacon manager, creating it if needed.
     * If the shared client was created by the open-source library, it is replaced
     * by a new instance of this class.
     */
	public static BeaconManager getInstanceForApplication(Context context) {
		// Only the first call creates the instance. Later calls reuse the shared client and ignore
		// the context passed in.
		if (client == null) {
			Log.d("BeaconManager_proximity", "AndroidProximityLibrary version 2.3.5-SNAPSHOT starting up");
			LogManager.d("BeaconManager_proximity", "BeaconManager instance creation");
	        // Creates the license manager at startup, which also constructs the
	        // BeaconDataFactorySetter.
	        client =  new BeaconManager(context);
	        ((BeaconManager)client).getLicenseManager();
		} 
		// The cast fails when the superclass's getInstanceForApplication created client first.
		// That instance is then replaced, and its settings are lost.
		try {
			return (BeaconManager) client;
		}
		catch (ClassCastException e) {
			Log.e("BeaconManager_proximity", "Cannot cast "+client+" to "+BeaconManager.class);
			Log.e("BeaconManager_proximity", "BeaconManager was instantiated with the "
					+ "open-source library prior to use by the ProximityKitManager.  All "
					+ "BeaconManager changes will be lost, and a service connection may have "
					+ "been leaked.  Please ensure that you do not use BeaconManager."
					+ "getInstanceForApplication(Context c) when using the ProximityKitManager "
					+ "in the same application.");
			// Unlike first creation, this path leaves the license manager to be built lazily on
			// the first getLicenseManager call.
			client =  new BeaconManager(context);
			return (BeaconManager) client;
		}
	}

	
	public LicenseManager getLicenseManager() {
		if (licenseManager == null) {
			licenseManager = createLicenseManager();
		}
		return licenseManager;
	}
	
	private LicenseManager createLicenseManager() {
		licenseManager = new LicenseManager(context);
		LogManager.d("BeaconManager_proximity", "constructing BeaconDataFactorySetter");
		// Constructed only for its effect; the instance is not kept.
		new BeaconDataFactorySetter(licenseManager, context);
		return licenseManager;
	}
	
	public void licenseChanged(Context context) {
		// Clearing the field makes getLicenseManager build a new LicenseManager and
		// BeaconDataFactorySetter.
		licenseManager = null;
		licenseManager = getLicenseManager();
	}

	
	/**
	 * Returns the notifier invoked when data requested with Beacon.requestData() is returned.
	 */
	public BeaconDataNotifier getDataNotifier() {
		return dataNotifier;
	}

    /**
     * Sets the notifier invoked when data requested with Beacon.requestData() is returned.
     * Passing null disables data requests.
     * 
     * @param dataNotifier
     */
    public void setDataNotifier(final BeaconDataNotifier dataNotifier) {
        Log.d("BeaconManager_proximity", "BeaconManager.dataNotifier set to "+dataNotifier);
        this.dataNotifier = dataNotifier;
        if (this.dataNotifier == null) {
            Log.d("BeaconManager_proximity", "Disabling data requests");
            super.setDataRequestNotifier(null);
        }
        else {
            Log.d("BeaconManager_proximity", "Forwarding data requests for all ranged beacons");

            // Listen to all ranged beacons and request data for each of them
            super.setDataRequestNotifier(new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    for (Beacon beacon : beacons) {
                        Log.d("BeaconManager_proximity","Requesting data for beacon "+beacon.getIdentifier(0)+" "+beacon.getIdentifier(1)+" "+beacon.getIdentifier(2)+" with dataNotifier:"+BeaconManager.this.dataNotifier);
                        // Reads the field when the callback runs, so the notifier in use is always
                        // the current one.
                        beacon.requestData(BeaconManager.this.dataNotifier);
                    }
                }

            });
        }
    }

	
    /**
     * Gets the class that is listening for monitoring response callbacks.
     */
    public MonitorNotifier getMonitorNotifier() {
    	return monitorNotifier;
    }

    /**
     * Clears the current BeaconManager instance.
     */
    protected static void clearClient() {
        // The next getInstanceForApplication call creates a fresh instance.
        client = null;
    }


}
