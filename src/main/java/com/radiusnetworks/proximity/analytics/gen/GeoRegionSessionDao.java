/*
 * Stores GeoRegionSession objects in the SQLite table GEO_REGION_SESSION through greenDAO's
 * AbstractDao, keyed by the Long id. The Properties ordinals, the column order in createTable, the
 * 1-based statement slots in bindValues and the cursor offsets in both readEntity methods follow
 * one sequence, id through regionId, so a column that is added or moved must change all four
 * together. Dates are stored as epoch milliseconds in INTEGER columns and doubles in REAL columns.
 * A null field is left unbound and so stored as SQL NULL, and reads map NULL back to Java null.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table GEO_REGION_SESSION.
*/
public class GeoRegionSessionDao extends AbstractDao<GeoRegionSession, Long> {

    /**
     * Matches the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "GEO_REGION_SESSION";

    /**
     * Properties of entity GeoRegionSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's ordinal and the last is its SQL name; Id is the only
         * property flagged as primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EnteredAt = new Property(1, Date.class, "enteredAt", false, "ENTERED_AT");
        public final static Property ExitedAt = new Property(2, Date.class, "exitedAt", false, "EXITED_AT");
        public final static Property UploadedAt = new Property(3, Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property Latitude = new Property(4, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(5, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Radius = new Property(6, Double.class, "radius", false, "RADIUS");
        public final static Property RegionId = new Property(7, String.class, "regionId", false, "REGION_ID");
    };


    public GeoRegionSessionDao(DaoConfig config) {
        super(config);
    }
    
    public GeoRegionSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, which does
        // nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT lets SQLite assign _id when none is bound, and stops ids from being reused
        // after deletes.
        db.execSQL("CREATE TABLE " + constraint + "'GEO_REGION_SESSION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ENTERED_AT' INTEGER," + // 1: enteredAt
                "'EXITED_AT' INTEGER," + // 2: exitedAt
                "'UPLOADED_AT' INTEGER," + // 3: uploadedAt
                "'LATITUDE' REAL," + // 4: latitude
                "'LONGITUDE' REAL," + // 5: longitude
                "'RADIUS' REAL," + // 6: radius
                "'REGION_ID' TEXT);"); // 7: regionId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GEO_REGION_SESSION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GeoRegionSession entity) {
        // The statement can be reused across rows, so earlier bindings are cleared first;
        // otherwise a null field would keep the previous row's value instead of becoming NULL.
        stmt.clearBindings();
 
        // A null id leaves slot 1 unbound, so SQLite chooses the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Date enteredAt = entity.getEnteredAt();
        if (enteredAt != null) {
            // Stored as milliseconds since the epoch; for example, a Date one second after the
            // epoch is written as 1000.
            stmt.bindLong(2, enteredAt.getTime());
        }
 
        Date exitedAt = entity.getExitedAt();
        if (exitedAt != null) {
            stmt.bindLong(3, exitedAt.getTime());
        }
 
        Date uploadedAt = entity.getUploadedAt();
        if (uploadedAt != null) {
            stmt.bindLong(4, uploadedAt.getTime());
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(5, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(6, longitude);
        }
 
        Double radius = entity.getRadius();
        if (radius != null) {
            stmt.bindDouble(7, radius);
        }
 
        String regionId = entity.getRegionId();
        if (regionId != null) {
            stmt.bindString(8, regionId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns start in the cursor row, and the key is the
        // first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GeoRegionSession readEntity(Cursor cursor, int offset) {
        // Builds a new entity from eight consecutive columns, checking isNull before each getter
        // so that a NULL column becomes Java null rather than a number.
        GeoRegionSession entity = new GeoRegionSession( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)), // enteredAt
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)), // exitedAt
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // uploadedAt
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // latitude
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // longitude
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // radius
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // regionId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GeoRegionSession entity, int offset) {
        // Uses the same mapping but overwrites an existing instance, so columns read as NULL also
        // clear the old values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEnteredAt(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setExitedAt(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setUploadedAt(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setLatitude(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setLongitude(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setRadius(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setRegionId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GeoRegionSession entity, long rowId) {
        // Copies the SQLite row id into the entity so that later update and delete calls can find
        // the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GeoRegionSession entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
