/*
 * Fetches a kit from a remote service, installs it on the shared ProximityKitManager, and caches
 * the raw response in the app's default shared preferences under "proximityKitData". Both cloud
 * loaders run a KitAsynchApi request; on a successful response the callback sets the kit, writes
 * the cache, stamps lastSyncTime and only then notifies its listener. loadFromCache rebuilds the
 * kit from that stored JSON when the manager holds none, then resolves an observed beacon to the
 * closest-matching kit entry.
 */
package com.radiusnetworks.proximity.beacon.data.proximitykit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.ProximityKitSyncException;
import com.radiusnetworks.proximity.ProximityKitSyncNotifier;
import com.radiusnetworks.proximity.api.KitApi;
import com.radiusnetworks.proximity.api.KitAsynchApi;
import com.radiusnetworks.proximity.api.KitAsynchApiCallback;
import com.radiusnetworks.proximity.beacon.data.Persister;
import com.radiusnetworks.proximity.licensing.LicenseManager;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.model.KitBeacon;

import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconData;
import org.altbeacon.beacon.BeaconDataNotifier;
import org.altbeacon.beacon.client.DataProviderException;
import org.altbeacon.beacon.logging.LogManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements methods to persist site data from ProximityKit.
 */
public class ProximityKitPersister implements Persister {
    /**
     * Epoch milliseconds of the last successful fetch from either loader, and 0 until one
     * succeeds; it is kept per persister, not per beacon.
     */
    private long lastSyncTime = 0;
    private LicenseManager licenseManager;
    private Context context;
    private ProximityKitManager manager;

    public ProximityKitPersister(ProximityKitManager manager, LicenseManager licenseManager, Context context) {
        this.licenseManager = licenseManager;
        this.context = context;
        this.manager = manager;
    }

    @Override
    public void saveToCloud(BeaconData beaconData, BeaconDataNotifier beaconDataNotifier) {
    }

    /**
     * Reports exactly one outcome per request: didSync on success, otherwise didFailSync with the
     * API exception if any, else a null-kit error, else an HTTP-code error such as "Failed to sync
     * with HTTP response code 404".
     */
    public void loadKitFromCloud(final ProximityKitSyncNotifier notifier) {
        licenseManager.validateLicense();
        KitAsynchApi api = new KitAsynchApi(new KitApi(licenseManager.getConfiguration().getKitUrl(),
                licenseManager.getConfiguration().getLicenseKey(), licenseManager.getDeviceId(),
                "0.8.0"), new KitAsynchApiCallback() {

            @Override
            public void requestComplete(KitApi api) {
                // Success needs all three conditions, so a 200 reply that yields no parsed kit is
                // treated as a failure here.
                if (api.getResponseCode() == 200 && api.getException() == null && api.getResponseKit() != null) {
                    Log.d("ProximityKitPersister", "kit fetch succeeded");
                    manager.setKit(api.getResponseKit());
                    // The raw response string, not the parsed kit, is stored so loadFromCache can
                    // parse it again with Kit.fromJson when the manager has no kit.
                    saveToCache(api.getResponseString());
                    lastSyncTime = new Date().getTime();
                    notifier.didSync();
                } else {
                    Log.d("ProximityKitPersister", "kit: " + api.getResponseKit() + "fetch failed: " + api.getResponseCode(), api.getException());
                    if (api.getException() != null) {
                        notifier.didFailSync(api.getException());
                    } else {
                        if (api.getResponseKit() == null) {
                            notifier.didFailSync(new ProximityKitSyncException("Failed to receive a non-null kit from ProximityKit"));
                        } else {
                            notifier.didFailSync(new ProximityKitSyncException("Failed to sync with HTTP response code "+api.getResponseCode()));
                        }
                    }
                }
            }
        });
        api.execute();
    }


    @Override
    public void loadFromCloud(final Beacon beacon, final BeaconDataNotifier beaconDataNotifier) {
        licenseManager.validateLicense();
        Log.d("ProximityKitPersister", "Loading PK data from server");
        KitAsynchApi api = new KitAsynchApi(new KitApi(licenseManager.getConfiguration().getKitUrl(),
                licenseManager.getConfiguration().getLicenseKey(), licenseManager.getDeviceId(),
                "0.8.0"), new KitAsynchApiCallback() {

            @Override
            public void requestComplete(KitApi api) {
                // Unlike loadKitFromCloud, a 200 reply without a kit still answers the caller from
                // whatever kit is already loaded or cached.
                if (api.getResponseCode() == 200 && api.getException() == null) {
                    if (api.getResponseKit() != null) {
                        manager.setKit(api.getResponseKit());
                        saveToCache(api.getResponseString());
                        lastSyncTime = new Date().getTime();
                    }
                    BeaconData beaconData = loadFromCache(beacon);
                    // If no kit entry matches, the notifier receives null data and a null
                    // exception, which differs from the failure path below.
                    beaconDataNotifier.beaconDataUpdate(beacon, beaconData, null);
                } else {
                    // The wrapped cause is null when the request failed only on its response code.
                    beaconDataNotifier.beaconDataUpdate(beacon, null, new DataProviderException("Failed to load beacon data",
                            api.getException()));
                }
            }
        });
        api.execute();
    }

    @Override
    public BeaconData loadFromCache(Beacon beacon) {
        // The cache is read only when the manager has no kit, so a kit already in memory is never
        // replaced by stored data; unparseable JSON is logged and leaves the kit null, so the
        // method returns null.
        if (manager.getKit() == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String json = prefs.getString("proximityKitData", null);
            if (json != null) {
                try {
                    JSONObject object = new JSONObject(json);
                    manager.setKit(Kit.fromJson(object));
                    LogManager.d("ProximityKitPersister", "Loaded proximityKitData from shared preferences");
                } catch (JSONException e) {
                    Log.w("ProximityKitPersister", "Failed to parse json stored in proximityKitData in shared preferences: " + json, e);
                }
            }
        }
        if (manager.getKit() != null) {
            KitBeacon bestBeacon = null;
            int bestMatchPoints = 0;
            // Candidates must match the UUID ignoring case; a null major or minor acts as a
            // wildcard, and the score is the number of non-null fields, from 1 to 3. For a beacon
            // with major 5 and minor 9, an entry (uuid, null, null) scores 1 and (uuid, 5, null)
            // scores 2, so the second wins. Because only a strictly higher score replaces the
            // best, the earliest of tied entries is kept.
            for (KitBeacon kitBeacon : manager.getKit().getBeacons()) {
                if (kitBeacon.getProximityUuid() != null &&
                        kitBeacon.getProximityUuid().equalsIgnoreCase(beacon.getIdentifier(0).toString())) {
                    if (kitBeacon.getMajor() == null || kitBeacon.getMajor().equals(beacon.getIdentifier(1).toInt())) {
                        if (kitBeacon.getMinor() == null || kitBeacon.getMinor().equals(beacon.getIdentifier(2).toInt())) {
                            int matchPoints = 0;
                            if (kitBeacon.getProximityUuid() != null) {
                                matchPoints++;
                            }
                            if (kitBeacon.getMajor() != null) {
                                matchPoints++;
                            }
                            if (kitBeacon.getMinor() != null) {
                                matchPoints++;
                            }
                            if (matchPoints > bestMatchPoints) {
                                bestMatchPoints = matchPoints;
                                bestBeacon = kitBeacon;
                                if (matchPoints == 3) {
                                    // Can't get a better score, so break out of loop
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (bestBeacon != null) {
                // The result pairs the matched kit entry with this persister and the observed
                // beacon.
                return new PkBeaconData(bestBeacon, this, beacon);
            } else {
                LogManager.d("ProximityKitPersister", "The requested beacon "+beacon.getIdentifier(0)+" "+beacon.getIdentifier(1)+" "+beacon.getIdentifier(2)+" is not in the proximity kit data");
                return null;
            }
        }
        return null;
    }

    @Override
    public long getLastCloudSyncTime(Beacon beacon) {
        // The beacon argument is ignored; every beacon gets the same timestamp.
        return lastSyncTime;
    }

    // save response into shared preferences
    protected void saveToCache(String siteData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("proximityKitData", siteData);
        // commit writes synchronously, so the cache is stored before the callers record
        // lastSyncTime and notify their listeners.
        editor.commit();
        Log.d("ProximityKitPersister", "Saved proximity kit data to shared preferences");
    }
}
