/*
 * Batches pending analytics into one JSON post and retries it until the server answers.
 * scheduleUpload posts retryRunnable on the main-thread handler after 30 seconds, and the
 * scheduled flag merges requests made in the meantime into one. upload builds the payload from the
 * rows Analytics still reports as pending and posts it on an AsyncTask. Success clears the flag
 * and has Analytics stamp those rows as uploaded, while failure re-posts the runnable for another
 * 30 seconds. The device id, partner id, kit URL and analytics URL come from the license
 * configuration.
 */
package com.radiusnetworks.proximity.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.analytics.gen.Event;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;
import com.radiusnetworks.proximity.api.AnalyticsAPI;
import com.radiusnetworks.proximity.licensing.Configuration;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsUploader {
    private static final String TAG = "AnalyticsUploader";
    private Context context;
    private Analytics analytics;
    private Configuration configuration;
    private String kitId;
    private boolean scheduled = false;
    private boolean uploading = false;
    /**
     * 30 * 1000 ms = 30 seconds between scheduling and the first attempt, and between attempts.
     */
    private final long retryDelayMillis = 30*1000l;
    /**
     * Bound to the main Looper, so the uploader can be built on any thread, such as the worker
     * thread a configuration fetch starts the manager on; retryRunnable runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String dataKey = "analytics_data";

    protected AnalyticsUploader(Context context, Analytics analytics){
        this.context = context;
        this.analytics = analytics;
        // Reaches the manager's license configuration during construction, so that chain must
        // already be usable when Analytics builds its uploader.
        this.configuration = ProximityKitManager.getInstanceForApplication(context)
                                                .getBeaconManager()
                                                .getLicenseManager()
                                                .getConfiguration();
    }

    private final Runnable retryRunnable = new Runnable() {

        @Override
        public void run() {
            // A cleared flag turns an already-posted runnable into a no-op.
            if (scheduled) {
                upload();
            }
        }
    };

    /**
     * Shape: app_id, partner_id, a one-element proximity_kit_events array holding kit_id,
     * region_sessions and geo_region_sessions, plus one top-level array per event type. Any
     * exception yields null, which upload treats as nothing to send.
     */
    private JSONObject buildPayload(){
        try {
            // Build object to be uploaded to analytics server
            JSONObject jsonBody = new JSONObject();

            // Put app_id (device id) and partner_id
            jsonBody.put("app_id", configuration.getDeviceId());
            jsonBody.put("partner_id", configuration.getPartnerId());

            JSONArray jsonKits = new JSONArray();

            // Put kit_id
            JSONObject jsonKit = new JSONObject();
            jsonKit.put("kit_id", getKitId());
            // Put region_sessions
            jsonKit.put("region_sessions", regionSessionsJson());
            // Put geo_region_sessions
            jsonKit.put("geo_region_sessions", geoRegionSessionsJson());

            jsonKits.put(jsonKit);
            jsonBody.put("proximity_kit_events", jsonKits);

            // Put Analytics events
            JSONObject jsonEvents = eventsJson();
            for (Iterator<String> iter = jsonEvents.keys(); iter.hasNext(); ){
                String eventType = iter.next();
                // Only array values are copied, and eventsJson stores nothing else.
                if(jsonEvents.has(eventType) && jsonEvents.get(eventType) instanceof JSONArray) {
                    jsonBody.put(eventType, jsonEvents.get(eventType));
                }
            }
            log(TAG, "getAnalyticsJson: " + jsonBody.toString());
            return jsonBody;
        }catch(JSONException e) {
            Log.e(TAG, "JSON parse error occured while building analytics message.", e);
        }catch (Exception e) {
            Log.e(TAG, "Error occured while building analytics message.", e);
        }

        return null;
    }

    private JSONArray regionSessionsJson() throws JSONException {
        JSONArray regionBeaconSessions = new JSONArray();
        for(RegionSession session : analytics.getRegionSessionsToBeUploaded()){
            regionBeaconSessions.put(session.toJSON());
        }
        return regionBeaconSessions;
    }

    private JSONArray geoRegionSessionsJson() throws JSONException {
        JSONArray geoRegionSessions = new JSONArray();
        for(GeoRegionSession session : analytics.getGeoRegionsToBeUploaded()){
            geoRegionSessions.put(session.toJSON());
        }
        return geoRegionSessions;
    }

    private JSONObject eventsJson() throws JSONException {
        JSONObject eventsByType = new JSONObject();
        for(Event event : analytics.getEventsToBeUploaded()){
            String eventType = event.getEventType();
            // isNull is true for an absent key, so the first event of each type creates its array.
            if (eventsByType.isNull(eventType)) {
                eventsByType.put(eventType, new JSONArray());
            }
            eventsByType.getJSONArray(eventType).put(event.toJSON());
        }
        return eventsByType;
    }

    protected void scheduleUpload() {
        // Calls made while an upload is pending add nothing; for example, an event at 0 s and an
        // exit at 10 s are both sent in the attempt at 30 s.
        if (!scheduled) {
            scheduled = true;
            handler.postDelayed(retryRunnable, retryDelayMillis);
        }
    }

    protected void upload(){
        final String url = configuration.getAnalyticsURL();
        final JSONObject payload = buildPayload();
        // Clearing the flag lets the next scheduleUpload post a new attempt.
        if (url == null || payload == null) {
            log(TAG, "No PKAnalyticsURL set in ProximityKit.plist, skipping upload");
            scheduled = false;
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                protected Boolean doInBackground(Void... args) {
                    uploading = true;
                    JSONObject results = null;
                    try {
                        // A thrown error leaves results null, which counts as failure.
                        results = AnalyticsAPI.postDataJSON(payload, url, null);
                    } catch (Exception e) {
                        Log.e(TAG, "Error occured while sending data to the server.", e);
                    }
                    uploading = false;

                    if (results != null) {
                        try {
                            // Only a non-null response whose indented text can be produced counts
                            // as success.
                            log("Analytics", "postAnalytics results: " + results.toString(3));
                            return true;
                        } catch (JSONException e) {
                            // onPostExecute posts the one retry for this false result.
                            Log.e("Analytics", "postAnalytics FAILED with JSONException. ", e);
                        }
                    }
                    return false;
                }

                protected void onPostExecute(Boolean success) {
                    // On the main thread: success ends the cycle, while failure keeps the flag set
                    // and retries after another 30 seconds, repeating until a post succeeds.
                    if (success == true) {
                        scheduled = false;
                        analytics.markSessionsAndEventsUploaded();
                    } else {
                        Log.e("Analytics", "postAnalytics FAILED.");
                        scheduled = true;
                        handler.postDelayed(retryRunnable, retryDelayMillis);
                    }
                }
            }.execute();
        }
    }

    private String getKitId() {
        if (kitId == null) {
            // Takes the last path segment and caches it: a kit URL "a/b/42" gives "42", and so
            // does "a/b/42/", because split drops trailing empty strings.
            String[] split = configuration.getKitUrl().split("/");
            kitId = split[split.length-1];
        }
        return kitId;
    }

    static void log(String tag, String message) {
        Analytics.log(tag, message);
    }
}
