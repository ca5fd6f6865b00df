package com.radiusnetworks.proximity.api;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Fetches the kit URL and token that a configuration code stands for. {@link #request()} blocks,
 * so run it off the main thread, as ConfigurationAsynchApi does.
 */
public class ConfigurationApi {
    private final String url;
    private final String deviceId;
    private final String version;

    private int responseCode = -1;
    private ResponseConfiguration responseConfiguration;
    private Exception exception;

    /**
     * The kit settings the configuration service answered with.
     */
    public static class ResponseConfiguration {
        private final String apiUrl;
        private final String token;

        ResponseConfiguration(String apiUrl, String token) {
            this.apiUrl = apiUrl;
            this.token = token;
        }

        public String getApiUrl() {
            return apiUrl;
        }

        public String getToken() {
            return token;
        }
    }

    public ConfigurationApi(String url, String deviceId, String version) {
        this.url = url;
        this.deviceId = deviceId;
        this.version = version;
    }

    /**
     * GETs the configuration URL; a 200 response is read as {"api_url": ..., "token": ...}.
     */
    public void request() {
        try {
            HttpURLConnection connection = KitApi.open(url, deviceId, version);
            responseCode = connection.getResponseCode();
            String body = KitApi.readBody(connection);
            if (responseCode == 200) {
                JSONObject json = new JSONObject(body);
                responseConfiguration = new ResponseConfiguration(json.getString("api_url"),
                        json.getString("token"));
            }
        } catch (Exception e) {
            exception = e;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public ResponseConfiguration getResponseConfiguration() {
        return responseConfiguration;
    }

    public Exception getException() {
        return exception;
    }
}
