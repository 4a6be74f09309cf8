/*
 * SQLite helper that creates a one-table database on first open and writes batches of rows with
 * replace semantics. The primary key on _key lets a new record overwrite the stored one instead of
 * adding a duplicate.
 */
package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The SDK's store of JSON records: table json_data, one row per _key, with the record's
 * _filter (its kind), _date (epoch milliseconds as a string), _json_string and an optional
 * _image blob.
 */
public class JSONStorage extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "gree_json_storage.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE = "json_data";

    public JSONStorage(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE + " (_key text primary key, _filter text, _date text,"
                + " _json_string text, _image blob)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the rows, each replacing a stored row of the same _key, in one transaction.
     */
    public void replace(List<ContentValues> rows) {
        // Opens the database, running onCreate the first time it is used.
        SQLiteDatabase db = getWritableDatabase();
        // If an exception escapes the loop, the finally block ends the transaction without marking
        // it successful, so the whole batch is rolled back. An empty list commits nothing.
        db.beginTransaction();
        try {
            for (ContentValues row : rows) {
                // SQLiteDatabase.replace removes any row with the same _key and then inserts this
                // one.
                db.replace(TABLE, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
