/*
 * Owns the SQLite file behind the share key table and is the only place its schema is defined. The
 * context is widened to the application context when possible, so the helper never keeps an
 * Activity alive. clearRecord and addRecord let in-app callers replace the stored keys, and the
 * content provider opens its own helper on the same file.
 */
package com.beltania.kuaibao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltania.rednews.application.MyApplication;

/**
 * The share app key store: table "share" (shareid, shareappid) in share.db. The database opens on
 * first use; ContentProviderShare serves the same table to other apps.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    static final String TABLE = "share";

    public DBOpenHelper(Context context) {
        // Schema version 1; raising it runs onUpgrade, which drops the table and every stored key.
        super(appContext(context), "share.db", null, 1);
    }

    // Callers may pass null or an Activity not yet attached (field initializers): then the
    // application stands in.
    private static Context appContext(Context context) {
        Context app = null;
        try {
            app = context == null ? null : context.getApplicationContext();
        } catch (RuntimeException e) {
            // an Activity before attach has no base context yet
        }
        // When neither the given context nor its application context is available, the static
        // application is used instead.
        return app != null ? app : MyApplication.getSharedApplication();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being handed out again, even after clearRecord has emptied
        // the table.
        db.execSQL("CREATE TABLE " + TABLE + " (shareid INTEGER PRIMARY KEY AUTOINCREMENT, shareappid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void clearRecord() {
        // A null where clause removes every row.
        getWritableDatabase().delete(TABLE, null, null);
    }

    public void addRecord(String appid) {
        ContentValues values = new ContentValues();
        values.put("shareappid", appid);
        // Adds a row without removing older ones, so readers see every key added since the last
        // clearRecord.
        getWritableDatabase().insert(TABLE, null, values);
    }
}
