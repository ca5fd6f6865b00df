/*
 * Records one visit to a geofence region: entry, exit and upload times, the circle's centre and
 * radius, and the region id. The constructor that takes a ProximityKitGeofenceRegion copies that
 * region's geometry and id, takes the entry time from the clock, and leaves exit and upload null.
 * toJSON renders the visit with times as UTC strings from formatDate. Two equals overloads match
 * by centre and radius alone, one against another session and one against a live region, and
 * hashCode follows the first.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table GEO_REGION_SESSION.
 */
public class GeoRegionSession  {

    @SuppressWarnings("unused")
	private Long id;
    /**
     * Set from the clock when a session is built from a region.
     */
    private Date enteredAt;
    /**
     * Null after the region constructor; while it is null, toJSON writes exited_at as "" because
     * formatDate returns "" when formatting fails.
     */
    private Date exitedAt;
    private Date uploadedAt;
    private Double latitude;
    private Double longitude;
    private Double radius;
    private String regionId;
    
    public GeoRegionSession() {
    }

    public GeoRegionSession(Long id) {
        this.id = id;
    }

    public GeoRegionSession(Long id, Date enteredAt, Date exitedAt, Date uploadedAt, Double latitude, Double longitude, Double radius, String regionId) {
        this.id = id;
        this.enteredAt = enteredAt;
        this.exitedAt = exitedAt;
        this.uploadedAt = uploadedAt;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.regionId = regionId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getEnteredAt() {
        return enteredAt;
    }

    public void setEnteredAt(Date enteredAt) {
        this.enteredAt = enteredAt;
    }

    public Date getExitedAt() {
        return exitedAt;
    }

    public void setExitedAt(Date exitedAt) {
        this.exitedAt = exitedAt;
    }

    public Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    // KEEP METHODS - put your custom methods here
    /*
    * Creates one GeoRegionSession object
    */
    public GeoRegionSession(ProximityKitGeofenceRegion region){
    	// The entry time is the moment of construction, not a time read from the region.
    	this.enteredAt = new Date();
    	this.exitedAt = null;
    	this.uploadedAt = null;
    	this.latitude = region.getLatitude();
    	this.longitude = region.getLongitude();
    	this.radius = region.getRadius();
    	this.regionId = region.getRequestId();
    }
    
    public JSONObject toJSON() throws JSONException{
    	JSONObject jsonObject = new JSONObject();
    	
    	// Both time keys are present in every result, since formatDate returns a string in every
    	// case; an unset exit time gives "" rather than a missing key.
    	jsonObject.put("entered_at", this.formatDate(this.getEnteredAt()));
    	jsonObject.put("exited_at", this.formatDate(this.getExitedAt()));
    	// A null coordinate, radius or region id removes that key from the object, as org.json put
    	// does for null values.
    	jsonObject.put("latitude", this.getLatitude());
    	jsonObject.put("longitude", this.getLongitude());
    	jsonObject.put("radius", this.getRadius());
    	jsonObject.put("region_id", this.getRegionId());
    	
    	return jsonObject;
    }
    
    /*
    * Two sessions represent same region session if their attibutes are same
    */
    @Override
    public boolean equals(Object obj){
    	if(!(obj instanceof GeoRegionSession)){
    		return false;
    	}
    	GeoRegionSession thatSession = (GeoRegionSession) obj;
    	// Only latitude, longitude and radius count, each compared null-safely; regionId and all
    	// three times are ignored, so two visits to the same circle compare equal.
    	return ((thatSession.latitude == null ? this.latitude == null : thatSession.latitude.equals(this.latitude)) && 
    			(thatSession.longitude == null ? this.longitude == null : thatSession.longitude.equals(this.longitude)) &&
    			(thatSession.radius == null ? this.radius == null : thatSession.radius.equals(this.radius)));
    }

    @Override
    public int hashCode() {
    	// Hashes the same three fields that equals reads, keeping the two consistent.
    	return Arrays.hashCode(new Object[]{latitude, longitude, radius});
    }
    
    /*
    * Two regions represent same region if their attibutes are same
    */
    public boolean equals(ProximityKitGeofenceRegion obj){
    	// This overload is chosen only when the argument's static type is
    	// ProximityKitGeofenceRegion, and the instanceof test fails only for null.
    	if(!(obj instanceof ProximityKitGeofenceRegion)){
    		return false;
    	}
    	// Compares the decimal text of each Double, so both this session and the region need
    	// non-null latitude, longitude and radius; for example, 51.5 matches 51.5, and regionId is
    	// never checked.
    	return (obj.getLatitude().toString().equals(this.latitude.toString()) &&
    			obj.getLongitude().toString().equals(this.longitude.toString()) && 
    			obj.getRadius().toString().equals(this.radius.toString()));
    }
    
    @Override
    public String toString(){
    	// Prints the geometry and the entry and exit times; id, regionId and uploadedAt are left
    	// out.
    	StringBuilder theString = new StringBuilder();
        theString.append("latitude");
        theString.append(": ");
        theString.append(latitude == null ? "null" : latitude.toString());
        theString.append(" ");
        theString.append("longitude");
        theString.append(": ");
        theString.append(longitude == null ? "null" : longitude.toString() );
        theString.append(" ");
        theString.append("radius");
        theString.append(": ");
        theString.append(radius == null ? "null" : radius.toString());
        theString.append(" ");
		theString.append("enteredAt");
        theString.append(": ");
        theString.append(enteredAt == null ? "null" : enteredAt.toString());
        theString.append(" ");
		theString.append("exitedAt");
        theString.append(": ");
        theString.append(exitedAt == null ? "null" : exitedAt.toString() );
        return theString.toString();
    }
    
    public String formatDate(Date date) {
    	// A fresh formatter is used per call because SimpleDateFormat is not thread-safe. 'Z' is
    	// literal text, so the time is in UTC. A null date is logged and returns "".
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    	format.setTimeZone(TimeZone.getTimeZone("UTC"));
    	try {
    	    // For example, 1500 ms after the epoch formats as 1970-01-01T00:00:01.500Z.
    	    return format.format(date);
    	} catch (Exception e) {
    	    Log.e("AnalyticsGen", "Error occured while parsing Date to String", e);
    	    return "";
    	}
    }
    // KEEP METHODS END

}
