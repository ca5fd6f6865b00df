/*
 * Stores RegionSession objects in the SQLite table REGION_SESSION, keyed by the Long id, in the
 * same pattern as GeoRegionSessionDao. The Properties ordinals, createTable columns, bindValues
 * slots and cursor offsets follow one order, dates are epoch milliseconds, and null fields become
 * SQL NULL. Unlike that DAO, it keeps the DaoSession and hands it to every entity it attaches.
 * This lets a RegionSession load its beacon sessions lazily and call delete, update and refresh on
 * itself. Region major and minor are stored as INTEGER and read back with getInt.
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
 * DAO for table REGION_SESSION.
*/
public class RegionSessionDao extends AbstractDao<RegionSession, Long> {

    public static final String TABLENAME = "REGION_SESSION";

    /**
     * Properties of entity RegionSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 6 must match the column order in createTable and the offsets read in
         * readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EnteredAt = new Property(1, Date.class, "enteredAt", false, "ENTERED_AT");
        public final static Property ExitedAt = new Property(2, Date.class, "exitedAt", false, "EXITED_AT");
        public final static Property UploadedAt = new Property(3, Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property RegionMajor = new Property(4, Integer.class, "regionMajor", false, "REGION_MAJOR");
        public final static Property RegionMinor = new Property(5, Integer.class, "regionMinor", false, "REGION_MINOR");
        public final static Property RegionUUID = new Property(6, String.class, "regionUUID", false, "REGION_UUID");
    };

    /**
     * Stays null when the one-argument constructor is used; attached entities then get a null
     * session, so delete, update, refresh and an unloaded getBeaconSessionList throw DaoException.
     */
    private DaoSession daoSession;

    public RegionSessionDao(DaoConfig config) {
        super(config);
    }
    
    public RegionSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // REGION_UUID is TEXT because the entity keeps the UUID in its string form.
        db.execSQL("CREATE TABLE " + constraint + "'REGION_SESSION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ENTERED_AT' INTEGER," + // 1: enteredAt
                "'EXITED_AT' INTEGER," + // 2: exitedAt
                "'UPLOADED_AT' INTEGER," + // 3: uploadedAt
                "'REGION_MAJOR' INTEGER," + // 4: regionMajor
                "'REGION_MINOR' INTEGER," + // 5: regionMinor
                "'REGION_UUID' TEXT);"); // 6: regionUUID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'REGION_SESSION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RegionSession entity) {
        // Clears earlier bindings so that a null field in this row is written as NULL rather than
        // keeping the previous row's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // An unbound id lets SQLite assign the key on insert.
            stmt.bindLong(1, id);
        }
 
        Date enteredAt = entity.getEnteredAt();
        if (enteredAt != null) {
            // For example, an entry 2500 ms after the epoch is stored as 2500.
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
 
        Integer regionMajor = entity.getRegionMajor();
        if (regionMajor != null) {
            // The Integer is widened to long for binding, and the SQLite INTEGER column holds it
            // unchanged.
            stmt.bindLong(5, regionMajor);
        }
 
        Integer regionMinor = entity.getRegionMinor();
        if (regionMinor != null) {
            stmt.bindLong(6, regionMinor);
        }
 
        String regionUUID = entity.getRegionUUID();
        if (regionUUID != null) {
            stmt.bindString(7, regionUUID);
        }
    }

    /**
     * Called by the base class when it attaches an entity; after the base step it injects the
     * session that the entity's lazy beacon list and its delete, update and refresh methods need.
     */
    @Override
    protected void attachEntity(RegionSession entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, starting at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RegionSession readEntity(Cursor cursor, int offset) {
        // Checks isNull before each getter so that NULL columns become Java null; the beacon
        // session list is left unset and is queried on first access.
        RegionSession entity = new RegionSession( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)), // enteredAt
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)), // exitedAt
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // uploadedAt
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // regionMajor
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // regionMinor
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // regionUUID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RegionSession entity, int offset) {
        // Overwrites every field of an existing instance, so columns read as NULL clear the old
        // values; a cached beacon list is not reset here.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEnteredAt(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setExitedAt(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setUploadedAt(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setRegionMajor(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setRegionMinor(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setRegionUUID(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RegionSession entity, long rowId) {
        // Puts the new row id on the entity so that later update, delete and refresh calls address
        // that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RegionSession entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Allows stored rows to be updated, which RegionSession.update relies on.
        return true;
    }

}
