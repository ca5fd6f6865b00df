package com.radiusnetworks.proximity.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * Holds the Proximity Kit configuration. It starts from the properties file that the app ships at
 * the root of its class path, {@value #PROPERTIES_FILE}, with the keys {@value #KIT_URL_KEY},
 * {@value #API_TOKEN_KEY}, {@value #ANALYTICS_URL_KEY} and, to reach another configuration
 * service, {@value #CONFIGURATION_URL_KEY}. The app may replace the kit settings in code.
 */
public class LicenseManager {
    private static final String TAG = "LicenseManager";

    public static final String PROPERTIES_FILE = "ProximityKit.properties";
    public static final String KIT_URL_KEY = "PKKitURL";
    public static final String API_TOKEN_KEY = "PKAPIToken";
    public static final String ANALYTICS_URL_KEY = "PKAnalyticsURL";
    public static final String CONFIGURATION_URL_KEY = "PKConfigurationURL";
    public static final String DEFAULT_CONFIGURATION_URL = "https://config.example/api/configurations/";

    private static final String PREFERENCES = "ProximityKitLicensing";
    private static final String DEVICE_ID_KEY = "deviceId";

    private final Configuration configuration;

    public LicenseManager(Context context) {
        configuration = new Configuration(loadDeviceId(context));
        reconfigure(context);
    }

    /**
     * Reloads the configuration from the app's properties file. A missing file leaves every
     * setting unset.
     */
    public void reconfigure(Context context) {
        Properties properties = new Properties();
        InputStream in = LicenseManager.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE);
        if (in == null) {
            Log.w(TAG, "No " + PROPERTIES_FILE + " found on the app's class path");
        } else {
            try {
                properties.load(in);
            } catch (IOException e) {
                Log.e(TAG, "Failed to read " + PROPERTIES_FILE, e);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        configuration.configurationUrl =
                properties.getProperty(CONFIGURATION_URL_KEY, DEFAULT_CONFIGURATION_URL);
        reconfigure(properties.getProperty(KIT_URL_KEY), properties.getProperty(API_TOKEN_KEY),
                properties.getProperty(ANALYTICS_URL_KEY));
    }

    /**
     * Replaces the kit URL and token; the analytics URL stays.
     */
    public void reconfigure(String kitUrl, String apiToken) {
        reconfigure(kitUrl, apiToken, configuration.analyticsUrl);
    }

    public void reconfigure(String kitUrl, String apiToken, String analyticsUrl) {
        configuration.kitUrl = kitUrl;
        configuration.licenseKey = apiToken;
        configuration.analyticsUrl = analyticsUrl;
    }

    public void setPartnerId(String partnerId) {
        configuration.partnerId = partnerId;
    }

    public String getDeviceId() {
        return configuration.getDeviceId();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * @throws IllegalStateException when the kit URL or the API token is missing
     */
    public void validateLicense() {
        if (isBlank(configuration.kitUrl) || isBlank(configuration.licenseKey)) {
            throw new IllegalStateException("Proximity Kit is not configured: a kit URL and an API "
                    + "token are required, as " + KIT_URL_KEY + " and " + API_TOKEN_KEY + " in "
                    + PROPERTIES_FILE + " or through setConfiguration");
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * One id per installation: made on first use and kept in the app's preferences.
     */
    private static String loadDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID_KEY, deviceId).commit();
        }
        return deviceId;
    }
}
