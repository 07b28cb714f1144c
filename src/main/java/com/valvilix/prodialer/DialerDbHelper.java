package com.valvilix.prodialer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the dialer database, creating the call_logs table on first use.
 */
public class DialerDbHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "dialer.db";
    static final int DATABASE_VERSION = 1;

    public DialerDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // call_type holds CallActivity's 0 to 3, and duration is text such as "2:05". CallActivity
        // never writes name or thumbnail_uri.
        db.execSQL("CREATE TABLE call_logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date_time TEXT, "
                + "duration TEXT, name TEXT, thumbnail_uri TEXT, call_type INTEGER)");
    }

    /**
     * Only version 1 exists. If DATABASE_VERSION is raised, this runs and leaves the old table
     * untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
