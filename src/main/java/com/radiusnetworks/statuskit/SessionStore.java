package com.radiusnetworks.statuskit;

import java.util.Calendar;
import java.util.Iterator;

/**
 * Keeps one session per sighted beacon until it has been uploaded.
 *
 * @param <T> the session type the store hands back
 */
interface SessionStore<T> {

    /**
     * @return the sessions last seen at or before the timestamp
     */
    Iterator<T> findStaleSessions(Calendar timestamp);

    /**
     * Opens a session for the beacon, or extends its open one, to the timestamp.
     */
    void recordSighting(TrackableBeacon beacon, Calendar timestamp);

    /**
     * Deletes the sessions last seen at or before the timestamp.
     */
    void deleteStaleSessions(Calendar timestamp);
}
