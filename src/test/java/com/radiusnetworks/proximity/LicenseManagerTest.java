/*
 * Checks two LicenseManager rules: the device id persists across instances until its licensing
 * preferences are cleared, and reconfigure replaces the kit URL and token while keeping the
 * analytics URL read from the app's properties file. Host.reset around each test deletes that file
 * and clears the library's singletons.
 */
package com.radiusnetworks.proximity;

import static com.radiusnetworks.proximity.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.radiusnetworks.proximity.licensing.LicenseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void theDeviceIdIsKeptForTheInstallation() {
        String deviceId = new LicenseManager(app()).getDeviceId();

        assertEquals(deviceId, new LicenseManager(app()).getDeviceId());
        // commit writes synchronously, so the next LicenseManager reads empty preferences and must
        // create a new id.
        app().getSharedPreferences("ProximityKitLicensing", Context.MODE_PRIVATE).edit().clear().commit();
        assertNotEquals(deviceId, new LicenseManager(app()).getDeviceId());
    }

    @Test
    public void aNewKitKeepsTheAppsAnalyticsUrl() throws Exception {
        Host.writeProperties(LicenseManager.KIT_URL_KEY, "https://cloud.example/api/kits/1",
                LicenseManager.API_TOKEN_KEY, "a", LicenseManager.ANALYTICS_URL_KEY, "https://cloud.example/api/analytics");
        LicenseManager licenseManager = new LicenseManager(app());

        // Only kit URL and token change; the configuration URL, never set in the file, is expected
        // to be the library default.
        licenseManager.reconfigure("https://cloud.example/api/kits/2", "b");

        assertEquals("https://cloud.example/api/kits/2", licenseManager.getConfiguration().getKitUrl());
        assertEquals("https://cloud.example/api/analytics", licenseManager.getConfiguration().getAnalyticsURL());
        assertEquals(LicenseManager.DEFAULT_CONFIGURATION_URL, licenseManager.getConfiguration().getConfigurationURL());
    }
}
