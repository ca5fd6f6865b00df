/*
 * Models one beacon entry of a kit and matches kit beacons against scanned beacons or monitored
 * regions. fromJson treats absent or JSON-null values as null, except that ranging and monitoring
 * default to true. Both bestMatchingKitBeacon overloads turn the first three identifiers into
 * strings, writing "null" for a missing one. They then hand those strings to selectBestMatch,
 * which picks the most specific kit beacon whose set identifiers agree.
 */
package com.radiusnetworks.proximity.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitBeacon {

	private String proximityUuid;
	private String identifier;
	private Integer major;
	private Integer minor;
	private Map<String, String> attributes = new HashMap<String, String>();
	private Double latitude;
	private Double longitude;
	private String name = null;
	private Boolean rangingEnabled = true;
	private Boolean monitoringEnabled = true;

	public static KitBeacon fromJson(JSONObject json) throws JSONException {
		KitBeacon beacon = new KitBeacon();
		// The uuid is the only required key: getString throws JSONException when it is missing.
		beacon.proximityUuid = json.getString("uuid");
		// isNull is true both for an absent key and for an explicit JSON null, so a missing major
		// or minor leaves the field null, which selectBestMatch treats as a wildcard.
		if (json.isNull("major") == false) {
			beacon.major = json.getInt("major");
		} else {
			beacon.major = null;
		}
		if (json.isNull("minor") == false) {
			beacon.minor = json.getInt("minor");
		} else {
			beacon.minor = null;
		}
		if (json.has("latitude") && json.isNull("latitude") == false) {
			beacon.latitude = json.getDouble("latitude");
		}
		if (json.has("longitude") && json.isNull("longitude") == false) {
			beacon.longitude = json.getDouble("longitude");
		}
		if (json.isNull("name") == false) {
			beacon.name = json.getString("name");
		} else {
			beacon.name = null;
		}
    if (json.isNull("identifier") == false) {
      beacon.identifier = json.getString("identifier");
    } else {
      beacon.identifier = null;
    }    
    // Both flags fall back to true whenever the key is missing or null.
    if (json.isNull("enable_ranging") == false) {
      beacon.rangingEnabled = json.getBoolean("enable_ranging");
    } else {
      beacon.rangingEnabled = true;
    }    
    if (json.isNull("enable_monitoring") == false) {
      beacon.monitoringEnabled = json.getBoolean("enable_monitoring");
    } else {
      beacon.monitoringEnabled = true;
    }    

		// Only attributes present in the JSON are added; without the key the map stays empty.
		if (json.has("attributes")) {
			JSONObject attributes = json.getJSONObject("attributes");
			JSONArray keys = attributes.names();
			if (keys != null) {
				for (int i = 0; i < keys.length(); i++) {
					String key = keys.getString(i);
					String value = attributes.getString(key);
					beacon.attributes.put(key, value);
				}
			}
		}
		return beacon;
	}

	public Integer getMajor() {
		return major;
	}
	public Integer getMinor() {
		return minor;
	}
	public Map<String, String> getAttributes() {
		return attributes;
	}
	public String getProximityUuid() {
		return proximityUuid;
	}
	public Double getLatitude() {
		return latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public String getName() {
		return name;
	}

  public Boolean isMonitoringEnabled() {
    return monitoringEnabled;
  }

  public Boolean isRangingEnabled() {
    return rangingEnabled;
  }
  
  public String getIdentifier() {
    return identifier;
  }
  

	/**
	 * Finds the best KitBeacon object that matches a region according to the following criteria: 1) Highest number of matching identifiers, 2) Matching identifiers in order
	 * 
	 * @param kitBeacons candidate kit beacons
	 * @param region region whose identifiers are matched
	 * @return the best match, or null if none matches
	 */
	 public static KitBeacon bestMatchingKitBeacon(List<KitBeacon> kitBeacons, Region region) {
	   // A missing region identifier becomes the text "null", which no Integer's string form
	   // equals, so a kit beacon with that identifier set cannot match it.
	   String proximityUuid = (region.getId1() == null) ? "null"
	       : region.getId1().toString();
	   String major = (region.getId2() == null) ? "null"
	       : region.getId2().toString();
	   String minor = (region.getId3() == null) ? "null"
	       : region.getId3().toString();
	    return selectBestMatch(kitBeacons, proximityUuid, major, minor);
	 }
	
	 public static KitBeacon bestMatchingKitBeacon(List<KitBeacon> kitBeacons, Beacon beacon) {
	    String proximityUuid = (beacon.getId1() == null) ? "null"
	        : beacon.getId1().toString();
	    String major = (beacon.getId2() == null) ? "null"
	        : beacon.getId2().toString();
	    String minor = (beacon.getId3() == null) ? "null"
	        : beacon.getId3().toString();
	     return selectBestMatch(kitBeacons, proximityUuid, major, minor);
	  }
	
	/**
	 * Returns the first highest-scoring kit beacon among those whose uuid equals the given one,
	 * ignoring case, and whose major, if set, equals major; minor is compared only when major is
	 * set. The score counts set identifiers, from 1 to 3. Example: for uuid U, major "5", minor
	 * "7", the kit beacon (U, null, null) scores 1. Next, (U, 5, null) scores 2 and replaces it,
	 * while (U, 6, 7) is skipped. Null is returned when nothing passes.
	 */
	private static KitBeacon selectBestMatch(List<KitBeacon> kitBeacons, String proximityUuid, String major, String minor) {
		KitBeacon bestMatch = null;
		int maxScore = 0;
		for (KitBeacon kitBeacon : kitBeacons) {
			if (kitBeacon.getProximityUuid() == null
					|| !kitBeacon.getProximityUuid().equalsIgnoreCase(proximityUuid)) {
				continue;
			}
			if (kitBeacon.getMajor() != null) {
				if (!kitBeacon.getMajor().toString().equals(major)) {
					continue;
				}
				if (kitBeacon.getMinor() != null) {
					if (!kitBeacon.getMinor().toString().equals(minor)) {
						continue;
					}
				}
			}
			int score = 0;
			if (kitBeacon.getProximityUuid() != null) {
				score++;
			}
			if (kitBeacon.getMajor() != null) {
				score++;
			}
			if (kitBeacon.getMinor() != null) {
				score++;
			}
			// The strict comparison keeps the earlier beacon on a tie.
			if (score > maxScore) {
				maxScore = score;
				bestMatch = kitBeacon;

			}
			// Three is the highest possible score, so no later beacon could replace this one.
			if (maxScore == 3) {
				break;
			}
		}
		return bestMatch;
	}

	
  @Deprecated
	public Region to_region() {
	  Identifier proximityUuid = (getProximityUuid() == null) ? null : Identifier
        .parse(getProximityUuid());
    Identifier major = (getMajor() == null) ? null : Identifier.fromInt(getMajor());
    Identifier minor = (getMinor() == null) ? null : Identifier.fromInt(getMinor());
	  // The region's unique id is this object's toString, which this class does not override.
	  return new Region(this.toString(), proximityUuid, major, minor);
	}
}
