/*
 * Keeps beacon sessions in a SQLite "sessions" table, with one row per beacon identity within a
 * team. A sighting either inserts a row whose first and last detection times are equal, or updates
 * the matching row. A row is stale when its last_detected_at is at or before a given instant. The
 * find and delete methods share that filter and the team scope, so an upload deletes the rows it
 * read up to that time.
 */
package com.radiusnetworks.statuskit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.radiusnetworks.statuskit.db.BeaconSession;
import com.radiusnetworks.statuskit.db.CursorIterator;
import com.radiusnetworks.statuskit.db.SQLiteSessionsDatabase;

import java.util.Calendar;
import java.util.Iterator;

final class SQLiteSessionStore implements SessionStore<BeaconSession> {

    /**
     * Turns a query cursor into an iterator of BeaconSession, converting each row's values in
     * turn.
     */
    static class SessionIterator extends CursorIterator {
        public SessionIterator(Cursor cursor) {
            super(cursor);
        }

        protected BeaconSession toSession(ContentValues values) {
            return BeaconSession.valueOf(values);
        }

        @Override
        protected Object valueOf(ContentValues values) {
            return toSession(values);
        }

    }

    /**
     * Columns returned for stale sessions; _id and hash_code are not part of the upload.
     */
    private static final String[] SESSION_COLUMNS = {
        "team_id",
            "type_code",
            "identifiers",
            "hardware_address",
            "battery_level",
            "first_detected_at",
            "last_detected_at"
    };

    private static final String[] ID_PROJECTION = {
        "_id"
    };

    private static final String NULL_COLUMN_HACK = null;

    private final String beaconWhere;

    private final SQLiteSessionsDatabase database;

    private final String staleWhere;

    private final String teamArg;

    private final String teamWhere;

    private final Integer teamId;

    SQLiteSessionStore(Context context, Integer teamId) {
        this.teamId = teamId;
        this.database = new SQLiteSessionsDatabase(context);
        // With no team, rows with a null team_id match. The placeholder still needs an argument,
        // so teamArg is an empty string, which also matches team_id=''.
        this.teamWhere = teamId == null
            ? "(team_id IS NULL OR team_id=?)"
            : "team_id=?";
        this.teamArg = teamId == null ? "" : String.valueOf(teamId);
        this.staleWhere = "last_detected_at<=?" +
                " AND " + teamWhere;
        // Matches a beacon by type and identifiers hash. findSessionId appends the
        // hardware-address clause, so the arguments are bound in the order type, hash, team,
        // address.
        this.beaconWhere = "type_code=?" +
                " AND hash_code=?" +
                " AND " + teamWhere;
    }

    @Override
    public Iterator<BeaconSession> findStaleSessions(Calendar timestamp) {
        // Rows come oldest first by first detection. The cursor stays open for the returned
        // iterator to read.
        Cursor cursor = database.getReadableDatabase().query(
                "sessions",
                SESSION_COLUMNS,
                staleWhere,
                new String[]{String.valueOf(timestamp.getTimeInMillis()), teamArg},
                null,
                null,
                "first_detected_at ASC"
        );
        return new SessionIterator(cursor);
    }

    @Override
    public void recordSighting(TrackableBeacon beacon, Calendar timestamp) {
        long sightingTimestamp = timestamp.getTimeInMillis();
        // Looking up an existing row first lets repeated sightings extend one session instead of
        // adding new rows.
        Long id = findSessionId(beacon);
        if (id == null) {
            insertSession(beacon, sightingTimestamp);
        }
        else {
            updateSession(id, beacon, sightingTimestamp);
        }
    }

    @Override
    public void deleteStaleSessions(Calendar timestamp) {
        // Removes this team's rows last seen at or before the timestamp. The uploader passes its
        // attempt time here, so the rows it read for upload are the ones removed.
        database.getWritableDatabase().delete(
                "sessions",
                staleWhere,
                new String[]{ String.valueOf(timestamp.getTimeInMillis()), teamArg }
        );
    }

    private Long findSessionId(TrackableBeacon beacon) {
        Long id = null;
        String hwAddress = beacon.getHardwareAddress();
        String where = beaconWhere;
        // A beacon with no hardware address matches rows whose address is null or empty. The
        // address is bound as an empty string so the argument count stays fixed.
        if (hwAddress == null) {
            where += " AND (hardware_address";
            where += " IS NULL OR hardware_address=?)";
            hwAddress = "";
        }
        else {
            where += " AND hardware_address=?";
        }
        Cursor results = database.getReadableDatabase().query(
                "sessions",
                ID_PROJECTION,
                where,
                new String[]{
                        String.valueOf(beacon.getTypeCode()),
                        String.valueOf(beacon.getIdentifiers().hashCode()),
                        this.teamArg,
                        hwAddress
                },
                null,
                null,
                null);
        // Only the first match is used if several rows qualify; null means the beacon has no
        // session yet.
        if (results.moveToFirst()) {
            id = results.getLong(0);
        }
        results.close();
        return id;
    }

    private void insertSession(TrackableBeacon beacon, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("team_id", teamId);
        values.put("type_code", beacon.getTypeCode());
        // hash_code holds the identifiers' hashCode so findSessionId can match on a single column.
        // team_id is stored as null when no team is set.
        values.put("hash_code", beacon.getIdentifiers().hashCode());
        values.put("identifiers", BeaconSession.valueOfIdentifiers(beacon.getIdentifiers()));
        values.put("battery_level", beacon.getBatteryLevel());
        values.put("hardware_address", beacon.getHardwareAddress());

        values.put("first_detected_at", timestamp);
        values.put("last_detected_at", timestamp);

        database.getWritableDatabase().insert(
                "sessions",
                NULL_COLUMN_HACK,
                values
        );
    }

    /**
     * Only the battery level and last detection time change. The first detection time stays as
     * inserted, so the session spans from the first sighting to the latest.
     */
    private void updateSession(Long id, TrackableBeacon beacon, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("battery_level", beacon.getBatteryLevel());

        values.put("last_detected_at", timestamp);

        database.getWritableDatabase().update(
                "sessions",
                values,
                "_id=?",
                new String[]{ String.valueOf(id) }
        );
    }

}
