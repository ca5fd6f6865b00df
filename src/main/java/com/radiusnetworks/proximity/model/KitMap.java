/*
 * Holds the overlays of a kit map, parsed from an optional "overlays" array through
 * KitOverlay.fromJson. It converts them into ProximityKitGeofenceRegion objects, one per overlay
 * in array order.
 */
package com.radiusnetworks.proximity.model;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitMap {

	private ArrayList<KitOverlay> overlays;

	public static KitMap fromJson(JSONObject json) throws JSONException {
		KitMap map = new KitMap();
		// The list is created even without an "overlays" key, so a parsed map yields an empty list
		// rather than null.
		map.overlays = new ArrayList<KitOverlay>();
		if (json.has("overlays")) {
			JSONArray jsonArray = json.getJSONArray("overlays");
			for (int i = 0; i < jsonArray.length(); i++) {
				KitOverlay overlay = KitOverlay.fromJson(jsonArray
						.getJSONObject(i));
				map.overlays.add(overlay);
			}
		}
		return map;
	}

	public ArrayList<KitOverlay> getOverlays() {
		return overlays;
	}

	public List<ProximityKitGeofenceRegion> asGeofences() {
		List<ProximityKitGeofenceRegion> geofences = new ArrayList<ProximityKitGeofenceRegion>();
		for (KitOverlay overlay : overlays) {
			geofences.add(overlay.toGeofence());
		}
		return geofences;
	}

}
