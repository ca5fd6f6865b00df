/*
 * Maps the Event entity to the EVENT table, which has five columns: an autoincrement key, two
 * timestamps and two text fields. Dates are stored as epoch milliseconds in INTEGER columns and
 * turned back into Date on read. A null field is stored as SQL NULL and read back as null.
 * Property ordinals, bind indices and cursor offsets all follow one column order, so bindValues(),
 * both readEntity() methods and createTable() must change together.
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
 * DAO for table EVENT.
*/
public class EventDao extends AbstractDao<Event, Long> {

    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is the column position: it equals the cursor offset and is one less than the
         * statement's bind index. "_id" is the key column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TriggeredAt = new Property(1, Date.class, "triggeredAt", false, "TRIGGERED_AT");
        public final static Property UploadedAt = new Property(2, Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property EventType = new Property(3, String.class, "eventType", false, "EVENT_TYPE");
        public final static Property EventDetails = new Property(4, String.class, "eventDetails", false, "EVENT_DETAILS");
    };


    public EventDao(DaoConfig config) {
        super(config);
    }
    
    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Callers pass true to skip creation when EVENT already exists, and false to make a
        // duplicate create fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite assign the row id when _id is NULL and never reuse ids of
        // deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "'EVENT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TRIGGERED_AT' INTEGER," + // 1: triggeredAt
                "'UPLOADED_AT' INTEGER," + // 2: uploadedAt
                "'EVENT_TYPE' TEXT," + // 3: eventType
                "'EVENT_DETAILS' TEXT);"); // 4: eventDetails
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EVENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Event entity) {
        // Clearing first makes every null field below bind as NULL instead of keeping a value from
        // an earlier entity bound to the same statement.
        stmt.clearBindings();
 
        // A null id is left unbound, so the insert stores NULL and SQLite assigns the next row id.
        Long id = entity.getId();
        if (id != null) {
            // SQLite bind indices start at 1, so ordinal 0 binds at index 1.
            stmt.bindLong(1, id);
        }
 
        Date triggeredAt = entity.getTriggeredAt();
        if (triggeredAt != null) {
            // Stored as epoch milliseconds, so a Date 1500 ms after the epoch is stored as 1500.
            stmt.bindLong(2, triggeredAt.getTime());
        }
 
        Date uploadedAt = entity.getUploadedAt();
        if (uploadedAt != null) {
            stmt.bindLong(3, uploadedAt.getTime());
        }
 
        String eventType = entity.getEventType();
        if (eventType != null) {
            stmt.bindString(4, eventType);
        }
 
        String eventDetails = entity.getEventDetails();
        if (eventDetails != null) {
            stmt.bindString(5, eventDetails);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns start in the cursor row, which lets the same
        // reader work inside joined rows; the key is always the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Event readEntity(Cursor cursor, int offset) {
        // The arguments follow the column order 0 to 4 and turn each SQL NULL into a Java null.
        Event entity = new Event( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)), // triggeredAt
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)), // uploadedAt
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // eventType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // eventDetails
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Overwrites every field of the given entity, including setting fields back to null where
        // the columns are NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTriggeredAt(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setUploadedAt(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setEventType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEventDetails(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Event entity, long rowId) {
        // Copies the row id SQLite chose back into the entity; the first insert into an empty
        // EVENT table gets 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Event entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base DAO that Event rows may be updated in place by their key.
        return true;
    }
    
}
