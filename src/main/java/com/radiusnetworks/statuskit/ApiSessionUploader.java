/*
 * Uploads a session store's stale sessions through the API. Only after a 2xx response does it
 * delete the stored sessions up to the same attempt time. A failure is logged, and its rows stay
 * in the store for a later attempt.
 */
package com.radiusnetworks.statuskit;

import android.util.Log;

import com.radiusnetworks.statuskit.api.Response;
import com.radiusnetworks.statuskit.api.StatusKitApi;

import java.util.Calendar;

final class ApiSessionUploader implements SessionUploader {

    private final StatusKitApi api;

    private Calendar lastUploadAttempt;

    private Calendar lastSuccessfulUpload;

    ApiSessionUploader(StatusKitApi api) {
        this.api = api;
        this.lastSuccessfulUpload = null;
    }

    @Override
    public Calendar getLastUploadAttempt() {
        // Returns a clone so callers cannot change the stored attempt time. It is null until the
        // first upload.
        return this.lastUploadAttempt == null ?
                null : (Calendar) this.lastUploadAttempt.clone();
    }

    /**
     * Performs the upload operation against the Status Kit API.
     */
    @Override
    public void upload(SessionStore sessionStore) {
        // One instant bounds both the query and the delete. A session seen again after the query
        // gets a later last_detected_at, so it is not deleted before it is uploaded.
        Calendar timestamp = lastUploadAttempt = Calendar.getInstance();
        Response response = api.uploadSessions(sessionStore.findStaleSessions(lastUploadAttempt));
        if (response.isSuccessful()) {
            lastSuccessfulUpload = timestamp;
            sessionStore.deleteStaleSessions(lastSuccessfulUpload);
        }
        else {
            Log.e("SessionUploader", formatError(response));
        }
    }

    private String formatError(Response response) {
        return String.format("%s (%d): %s",
                response.getStatusMessage(),
                response.getStatusCode(),
                response.getErrorDetails());
    }

}
