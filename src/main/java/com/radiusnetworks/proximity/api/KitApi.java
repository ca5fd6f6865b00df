package com.radiusnetworks.proximity.api;

import com.radiusnetworks.proximity.model.Kit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a kit from the Proximity Kit cloud. {@link #request()} blocks, so run it off the main
 * thread, as KitAsynchApi does.
 */
public class KitApi {
    static final int TIMEOUT_MILLIS = 30 * 1000;

    private final String url;
    private final String token;
    private final String deviceId;
    private final String version;

    private int responseCode = -1;
    private String responseString;
    private Kit responseKit;
    private Exception exception;

    public KitApi(String url, String token, String deviceId, String version) {
        this.url = url;
        this.token = token;
        this.deviceId = deviceId;
        this.version = version;
    }

    /**
     * GETs the kit URL. The kit is parsed only from a 200 response; any failure is kept as the
     * exception.
     */
    public void request() {
        try {
            HttpURLConnection connection = open(url, deviceId, version);
            connection.setRequestProperty("Authorization", String.format("Token token=\"%s\"", token));
            responseCode = connection.getResponseCode();
            responseString = readBody(connection);
            if (responseCode == 200) {
                responseKit = Kit.fromJson(new JSONObject(responseString));
            }
        } catch (Exception e) {
            exception = e;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }

    public Kit getResponseKit() {
        return responseKit;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Opens a JSON request to the cloud that names this installation and SDK version.
     */
    static HttpURLConnection open(String url, String deviceId, String version) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("Accept", "application/json");
        if (deviceId != null) {
            connection.setRequestProperty("X-Device-Id", deviceId);
        }
        if (version != null) {
            connection.setRequestProperty("X-SDK-Version", version);
        }
        return connection;
    }

    /**
     * @return the response body, read from the error stream for an error status; null if none
     */
    static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                body.write(buffer, 0, read);
            }
            return body.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
