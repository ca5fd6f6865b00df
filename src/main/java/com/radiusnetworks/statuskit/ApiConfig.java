/*
 * Supplies the API endpoint URL and token for session uploads.
 */
package com.radiusnetworks.statuskit;

public interface ApiConfig {
    String getUrl();

    String getToken();
}
