/*
 * Sends beacon sessions to the configured URL as one JSON POST and wraps the outcome in a
 * Response. Sessions are first drained into a JSON array. A null or empty iterator returns the
 * shared NOTHING_TO_UPLOAD response with no network call, and a JSON failure returns an exception
 * response. Otherwise the body is written, the connection's status is read into the response, and
 * the connection is disconnected.
 */
package com.radiusnetworks.statuskit.api;

import android.text.format.DateUtils;

import com.radiusnetworks.statuskit.ApiConfig;
import com.radiusnetworks.statuskit.db.BeaconSession;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusKitApi {
    /**
     * Shared success response for the case where there is nothing to send. Because isSuccessful is
     * true, the uploader still deletes stale rows after receiving it.
     */
    public static final Response NOTHING_TO_UPLOAD = new Response() {
        @Override
        public String getErrorDetails() {
            return null;
        }

        @Override
        public int getStatusCode() {
            return Response.NULL_STATUS_CODE;
        }

        @Override
        public String getStatusMessage() {
            return "Nothing to upload";
        }

        @Override
        public boolean isError() {
            return false;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }
    };
    /**
     * Package-visible and non-final. Both timeouts default to 30 seconds and are applied to every
     * connection.
     */
    static int connectTimeoutMillis = 30 * (int) DateUtils.SECOND_IN_MILLIS;
    static int readTimeoutMillis = 30 * (int) DateUtils.SECOND_IN_MILLIS;
    private final String authorizationHeader;
    private final String url;

    public StatusKitApi(ApiConfig apiConfig) {
        if (apiConfig == null) {
            throw new NullPointerException("A Status Kit API configuration is required");
        }
        url = apiConfig.getUrl();
        // Builds the Authorization value; for example, token abc gives Token token="abc".
        authorizationHeader = String.format("Token token=\"%s\"", apiConfig.getToken());
    }

    /**
     * Upload sessions to the Status Kit API
     *
     * @param sessions list of active sessions.
     * @return the Status Kit API response.
     */
    public Response uploadSessions(Iterator<BeaconSession> sessions) {
        if (sessions == null) {
            return NOTHING_TO_UPLOAD;
        }
        Response response = null;
        HttpURLConnection urlConnection = null;
        JSONArray events = new JSONArray();
        try {
            // The whole iterator is consumed here, before any connection opens.
            while (sessions.hasNext()) {
                events.put(sessions.next().toJSONObject());
            }
        } catch (JSONException e) {
            return Response.exceptionResponse(e);
        }
        if (events.length() == 0) {
            return NOTHING_TO_UPLOAD;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("beacon_status_events", events);
            URL apiUrl = new URL(this.url);

            HttpURLConnection connection = (HttpURLConnection) apiUrl.openConnection();
            // Kept outside the try block so the status can still be read after a failure that
            // occurs past this point.
            urlConnection = connection;
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", authorizationHeader);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            String postData = body.toString();
            writer.write(postData);
            writer.close();
            // getOutputStream has already started the request, so this connect call adds no
            // further step.
            connection.connect();
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.exceptionResponse(e);
        }
        // Once a connection has opened, its status replaces any exception response. A failed write
        // then reports the server's reply, or the exception that httpResponse catches itself.
        if (urlConnection != null) {
            response = Response.httpResponse(urlConnection);
            urlConnection.disconnect();
        }
        return response;
    }

}
