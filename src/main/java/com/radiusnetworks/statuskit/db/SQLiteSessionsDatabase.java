/*
 * Opens tracked_sessions.db through SQLiteOpenHelper and creates the single sessions table, with
 * column names from TrackedSessionsContract. Times and the hash code are stored as INTEGER, and
 * identifiers and hardware address as TEXT.
 */
package com.radiusnetworks.statuskit.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.radiusnetworks.statuskit.db.TrackedSessionsContract.Session;

public class SQLiteSessionsDatabase extends SQLiteOpenHelper {
  public static final int DATABASE_VERSION = 1;
  public static final String DATABASE_NAME = "tracked_sessions.db";

  public SQLiteSessionsDatabase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The table name is written here as a literal, while onUpgrade drops Session.TABLE_NAME, so
    // the two must be changed together.
    final String table = "CREATE TABLE sessions (" +
      Session._ID + " INTEGER PRIMARY KEY," +
      Session.COLUMN_NAME_TEAM_ID + " INTEGER," +
      Session.COLUMN_NAME_IDENTIFIERS + " TEXT," +
      Session.COLUMN_NAME_HASH_CODE + " INTEGER," +
      Session.COLUMN_NAME_TYPE_CODE + " INTEGER," +
      Session.COLUMN_NAME_BATTERY_LEVEL + " INTEGER," +
      Session.COLUMN_NAME_HARDWARE_ADDRESS + " TEXT," +
      Session.COLUMN_NAME_FIRST_DETECTED_AT + " INTEGER," +
      Session.COLUMN_NAME_LAST_DETECTED_AT + " INTEGER" +
    ")";
    db.execSQL(table);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(SQLiteSessionsDatabase.class.getSimpleName(),
      "Upgrading database from version " + oldVersion + " to " + newVersion +
        ", which will destroy all old data");
    // Raising DATABASE_VERSION drops and recreates the table, so stored sessions are lost rather
    // than migrated.
    db.execSQL("DROP TABLE IF EXISTS " + Session.TABLE_NAME);
    onCreate(db);
  }
}
