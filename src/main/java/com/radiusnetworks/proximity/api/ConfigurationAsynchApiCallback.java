package com.radiusnetworks.proximity.api;

/**
 * Called by ConfigurationAsynchApi once its request has completed, successfully or not.
 */
public interface ConfigurationAsynchApiCallback {
    void requestComplete(ConfigurationApi api);
}
