/*
 * Builds a kit from a JSON response that wraps everything in a "kit" object. Each listed beacon is
 * parsed through KitBeacon.fromJson, and an optional map through KitMap.fromJson, along with the
 * status URL, token and team id. The getters then expose the parsed values, with overlays reached
 * through the map.
 */
package com.radiusnetworks.proximity.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kit {
	/**
	 * Starts empty and is filled only by fromJson; getBeacons hands out this same list.
	 */
	private ArrayList<KitBeacon> beacons = new ArrayList<KitBeacon>();
	private KitMap map;

	private String statusToken;
	private String statusUrl;
	private Integer teamId;

	Kit() {
	}

	public static Kit fromJson(JSONObject json) throws JSONException {
		// Throws JSONException when "kit" is absent; every key below is optional, and a missing
		// one leaves its field null or the list empty.
		JSONObject jsonObject = json.getJSONObject("kit");

		Kit kit = new Kit();

		if (jsonObject.has("ibeacons")) {
			JSONArray jsonArray = jsonObject.getJSONArray("ibeacons");
			for (int i = 0; i < jsonArray.length(); i++) {
				KitBeacon beacon = KitBeacon.fromJson(jsonArray
						.getJSONObject(i));
				kit.beacons.add(beacon);
			}
		}

		if (jsonObject.has("map")) {
			kit.map = KitMap.fromJson(jsonObject.getJSONObject("map"));
		}
		
		if (jsonObject.has("status_url")) {
			kit.statusUrl = jsonObject.getString("status_url");
		}

		if (jsonObject.has("status_token")) {
			kit.statusToken = jsonObject.getString("status_token");
		}
		
		if (jsonObject.has("links")) {
			JSONObject links = jsonObject.getJSONObject("links");
			if (links.has("team")) {
				// The team id is read as text under links.team and converted with Integer.valueOf,
				// which throws NumberFormatException for non-numeric text.
				kit.teamId = Integer.valueOf(links.getString("team"));
			}
		}
		return kit;
	}

	public List<KitBeacon> getBeacons() {
		return beacons;
	}

	public KitMap getMap() {
		return map;
	}

	public List<KitOverlay> getOverlays() {
		// Without a map, callers get a fresh empty list rather than null; otherwise the map's own
		// list is returned.
		if (map == null) {
			return new ArrayList<KitOverlay>();
		} else {
			return map.getOverlays();
		}
	}


	public String getStatusToken() {
		return statusToken;
	}

	public String getStatusURL() {
		return statusUrl;
	}
	
	public Integer getTeamId() {
		return teamId;
	}
	
}
