/*
 * Holds one analytics event: a type, a free-form details string, the time it fired, the time it
 * was uploaded and a database id. The two-argument constructor sets the trigger time from the
 * current clock and leaves the upload time null. toJSON parses the details string into a JSON
 * object and adds a UTC triggered_at stamp from formatDate. Equality and hashing look only at type
 * and details, so the same event fired twice compares equal whatever its times.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Event  {

    
	@SuppressWarnings("unused")
	private Long id;
    /**
     * Set from the clock by the two-argument constructor; it is the only time toJSON writes.
     */
    private Date triggeredAt;
    /**
     * Null after the two-argument constructor; toJSON, equals and toString ignore it.
     */
    private Date uploadedAt;
    private String eventType;
    private String eventDetails;

    public Event() {
    }

    public Event(Long id) {
        this.id = id;
    }

    public Event(Long id, Date triggeredAt, Date uploadedAt, String eventType, String eventDetails) {
        this.id = id;
        this.triggeredAt = triggeredAt;
        this.uploadedAt = uploadedAt;
        this.eventType = eventType;
        this.eventDetails = eventDetails;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getTriggeredAt() {
        return triggeredAt;
    }

    public void setTriggeredAt(Date triggeredAt) {
        this.triggeredAt = triggeredAt;
    }

    public Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventDetails() {
        return eventDetails;
    }

    public void setEventDetails(String eventDetails) {
        this.eventDetails = eventDetails;
    }

    // KEEP METHODS - put your custom methods here
    public Event(String eventType, String eventDetails) {
    	this.triggeredAt = new Date();
    	this.uploadedAt = null;
    	this.eventType = eventType;
    	this.eventDetails = eventDetails;
    }
    
   
    /**
     * The details string must be JSON object text because it becomes the body of the result; text
     * that does not parse throws JSONException, and any triggered_at key already in the details is
     * overwritten.
     */
    public JSONObject toJSON() throws JSONException{
    	JSONObject jsonObject = new JSONObject(this.getEventDetails());
    	jsonObject.put("triggered_at", this.formatDate(this.getTriggeredAt()));
    	return jsonObject;
    }
    
    /*
    * Two events represent same event if their attibutes are same
    */
    @Override
    public boolean equals(Object obj){
    	if(!(obj instanceof Event)){
    		return false;
    	}
    	Event thatEvent = (Event) obj;
    	// Compares type and details, with null matching only null; the id and both times are
    	// ignored.
    	return ((thatEvent.eventType == null ? this.eventType == null : thatEvent.eventType.equals(this.eventType)) &&
    			(thatEvent.eventDetails == null ? this.eventDetails == null : thatEvent.eventDetails.equals(this.eventDetails)));
    }

    @Override
    public int hashCode() {
    	// Hashes the same two fields that equals reads, so equal events have equal hash codes.
    	return Arrays.hashCode(new Object[]{eventType, eventDetails});
    }

    @Override
    public String toString(){
    	// Leaves out id and uploadedAt; a missing field prints as the word null.
    	StringBuilder theString = new StringBuilder();
    	theString.append("eventType");
        theString.append(": ");
        theString.append(eventType == null ? "null" : eventType.toString() );
        theString.append(" ");
		theString.append("eventDetails");
        theString.append(": ");
        theString.append(eventDetails == null ? "null" : eventDetails.toString() );
        theString.append(" ");
		theString.append("triggeredAt");
        theString.append(": ");
        theString.append(triggeredAt == null ? "null" : triggeredAt.toString() );
        return theString.toString();
    }
    
    public String formatDate(Date date) {
    	// A new formatter is built per call because SimpleDateFormat is not thread-safe. The 'Z'
    	// is a quoted literal, not a zone offset, so fields are rendered in UTC.
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    	format.setTimeZone(TimeZone.getTimeZone("UTC"));
    	try {
    	    // For example, a Date of 0 ms since the epoch becomes 1970-01-01T00:00:00.000Z.
    	    return format.format(date);
    	} catch (Exception e) {
    	    // Returning an empty string keeps toJSON from failing on a bad date, and the field is
    	    // then sent as "".
    	    Log.e("AnalyticsGen", "Error occured while parsing Date to String", e);
    	    return "";
    	}
    }

    // KEEP METHODS END

}
