package com.radiusnetworks.statuskit;

import android.content.Context;

import com.radiusnetworks.statuskit.api.StatusKitApi;

import java.util.Calendar;

/**
 * Accepts ranging beacon events and manages uploading those
 * sessions to the configured Status Kit API.
 */
public final class StatusKitManager {

    public final static int DEFAULT_THRESHOLD_SECONDS = 30;

    private final SessionStore sessionStore;

    private final int uploadThresholdSeconds;

    private final SessionUploader uploader;

    public static final class Builder {
        private final ApiConfig apiConfig;

        private final Context context;

        private Integer teamId;

        private int uploadThresholdSeconds;

        /**
         * Configuration settings for the Status Kit Manager.
         *
         * @param context context
         * @param config  API configuration.
         */
        public Builder(Context context, ApiConfig config) {
            this.context = context;
            this.apiConfig = config;

            this.teamId = null;
            this.uploadThresholdSeconds = StatusKitManager.DEFAULT_THRESHOLD_SECONDS;
        }

        /**
         * @param id optional team id to segment session data.
         * @return builder
         */
        public Builder teamId(final Integer id) {
            this.teamId = id;
            return this;
        }

        /**
         * @param seconds session storage time threshold for checking for an upload.
         * @return builder
         */
        public Builder uploadThresholdSeconds(final int seconds) {
            this.uploadThresholdSeconds = seconds;
            return this;
        }

        /**
         * @return the initialized Status Kit Manager.
         */
        public StatusKitManager build() {
            // Blank means null, empty or whitespace only; a config that passes here but fails
            // later still builds.
            if (isBlank(apiConfig.getToken()) || isBlank(apiConfig.getUrl())) {
                throw new UnsupportedOperationException("The API Config is missing settings.");
            }
            return new StatusKitManager(
                    createSessionStore(this.context, this.teamId),
                    createUploader(this.apiConfig),
                    this.uploadThresholdSeconds);
        }

        /**
         * A non-null team id is stored on new rows and limits every query to that team.
         */
        private static SessionStore createSessionStore(Context context, Integer teamId) {
            return new SQLiteSessionStore(context, teamId);
        }

        private static SessionUploader createUploader(ApiConfig apiConfig) {
            return new ApiSessionUploader(new StatusKitApi(apiConfig));
        }

        /**
         * Convenience method that will convert the arguments to an {@link ApiConfig}.
         *
         * @param url   API Url
         * @param token Account token
         * @return API Configuration Object
         * @see StatusKitManager.Builder#Builder(Context, ApiConfig)
         */
        public static ApiConfig asApiConfig(final String url, final String token) {
            // Null and blank are kept apart: null throws NullPointerException, blank throws
            // IllegalArgumentException.
            if (url == null || token == null) {
                throw new NullPointerException("url and token cannot be null");
            }
            if (isBlank(url) || isBlank(token)) {
                throw new IllegalArgumentException("url and token cannot be empty strings");
            }
            return new ApiConfig() {
                @Override
                public String getUrl() {
                    return url;
                }

                @Override
                public String getToken() {
                    return token;
                }
            };
        }

        private static boolean isBlank(String string) {
            // \A and \z anchor the whole input, so "  " is blank but " a " is not.
            return string == null || string.matches("\\A\\s*\\z");
        }
    }

    /**
     * Package-private so tests can inject a store and uploader.
     */
    StatusKitManager(SessionStore tracker,
                     SessionUploader uploader,
                     int uploadThresholdSeconds) {
        this.sessionStore = tracker;
        this.uploadThresholdSeconds = uploadThresholdSeconds;
        this.uploader = uploader;
    }

    /**
     * Log the observation of a beacon to be reported.
     *
     * @param beacon the status beacon to consider.
     * @param timestamp the date/time when activity was observed.
     */
    public void rangedBeacon(TrackableBeacon beacon,
                             Calendar timestamp) {
        // The sighting is stored before the due check, so an upload made now already includes it.
        sessionStore.recordSighting(beacon, timestamp);
        uploadIfDue();
    }

    /**
     * Forcibly upload the beacon activity details.
     *
     * @see StatusKitManager#uploadThresholdSeconds
     */
    public void uploadEvents() {
        // Ignores the threshold; the uploader still records this as its latest attempt.
        uploader.upload(sessionStore);
    }

    private void uploadIfDue() {
        if (!isUploadDue()) {
            return;
        }
        uploadEvents();
    }

    /**
     * @return {@code true} when the {@link StatusKitManager#uploadThresholdSeconds}
     *      limit is exceeded.
     */
    private boolean isUploadDue() {
        Calendar lastAttempt = this.uploader.getLastUploadAttempt();
        return lastAttempt == null
                || lastAttempt.before(timeThresholdAgo(uploadThresholdSeconds));
    }

    private Calendar timeThresholdAgo(int seconds) {
        // Uses the current clock, not the sighting timestamp passed to rangedBeacon.
        Calendar ago = Calendar.getInstance();
        ago.add(Calendar.SECOND, -seconds);
        return ago;
    }
}
