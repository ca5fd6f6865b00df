/*
 * Reads a Play Services GeofencingEvent out of an intent and exposes its transition type, error
 * code, triggering geofences and their request ids. Every value is computed once in the
 * constructor. The lists are unmodifiable, and the type checks only compare the stored transition
 * type against the Geofence constants.
 */
package com.radiusnetworks.proximity.geofence.v5;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.radiusnetworks.proximity.geofence.GeofenceTransition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeofenceTransition_v5 implements GeofenceTransition {
    //fields
    private final List<Geofence> geofences;
    private final List<String> ids;

    // Store the transition type and error code
    private final int type;
    private final int errorCode;

    /**
     * Throws NullPointerException when the intent yields no event. When the event has no
     * triggering list, a warning is logged and both lists are left empty.
     */
    public GeofenceTransition_v5(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (null == geofencingEvent) {
            throw new NullPointerException("Unable to process geofence event from intent: " + intent);
        }

        this.errorCode = geofencingEvent.getErrorCode();
        this.type = geofencingEvent.getGeofenceTransition();

        List<Geofence> triggered = geofencingEvent.getTriggeringGeofences();

        if (null == triggered) {
            Log.w("GeofenceTransition", String.format(
                    "Geofence transition error. Intent not generated for a geofence transition alert.\n" +
                            "        <GeofenceTransition type=%1$d, hasError=%2$b, errorCode=%3$d>\n" +
                            "        <Intent %4$s>\n" +
                            "        <GeofencingEvent %5$s>",
                    this.type, geofencingEvent.hasError(), errorCode,
                    intent, geofencingEvent));
            this.geofences = Collections.emptyList();
        } else
            this.geofences = Collections.unmodifiableList(triggered);

        // Ids are kept in the same order as the geofences, so index i in each list refers to the
        // same fence.
        List<String> ids = new ArrayList<>(this.geofences.size());
        for (Geofence it : this.geofences) {
            ids.add(it.getRequestId());
        }
        this.ids = Collections.unmodifiableList(ids);
    }

    public static GeofenceTransition_v5 getNewInstance(Intent intent) {
        return new GeofenceTransition_v5(intent);
    }

    public int getType() {
        return this.type;
    }

    public List<String> getIds() {
        return this.ids;
    }

    public List<Geofence> getGeofences() {
        return this.geofences;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public boolean isError() {
        // -1 means the event carries no error
        return (this.errorCode != -1);
    }

    public boolean hasError() {
        return this.isError();
    }

    public boolean didEnter() {
        return (this.type == Geofence.GEOFENCE_TRANSITION_ENTER);
    }

    public boolean didExit() {
        return (this.type == Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    public boolean isDwelling() {
        return (this.type == Geofence.GEOFENCE_TRANSITION_DWELL);
    }

    /**
     * True for any stored type other than enter, exit or dwell.
     */
    public boolean unknownType() {
        return !(this.didEnter() || this.didExit() || this.isDwelling());
    }
}
