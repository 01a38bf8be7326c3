/*
 * Keeps favourites in one SQLite table, with a row of file name, URL, revision time and category
 * per image. The table has no key or unique constraint, so one row per name holds only if
 * checkAvailability is asked before insertFavourite.
 */
package com.obleren.stories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The favourites database. Favourites are matched by file name.
 */
class SQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "favourites.db";
    private static final String TABLE_FAVOURITES = "favourites";

    SQLiteHelper(Context context) {
        // Version 1: onCreate runs when either database getter first opens a new database file.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_FAVOURITES + " (fileName TEXT, downloadUrl TEXT, revTime INTEGER, category TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    boolean checkAvailability(String fileName) {
        // The name is bound as an argument rather than spliced into the SQL, and moveToFirst is
        // true as soon as one row matches.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM " + TABLE_FAVOURITES + " WHERE fileName = ?", new String[]{fileName});
        boolean available = cursor.moveToFirst();
        cursor.close();
        return available;
    }

    void insertFavourite(ImageModel image, String category) {
        ContentValues values = new ContentValues();
        values.put("fileName", image.getFileName());
        values.put("downloadUrl", image.getDownloadUrl());
        values.put("revTime", image.getRevTime());
        values.put("category", category);
        getWritableDatabase().insert(TABLE_FAVOURITES, null, values);
    }
}
