/*
 * Opens and migrates the PBX_DB SQLite database used by DatabaseManager. SQLiteOpenHelper calls
 * onCreate when no database exists, and onUpgrade when the stored version is below
 * DATABASE_VERSION. onUpgrade applies each step the old version lacks and then calls onCreate,
 * whose IF NOT EXISTS statements create only the tables still missing.
 */
package com.pelvirex.mobile.app.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvirex.mobile.app.PelviRexApplication;

public class PBXSQLiteHelper extends SQLiteOpenHelper implements DatabaseConstants {

    private static volatile PBXSQLiteHelper instance;

    /**
     * Lazily builds one shared helper with double-checked locking on the volatile field;
     * DatabaseManager builds its helper with the constructor instead.
     */
    public static PBXSQLiteHelper getInstance() {
        if (instance == null) {
            synchronized (PBXSQLiteHelper.class) {
                if (instance == null) {
                    instance = new PBXSQLiteHelper();
                }
            }
        }
        return instance;
    }

    /**
     * PelviRexApplication.get() must already return a context when this runs; the null factory
     * gives default cursors.
     */
    public PBXSQLiteHelper() {
        // The context comes from PelviRexApplication.get().
        super(PelviRexApplication.get(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Each statement uses IF NOT EXISTS, so running this again on an existing database leaves
     * existing tables and rows as they are.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(INTERLINK_TABLE_CREATE_STRING);
        db.execSQL(FAVORITES_TABLE_CREATE_STRING);
        db.execSQL(FAVORITES_COUNT_TABLE_CREATE_STRING);
        db.execSQL(IGNORE_NUMBERS_TABLE_CREATE_STRING);
        db.execSQL(VOIP_LINES_TABLE_CREATE_STRING);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // INTERLINK_NUMBERS is dropped on every upgrade, losing its rows, and rebuilt by the
        // onCreate call at the end. Example from version 3: CONTACT_PHOTO is added to FAVORITES
        // and FAVORITES_COUNT, IGNORED_NUMBERS is created, IS_COUNTED is added to FAVORITES,
        // VOIP_LINES is created, then onCreate recreates INTERLINK_NUMBERS.
        db.execSQL("DROP TABLE IF EXISTS " + INTERLINK_NUMBERS_TABLE);

        // Each branch runs for a database older than its version. A table made by a branch above
        // already has the newest columns, so a column is added only to a table that existed before.
        if (oldVersion < 2) {
            db.execSQL(FAVORITES_TABLE_CREATE_STRING);
        }

        if (oldVersion < 3) {
            db.execSQL(FAVORITES_COUNT_TABLE_CREATE_STRING);
        }

        if (oldVersion < 4) {
            if (oldVersion >= 2) db.execSQL("ALTER TABLE " + FAVORITES_TABLE_NAME + " ADD COLUMN " + KEY_CONTACT_IMAGE + " TEXT");
            if (oldVersion >= 3) db.execSQL("ALTER TABLE " + FAVORITES_COUNT_TABLE_NAME + " ADD COLUMN " + KEY_CONTACT_IMAGE + " TEXT");
        }

        if (oldVersion < 5) {
            db.execSQL(IGNORE_NUMBERS_TABLE_CREATE_STRING);
            if (oldVersion >= 2) db.execSQL("ALTER TABLE " + FAVORITES_TABLE_NAME + " ADD COLUMN " + KEY_IS_COUNTED + " TEXT");
        }

        if (oldVersion < 6) {
            db.execSQL(VOIP_LINES_TABLE_CREATE_STRING);
        }

        // Recreates INTERLINK_NUMBERS, dropped above, with the current columns; the other tables
        // already exist at this point and are skipped.
        onCreate(db);
    }
}
