/*
 * Represents one circular overlay of a kit map: a center, radius, name and string attributes, all
 * parsed by fromJson. toGeofence wraps the overlay itself in a ProximityKitGeofenceRegion.
 */
package com.radiusnetworks.proximity.model;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitOverlay {
	private Map<String, String> attributes = new HashMap<String, String>();
	private Double latitude;
	private Double longitude;
	private Double radius;
	private String name;

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getRadius() {
		return radius;
	}

	public String getName() {
		return name;
	}

	public ProximityKitGeofenceRegion toGeofence() {
		return new ProximityKitGeofenceRegion(this);
	}

	public static KitOverlay fromJson(JSONObject json) throws JSONException {
		KitOverlay overlay = new KitOverlay();
		if (json.has("center")) {
			// The center is a two-element array read as latitude at index 0 and longitude at index
			// 1. For example, [40.7, -74.0] gives latitude 40.7 and longitude -74.0. A shorter
			// array makes getDouble throw JSONException.
			JSONArray center = json.getJSONArray("center");
			overlay.latitude = center.getDouble(0);
			overlay.longitude = center.getDouble(1);
		}
		// Each key from here on is optional; an absent one leaves its field null or the attributes
		// map empty.
		if (json.has("radius")) {
			overlay.radius = json.getDouble("radius");
		}
		if (json.has("name")) {
			overlay.name = json.getString("name");
		}

		if (json.has("attributes")) {
			JSONObject attributes = json.getJSONObject("attributes");
			JSONArray keys = attributes.names();
			if (keys != null) {
				for (int i = 0; i < keys.length(); i++) {
					String key = keys.getString(i);
					String value = attributes.getString(key);
					overlay.attributes.put(key, value);
				}
			}
		}
		return overlay;
	}

}
