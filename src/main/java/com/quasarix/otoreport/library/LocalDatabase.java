/*
 * Keeps one SQLite database at version 1, with a user table and a news table seeded with one row.
 * getInstance hands every caller the same helper. Writes go through getWritableDatabase. Both
 * readers go through firstRow, which turns at most one row of a table into a map from column name
 * to text value. Callers get a fresh map on each read, so a displayed value only changes when they
 * read again.
 */
package com.quasarix.otoreport.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class LocalDatabase extends SQLiteOpenHelper {

    /**
     * The tests set this field to null by reflection to get a fresh database per test, so its name
     * must stay as it is.
     */
    private static LocalDatabase instance;

    public static synchronized LocalDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to whichever
            // Activity asked for it first.
            instance = new LocalDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private LocalDatabase(Context context) {
        super(context, "otoreport.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (idmem TEXT, pengirim TEXT, rg TEXT, ca TEXT)");
        db.execSQL("CREATE TABLE news (_id INTEGER PRIMARY KEY, judul TEXT, isi TEXT)");
        // Seeds news row _id 1 with empty strings, so getNews has a row with both keys before any
        // news is stored.
        db.execSQL("INSERT INTO news (_id, judul, isi) VALUES (1, '', '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The user table has no key. Each addUser appends a row, and getUserDetails reads only one of
     * them, with LIMIT 1 and no ORDER BY. To replace the member, call this first.
     */
    public void deleteUsers() {
        getWritableDatabase().delete("user", null, null);
    }

    public void addUser(String idmem, String pengirim, String rg, String ca) {
        ContentValues values = new ContentValues();
        values.put("idmem", idmem);
        values.put("pengirim", pengirim);
        values.put("rg", rg);
        values.put("ca", ca);
        getWritableDatabase().insert("user", null, values);
    }

    // Runs "UPDATE table SET set WHERE where" as the caller gives it
    public void update(String table, String set, String where) {
        // Example: update("news", "judul='A'", "_id=1") runs UPDATE news SET judul='A' WHERE
        // _id=1. Values must arrive already written as SQL literals.
        getWritableDatabase().execSQL("UPDATE " + table + " SET " + set + " WHERE " + where);
    }

    public HashMap<String, String> getUserDetails() {
        return firstRow("user");
    }

    public HashMap<String, String> getNews() {
        return firstRow("news");
    }

    private HashMap<String, String> firstRow(String table) {
        HashMap<String, String> row = new HashMap<String, String>();
        // Null columns select every column, and the limit "1" caps the result at one row.
        Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, null, "1");
        // With no row the map stays empty, which MainActivity reads as no member.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // getString gives null for a NULL column, so a key can map to null.
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        cursor.close();
        return row;
    }
}
