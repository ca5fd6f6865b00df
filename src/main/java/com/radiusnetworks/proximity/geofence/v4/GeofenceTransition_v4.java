package com.radiusnetworks.proximity.geofence.v4;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.radiusnetworks.proximity.geofence.GeofenceTransition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * GeofenceTransition describes the result of processing an Intent delivered for a geofence transition.
 *
 */
public class GeofenceTransition_v4 implements GeofenceTransition {

	private final List<Geofence> geofences;
	private final List<String> ids;
	private final int errorCode;
	private final int transitionType;

	public static GeofenceTransition_v4 getNewInstance(Intent intent) {
		return new GeofenceTransition_v4(intent);
	}

	/**
	 * A null intent fails fast with an explicit message instead of failing inside LocationClient.
	 */
	public GeofenceTransition_v4(Intent intent) {
		if (intent == null) throw new NullPointerException("Unable to process geofence transition from intent: " + intent);
		this.errorCode = LocationClient.getErrorCode(intent);

		this.transitionType = LocationClient.getGeofenceTransition(intent);
		List<Geofence> fences = LocationClient.getTriggeringGeofences(intent);
		// Null means the intent is not a geofence alert. The transition then reports no geofences
		// and no ids.
		if (fences == null) {
			Log.w("GeofenceTransition", String.format(
					"Geofence transition error. Intent not generated for a geofence transition alert.\n" +
					"        <GeofenceTransition type=%1$d, hasError=%2$b, errorCode=%3$d>\n" +
					"        <Intent %4$s>",
					transitionType,
					LocationClient.hasError(intent),
					errorCode,
					intent));
			this.geofences = Collections.emptyList();
		} else {
			// This is a read-only view of the list returned by LocationClient.
			this.geofences = Collections.unmodifiableList(fences);
		}
		// Pull out the list of ids.
		List<String> idList = new ArrayList<String>();
		// The ids are in the same order as the geofences, so getIds().get(i) belongs to
		// getGeofences().get(i).
		for (Geofence fence : geofences) {
			idList.add(fence.getRequestId());
		}
		this.ids = Collections.unmodifiableList(idList);
	}

	/**
	 * Returns a list of geofence ids which triggered this transition.
	 *
	 * @return List<String> containing geofence ids.
	 */
	@Override
	public List<String> getIds() {
		return ids;
	}

	/**
	 * Returns a list of geofences which triggered this transition.
	 *
	 * @return The geofences.
	 */
	@Override
	public List<Geofence> getGeofences() {
		return geofences;
	}

	/**
	 * Identifies the type of transition associated with this object.
	 *
	 * @return The transition as reported by {@link LocationClient}, e.g.
	 *         {@link Geofence#GEOFENCE_TRANSITION_ENTER}, {@link Geofence#GEOFENCE_TRANSITION_DWELL}, or
	 *         {@link Geofence#GEOFENCE_TRANSITION_EXIT}.
	 */
	@Override
	public int getType() {
		return transitionType;
	}

	/**
	 * Returns an error code indicating why a geofence was not triggered. {@link #hasError()}
	 * should be called first to verify that an error has occurred.
	 *
	 * @return The error code.
	 */
	@Override
	public int getErrorCode() {
		return errorCode;
	}

	//
	// Derived Properties
	//
	/**
	 * Indicates that this event was not able to trigger a geofence transition.
	 *
	 * @return true if this event represents an error and false otherwise.
	 */
	@Override
	public boolean isError() {
		// -1 is the no-error value; any other code counts as an error.
		return errorCode != -1;
	}

	/**
	 * Indicates that this event was not able to trigger a geofence transition.
	 *
	 * @return true if this event represents an error and false otherwise.
	 */
	@Override
	public boolean hasError() {
		return isError();
	}

	@Override
	public boolean didEnter() {
		return transitionType == Geofence.GEOFENCE_TRANSITION_ENTER;
	}

	@Override
	public boolean didExit() {
		return transitionType == Geofence.GEOFENCE_TRANSITION_EXIT;
	}

	@Override
	public boolean isDwelling() {
		return transitionType == Geofence.GEOFENCE_TRANSITION_DWELL;
	}

	@Override
	public boolean unknownType() {
		// True for any value other than the three known types, such as -1 when the intent carried
		// no transition.
		return !(didEnter() || didExit() || isDwelling());
	}
}
