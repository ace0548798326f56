/*
 * Creates, when the process starts, the one shared SQLite helper that every caller of getDb
 * reaches. Its database holds a single two-column table whose name and column names come from
 * IConstant.
 */
package com.mellevex.tibeiv;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application. It opens the database that holds the config table (one row: an id and the
 * encoded config).
 */
public class MyApplication extends Application {

    /**
     * Static so getDb needs no context. It is null until onCreate runs, so getDb must not be
     * called earlier.
     */
    private static SQLiteOpenHelper dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Opens nothing yet. The table is made on the first getDb call, when no database file
        // exists. Version 1 with an empty onUpgrade never changes it afterwards.
        dbHelper = new SQLiteOpenHelper(this, "tibei.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + IConstant.configKeyFive + " (" + IConstant.configKeySeven
                        + " TEXT PRIMARY KEY, " + IConstant.configKeyEight + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static SQLiteDatabase getDb() {
        return dbHelper.getWritableDatabase();
    }
}
