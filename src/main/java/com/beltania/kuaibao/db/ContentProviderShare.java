/*
 * Every query, insert, update and delete goes straight to DBOpenHelper's single table without
 * matching the URI, so the selection and its arguments alone pick the rows. Another app can
 * therefore both read and change the stored keys.
 */
package com.beltania.kuaibao.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the share app key table, so the share apps can read the key the app last saved.
 */
public class ContentProviderShare extends ContentProvider {
    public static String shareUri = "content://com.beltania.kuaibao.share/share";

    /**
     * Set in onCreate, which the system calls before any data method; the database file itself
     * opens only on the first read or write.
     */
    private DBOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Runs before the Application's onCreate, so the provider's own context is used.
        dbHelper = new DBOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is not matched, so any URI this provider receives reads the same table; groupBy
        // and having are always null.
        return dbHelper.getReadableDatabase().query(DBOpenHelper.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/share";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(DBOpenHelper.TABLE, null, values);
        // SQLiteDatabase.insert returns -1 when the row cannot be added, which maps to a null URI;
        // otherwise the row id is appended, e.g. id 5 on the shared URI gives .../share/5.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row; the count of deleted rows is returned.
        return dbHelper.getWritableDatabase().delete(DBOpenHelper.TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update(DBOpenHelper.TABLE, values, selection, selectionArgs);
    }
}
