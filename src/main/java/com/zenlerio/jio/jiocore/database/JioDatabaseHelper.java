/*
 * Opens the JioSwitch.db SQLite database through SQLiteOpenHelper and builds both device tables
 * from the contract's SQL when the file is first created. Any version change drops and recreates
 * both tables.
 */
package com.zenlerio.jio.jiocore.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JioDatabaseHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "JioSwitch.db";

    public JioDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * Runs only when the database file does not exist yet. The tables have no links between them,
     * so their order does not matter.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DatabaseContract.SQL_CREATE_ENTRIES);
        db.execSQL(DatabaseContract.SQL_CREATE_CONNECTED_TABLE);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the data and start over
        db.execSQL(DatabaseContract.SQL_DELETE_ENTRIES);
        db.execSQL(DatabaseContract.SQL_DELETE_CONNECTED_GROUPS);
        // Recreating after the drops leaves both tables empty at the current schema.
        onCreate(db);
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version drop is handled like an upgrade, wiping both tables instead of throwing as
        // SQLiteOpenHelper does by default.
        onUpgrade(db, oldVersion, newVersion);
    }
}
