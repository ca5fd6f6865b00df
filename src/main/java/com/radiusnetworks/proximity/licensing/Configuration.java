package com.radiusnetworks.proximity.licensing;

/**
 * The settings this installation talks to the Proximity Kit cloud with. One instance belongs to
 * each LicenseManager and changes in place when it is reconfigured, so holders of it see the
 * current values.
 */
public class Configuration {
    private final String deviceId;
    String kitUrl;
    String licenseKey;
    String analyticsUrl;
    String configurationUrl;
    String partnerId;

    Configuration(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @return URL of the kit to sync
     */
    public String getKitUrl() {
        return kitUrl;
    }

    /**
     * @return API token for the kit URL
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * @return URL analytics are posted to, or null to send none
     */
    public String getAnalyticsURL() {
        return analyticsUrl;
    }

    /**
     * @return URL of the configuration service; a configuration code is appended to it
     */
    public String getConfigurationURL() {
        return configurationUrl;
    }

    /**
     * @return identifier of this installation, kept across restarts
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @return identifier the app categorizes this installation with, or null
     */
    public String getPartnerId() {
        return partnerId;
    }
}
