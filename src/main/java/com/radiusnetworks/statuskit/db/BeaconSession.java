/*
 * Holds one detected beacon as a session record and converts it among four forms: a database row
 * given as ContentValues or a Cursor, a live TrackableBeacon stamped with the current time, and a
 * JSON object. In the row, identifiers are kept as JSON array text. In memory, the first three
 * identifiers are also kept apart as uuid, major and minor, which toJSONObject writes out. The
 * Calendar and list getters hand out copies, so stored state can't be changed from outside.
 */
package com.radiusnetworks.statuskit.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.radiusnetworks.statuskit.TrackableBeacon;
import com.radiusnetworks.statuskit.api.Timestamps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconSession implements TrackableBeacon {

    /**
     * Parses JSON array text such as [x, 1, 2] into a list of its elements, in order. Invalid text
     * is printed and yields an empty list, so callers never get a parse exception.
     */
    public static List<Object> identifiersFromValue(String value) {
        final List<Object> array = new ArrayList<Object>();
        try {
            final JSONArray json = new JSONArray(value);
            for (int i = 0; i < json.length(); i++) {
                array.add(json.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    private BeaconSession() {
        // Private constructor. Use the static methods below.
    }

    // TrackableBeacon

    private int typeCode;
    private List<Object> identifiers;
    private String hardwareAddress;
    private Integer batteryLevel;

    // Timing

    private Calendar firstDetectedAt;
    /**
     * Both times may be one shared Calendar instance (see the device and JSON factories); the
     * getters clone them, so the sharing never shows outside.
     */
    private Calendar lastDetectedAt;

    // Relationship

    private Integer teamId;

    // Helpers: UUID, Major, Minor
    private Object uuid;
    private Object major;
    private Object minor;

    /**
     * With fewer than three identifiers the helpers stay null, and toJSONObject then leaves those
     * keys out, since JSONObject.put with a null value removes the key. Identifiers past the third
     * are ignored here.
     */
    private void assignIdentifierParts() {
        if (identifiers.size() > 2) {
            uuid = identifiers.get(0);
            major = identifiers.get(1);
            minor = identifiers.get(2);
        }
    }

    /**
     * Uses the table's column names; the two times come back from epoch milliseconds into
     * Calendars.
     */
    public static BeaconSession valueOf(ContentValues row) {
        final BeaconSession obj = new BeaconSession();
        obj.teamId = row.getAsInteger("team_id");
        obj.typeCode = row.getAsInteger("type_code");
        obj.identifiers = identifiersFromValue(row.getAsString("identifiers"));
        obj.hardwareAddress = row.getAsString("hardware_address");
        obj.firstDetectedAt = Calendar.getInstance();
        obj.firstDetectedAt.setTimeInMillis(row.getAsLong("first_detected_at"));
        obj.lastDetectedAt = Calendar.getInstance();
        obj.lastDetectedAt.setTimeInMillis(row.getAsLong("last_detected_at"));
        obj.batteryLevel = row.getAsInteger("battery_level");
        obj.assignIdentifierParts();
        return obj;
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved it onto a row. Each
     * column sits in its own block so the name index can be reused.
     */
    public static BeaconSession valueOf(Cursor cursor) {
        final BeaconSession obj = new BeaconSession();
        {
            int index = cursor.getColumnIndex("team_id");
            // SQL NULL is checked first, so a missing team stays null instead of being read as a
            // number.
            obj.teamId = cursor.isNull(index) ? null : cursor.getInt(index);
        }
        {
            int index = cursor.getColumnIndex("type_code");
            obj.typeCode = cursor.getInt(index);
        }
        {
            int index = cursor.getColumnIndex("identifiers");
            obj.identifiers = identifiersFromValue(cursor.getString(index));
        }
        {
            int index = cursor.getColumnIndex("hardware_address");
            obj.hardwareAddress = cursor.getString(index);
        }
        {
            int index = cursor.getColumnIndex("first_detected_at");
            obj.firstDetectedAt = Calendar.getInstance();
            obj.firstDetectedAt.setTimeInMillis(cursor.getLong(index));
        }
        {
            int index = cursor.getColumnIndex("last_detected_at");
            obj.lastDetectedAt = Calendar.getInstance();
            obj.lastDetectedAt.setTimeInMillis(cursor.getLong(index));
        }
        {
            int index = cursor.getColumnIndex("battery_level");
            obj.batteryLevel = cursor.isNull(index) ? null : cursor.getInt(index);
        }
        obj.assignIdentifierParts();
        return obj;
    }

    /**
     * Starts a session for a device seen now: first and last detection share one Calendar for the
     * current time.
     */
    public static BeaconSession valueOf(Integer organizationID, TrackableBeacon device) {
        final BeaconSession obj = new BeaconSession();
        final Calendar now = Calendar.getInstance();
        obj.teamId = organizationID;
        obj.typeCode = device.getTypeCode();
        obj.identifiers = device.getIdentifiers();
        obj.hardwareAddress = device.getHardwareAddress();
        obj.batteryLevel = device.getBatteryLevel();
        obj.firstDetectedAt = now;
        obj.lastDetectedAt = now;
        obj.assignIdentifierParts();
        return obj;
    }

    /**
     * Reads the shape written by toJSONObject. Only last_seen is carried, so the first and last
     * detection times start out equal. Keys that toJSONObject leaves out read as null, and the
     * identifiers are rebuilt from uuid, major and minor when they are there.
     */
    public static BeaconSession valueOf(JSONObject json) throws JSONException, ParseException {
        final BeaconSession obj = new BeaconSession();
        obj.typeCode = json.getInt("type_code");
        obj.uuid = json.opt("uuid");
        obj.major = json.opt("major");
        obj.minor = json.opt("minor");
        // Without a uuid the list stays empty; otherwise it is always three long, with a missing
        // major or minor held as null.
        obj.identifiers = obj.uuid == null ? new ArrayList<Object>()
                : new ArrayList<Object>(Arrays.asList(obj.uuid, obj.major, obj.minor));
        obj.hardwareAddress = json.optString("hardware_address", null);
        obj.batteryLevel = (Integer) json.opt("battery_level");
        obj.lastDetectedAt = Timestamps.parse(json.getString("last_seen"));
        obj.firstDetectedAt = obj.lastDetectedAt;
        return obj;
    }

    /**
     * Inverse of identifiersFromValue: a list of "a", 1, 2 becomes the text ["a",1,2].
     */
    public static String valueOfIdentifiers(List<Object> identifiers) {
        final JSONArray values = new JSONArray(identifiers);
        return values.toString();
    }

    // interface TrackableBeacon

    @Override
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public Calendar getFirstDetectedAt() {
        return (Calendar) firstDetectedAt.clone();
    }

    @Override
    public String getHardwareAddress() {
        return hardwareAddress;
    }

    /**
     * Equal identifier lists in the same order give the same value.
     */
    public int getHashCode() {
        return identifiers.hashCode();
    }

    @Override
    public List<Object> getIdentifiers() {
        return new ArrayList<Object>(identifiers);
    }

    public Calendar getLastDetectedAt() {
        return (Calendar) lastDetectedAt.clone();
    }

    public Integer getTeamId() {
        return teamId;
    }

    @Override
    public int getTypeCode() {
        return typeCode;
    }

    /**
     * Writes the shape valueOf(JSONObject) reads; the team id and first detection time are left
     * out, and last_seen is formatted by Timestamps.
     */
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("type_code", typeCode);
        json.put("uuid", uuid);
        json.put("major", major);
        json.put("minor", minor);
        json.put("hardware_address", hardwareAddress);
        json.put("battery_level", batteryLevel);
        json.put("last_seen", Timestamps.valueOf(lastDetectedAt));
        return json;
    }
}
