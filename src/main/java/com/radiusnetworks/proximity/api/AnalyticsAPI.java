package com.radiusnetworks.proximity.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts analytics to the analytics URL. Blocks, so call it off the main thread.
 */
public class AnalyticsAPI {
    private AnalyticsAPI() {
    }

    /**
     * @param payload sent as the JSON body
     * @param url to POST to
     * @param headers not sent; the caller passes null
     * @return the server's JSON reply
     * @throws IOException when the request fails or the server answers with an error status
     * @throws JSONException when the reply is not a JSON object
     */
    public static JSONObject postDataJSON(JSONObject payload, String url, Map<String, String> headers)
            throws IOException, JSONException {
        HttpURLConnection connection = KitApi.open(url, null, null);
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(payload.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            String body = KitApi.readBody(connection);
            if (code < 200 || code >= 300) {
                throw new IOException("Analytics upload failed with HTTP " + code + ": " + body);
            }
            return new JSONObject(body);
        } finally {
            connection.disconnect();
        }
    }
}
