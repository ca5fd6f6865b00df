/*
 * Maps BeaconSession entities to the BEACON_SESSION SQLite table for greenDAO: it creates and
 * drops the table, binds entity fields to insert and update statements, and rebuilds entities from
 * cursor rows. Column positions are fixed by the Properties ordinals, and bindValues, readEntity
 * and createTable follow that same order. The deep-load methods join each row to its
 * REGION_SESSION row and read both entities from one cursor, which needs the DaoSession from the
 * two-argument constructor. A cached parameterised query also serves the region session's list of
 * beacon sessions.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BeaconSessionDao extends AbstractDao<BeaconSession, Long> {

    public static final String TABLENAME = "BEACON_SESSION";

    /**
     * Properties of entity BeaconSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals are the cursor column offsets used in readEntity; statement bind positions are
         * one higher because SQLite binding is 1-based, e.g. beaconUUID at ordinal 6 binds to
         * position 7.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FirstDetectedAt = new Property(1, Date.class, "firstDetectedAt", false, "FIRST_DETECTED_AT");
        public final static Property LastDetectedAt = new Property(2, Date.class, "lastDetectedAt", false, "LAST_DETECTED_AT");
        public final static Property UploadedAt = new Property(3, Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property BeaconMajor = new Property(4, Integer.class, "beaconMajor", false, "BEACON_MAJOR");
        public final static Property BeaconMinor = new Property(5, Integer.class, "beaconMinor", false, "BEACON_MINOR");
        public final static Property BeaconUUID = new Property(6, String.class, "beaconUUID", false, "BEACON_UUID");
        public final static Property RegionSessionId = new Property(7, Long.class, "regionSessionId", false, "REGION_SESSION_ID");
    }

    /**
     * Null under the one-argument constructor; getSelectDeep and loadCurrentDeep call through it,
     * so deep loading needs the two-argument constructor.
     */
    private DaoSession daoSession;


    public BeaconSessionDao(DaoConfig config) {
        super(config);
    }
    
    public BeaconSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Dates are stored as INTEGER epoch milliseconds, and no column is NOT NULL, so every
        // field may be null.
        db.execSQL("CREATE TABLE " + constraint + "'BEACON_SESSION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'FIRST_DETECTED_AT' INTEGER," + // 1: firstDetectedAt
                "'LAST_DETECTED_AT' INTEGER," + // 2: lastDetectedAt
                "'UPLOADED_AT' INTEGER," + // 3: uploadedAt
                "'BEACON_MAJOR' INTEGER," + // 4: beaconMajor
                "'BEACON_MINOR' INTEGER," + // 5: beaconMinor
                "'BEACON_UUID' TEXT," + // 6: beaconUUID
                "'REGION_SESSION_ID' INTEGER);"); // 7: regionSessionId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BEACON_SESSION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BeaconSession entity) {
        // The statement may be reused, and a null field is simply left unbound; clearing first
        // makes it NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so the AUTOINCREMENT key assigns one on insert.
            stmt.bindLong(1, id);
        }
 
        Date firstDetectedAt = entity.getFirstDetectedAt();
        if (firstDetectedAt != null) {
            // Dates are written as getTime() milliseconds, the inverse of new
            // Date(cursor.getLong(...)) in readEntity.
            stmt.bindLong(2, firstDetectedAt.getTime());
        }
 
        Date lastDetectedAt = entity.getLastDetectedAt();
        if (lastDetectedAt != null) {
            stmt.bindLong(3, lastDetectedAt.getTime());
        }
 
        Date uploadedAt = entity.getUploadedAt();
        if (uploadedAt != null) {
            stmt.bindLong(4, uploadedAt.getTime());
        }
 
        Integer beaconMajor = entity.getBeaconMajor();
        if (beaconMajor != null) {
            stmt.bindLong(5, beaconMajor);
        }
 
        Integer beaconMinor = entity.getBeaconMinor();
        if (beaconMinor != null) {
            stmt.bindLong(6, beaconMinor);
        }
 
        String beaconUUID = entity.getBeaconUUID();
        if (beaconUUID != null) {
            stmt.bindString(7, beaconUUID);
        }
 
        Long regionSessionId = entity.getRegionSessionId();
        if (regionSessionId != null) {
            stmt.bindLong(8, regionSessionId);
        }
    }

    @Override
    protected void attachEntity(BeaconSession entity) {
        super.attachEntity(entity);
        // Gives each entity greenDAO attaches through this DAO the session it needs for lazy
        // relations and the delete, update and refresh shortcuts.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, so the same code reads plain
        // rows and joined rows.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BeaconSession readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a NULL column becomes null rather than a
        // primitive default.
        BeaconSession entity = new BeaconSession( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)), // firstDetectedAt
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)), // lastDetectedAt
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // uploadedAt
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // beaconMajor
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // beaconMinor
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // beaconUUID
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // regionSessionId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BeaconSession entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFirstDetectedAt(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setLastDetectedAt(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setUploadedAt(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setBeaconMajor(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setBeaconMinor(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setBeaconUUID(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRegionSessionId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BeaconSession entity, long rowId) {
        // Copies the new SQLite row id into the entity so it can later be updated or deleted.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BeaconSession entity) {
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
    
    private String selectDeep;
    
    protected String getSelectDeep() {
        // Built once and cached: this table's columns under alias T, then the region session
        // columns under T0, the order loadCurrentDeep relies on.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getRegionSessionDao().getAllColumns());
            builder.append(" FROM BEACON_SESSION T");
            // A LEFT JOIN keeps beacon sessions with no matching region session, whose T0 columns
            // are then NULL; the trailing space lets callers append a WHERE clause directly.
            builder.append(" LEFT JOIN REGION_SESSION T0 ON T.'REGION_SESSION_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected BeaconSession loadCurrentDeep(Cursor cursor, boolean lock) {
        BeaconSession entity = loadCurrent(cursor, 0, lock);
        // Region session columns start right after this table's eight, so offset is 8.
        int offset = getAllColumns().length;

        RegionSession regionSession = loadCurrentOther(daoSession.getRegionSessionDao(), cursor, offset);
        // setBeaconSession also marks the relation loaded, so getBeaconSession will not query
        // again.
        entity.setBeaconSession(regionSession);

        return entity;    
    }

    public BeaconSession loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a bound argument rather than concatenated into the SQL.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new BeaconSession objects. */
    public List<BeaconSession> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<BeaconSession> list = new ArrayList<BeaconSession>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop, with room reserved for count
            // entries; the finally block unlocks it even if reading a row throws.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }    
    
    /**
     * Closes the cursor even if reading a row throws.
     */
    protected List<BeaconSession> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<BeaconSession> queryDeep(String where, String... selectionArg) {
        // where is appended as raw SQL after the join, so it must start with its own keyword and
        // name columns by the T or T0 alias, e.g. "WHERE T.BEACON_MINOR=?" with one selection
        // argument.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

    /** Internal query to resolve the "beaconSessions" to-many relationship of RegionSession. */
    public List<BeaconSession> _queryRegionSession_BeaconSessionList(Long regionSessionId) {
        // The query is built once under the DAO lock with a placeholder parameter;
        // forCurrentThread then gives each thread its own copy, so setting the real parameter does
        // not affect other threads.
        synchronized (this) {
            if (regionSessionBeaconsQuery == null) {
                QueryBuilder<BeaconSession> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.RegionSessionId.eq(null));
                regionSessionBeaconsQuery = queryBuilder.build();
            }
        }
        Query<BeaconSession> query = regionSessionBeaconsQuery.forCurrentThread();
        // Parameter 0 is the single RegionSessionId condition added when the query was built.
        query.setParameter(0, regionSessionId);
        return query.list();
   }
    private Query<BeaconSession> regionSessionBeaconsQuery;

}
