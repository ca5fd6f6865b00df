/*
 * Checks how kit JSON is parsed into Kit and KitBeacon, and how a beacon or region is matched to
 * its most specific kit beacon. It also checks that ProximityKitPersister falls back to the kit
 * cached in shared preferences. The fixture has three kit beacons, one for each matching depth:
 * UUID only, UUID and major, and UUID with major and minor. parse wraps the kit under a kit key,
 * the shape Kit.fromJson requires.
 */
package com.radiusnetworks.proximity.model;

import static com.radiusnetworks.proximity.Host.UUID;
import static com.radiusnetworks.proximity.Host.app;
import static com.radiusnetworks.proximity.Host.beacon;
import static com.radiusnetworks.proximity.Host.kit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.radiusnetworks.proximity.Host;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.beacon.data.proximitykit.ProximityKitPersister;

import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that tie ranged beacons and regions to the kit's beacons.
 */
@RunWith(RobolectricTestRunner.class)
public class KitRulesTest {
    private JSONObject kitJson;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Any gives its UUID upper-cased while beacon() uses it lower-cased, so Any matching shows
        // case does not matter; Desk alone turns off monitoring.
        kitJson = kit(new JSONObject().put("name", "Any").put("uuid", UUID.toUpperCase()),
                new JSONObject().put("name", "Floor 1").put("uuid", UUID).put("major", 1)
                        .put("attributes", new JSONObject().put("floor", "1")),
                new JSONObject().put("name", "Desk").put("uuid", UUID).put("major", 1).put("minor", 2)
                        .put("attributes", new JSONObject().put("seat", "2")).put("enable_monitoring", false));
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void theMostSpecificKitBeaconMatches() throws Exception {
        List<KitBeacon> beacons = parse(kitJson).getBeacons();

        // Desk matches all three identifiers; minor 9 rules out Desk but major 1 still fits Floor
        // 1; major 2 leaves only Any. A region with major 1 and no minor picks Floor 1 over Desk,
        // and a UUID no kit beacon uses gives null.
        assertEquals("Desk", KitBeacon.bestMatchingKitBeacon(beacons, beacon(1, 2)).getName());
        assertEquals("Floor 1", KitBeacon.bestMatchingKitBeacon(beacons, beacon(1, 9)).getName());
        assertEquals("Any", KitBeacon.bestMatchingKitBeacon(beacons, beacon(2, 2)).getName());
        assertEquals("Floor 1", KitBeacon.bestMatchingKitBeacon(beacons,
                new Region("r", Identifier.parse(UUID), Identifier.fromInt(1), null)).getName());
        assertNull(KitBeacon.bestMatchingKitBeacon(beacons,
                new Region("r", Identifier.parse("00000000-0000-0000-0000-000000000000"), null, null)));
    }

    @Test
    public void aRegionWithoutAKitBeaconHasNoNameInsteadOfFailing() throws Exception {
        ProximityKitBeaconRegion region = ProximityKitBeaconRegion.bestMatch(parse(kitJson).getBeacons(),
                new Region("r", Identifier.parse("00000000-0000-0000-0000-000000000000"), null, null));

        // A region that no kit beacon matches still yields an object, with no name and empty
        // attributes.
        assertNull(region.getName());
        assertEquals(0, region.getAttributes().size());
    }

    @Test
    public void kitFieldsAreReadWithTheirDefaults() throws Exception {
        // links.team holds the id as the string 12, which is read back as an Integer.
        Kit kit = parse(kitJson.put("links", new JSONObject().put("team", "12")));

        assertEquals(Integer.valueOf(12), kit.getTeamId());
        // Any has no major in its JSON, so it reads as null; ranging defaults to enabled when its
        // key is absent, monitoring follows enable_monitoring false, and a kit without a map has
        // no overlays.
        assertNull(kit.getBeacons().get(0).getMajor());
        assertEquals(true, kit.getBeacons().get(0).isRangingEnabled());
        assertFalse(kit.getBeacons().get(2).isMonitoringEnabled());
        assertEquals(0, kit.getOverlays().size());
        try {
            // kitJson lacks the outer kit object, so parsing it directly must throw.
            Kit.fromJson(kitJson);
            fail("parsed a kit without its \"kit\" object");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void beaconDataComesFromTheCachedKitWhenNoneIsInMemory() throws Exception {
        // The cache holds the same wrapped shape Kit.fromJson needs, and after reset the manager
        // holds no kit in memory.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("proximityKitData", new JSONObject().put("kit", kitJson).toString()).commit();
        ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(app());
        ProximityKitPersister persister = new ProximityKitPersister(manager,
                manager.getBeaconManager().getLicenseManager(), app());

        assertEquals("2", persister.loadFromCache(beacon(1, 2)).get("seat"));
        // Checked after the first load: loading from the cache also gave the manager its kit, with
        // all three beacons.
        assertEquals(3, manager.getKit().getBeacons().size());
        // (1, 9) gets Floor 1's attributes by best match, while a beacon with an unknown UUID
        // gives null rather than empty attributes.
        assertEquals("1", persister.loadFromCache(beacon(1, 9)).get("floor"));
        assertNull(persister.loadFromCache(new Beacon.Builder().setId1("00000000-0000-0000-0000-000000000000")
                .setId2("1").setId3("2").build()));
    }

    private static Kit parse(JSONObject kit) throws JSONException {
        return Kit.fromJson(new JSONObject().put("kit", kit));
    }
}
