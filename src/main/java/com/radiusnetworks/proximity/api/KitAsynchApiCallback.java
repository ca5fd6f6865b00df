package com.radiusnetworks.proximity.api;

/**
 * Called by KitAsynchApi once its request has completed, successfully or not.
 */
public interface KitAsynchApiCallback {
    void requestComplete(KitApi api);
}
