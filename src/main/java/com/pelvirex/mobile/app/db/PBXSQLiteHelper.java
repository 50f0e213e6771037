package com.pelvirex.mobile.app.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvirex.mobile.app.PelviRexApplication;

/**
 * Opens PBX_DB at DATABASE_VERSION. SQLiteOpenHelper calls onCreate for a new file and onUpgrade
 * when the stored version is lower.
 */
public class PBXSQLiteHelper extends SQLiteOpenHelper implements DatabaseConstants {

    private static PBXSQLiteHelper instance;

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

    public PBXSQLiteHelper() {
        // The context comes from PelviRexApplication.get().
        super(PelviRexApplication.get(), DATABASE_NAME, null, DATABASE_VERSION);
    }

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
        // The interlink table is dropped on every upgrade, so its rows are lost. onCreate at the
        // end recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + INTERLINK_NUMBERS_TABLE);

        // Each branch tests only newVersion, not the range from oldVersion. With DATABASE_VERSION
        // at 6, only the version 6 branch runs on upgrade. Existing tables keep their columns.
        if (newVersion == 2) {
            db.execSQL(FAVORITES_TABLE_CREATE_STRING);
        }

        if (newVersion == 3) {
            db.execSQL(FAVORITES_COUNT_TABLE_CREATE_STRING);
        }

        if (newVersion == 4) {
            db.execSQL("ALTER TABLE " + FAVORITES_TABLE_NAME + " ADD COLUMN " + KEY_CONTACT_IMAGE + " TEXT");
            db.execSQL("ALTER TABLE " + FAVORITES_COUNT_TABLE_NAME + " ADD COLUMN " + KEY_CONTACT_IMAGE + " TEXT");
        }

        if (newVersion == 5) {
            db.execSQL(IGNORE_NUMBERS_TABLE_CREATE_STRING);
            db.execSQL("ALTER TABLE " + FAVORITES_TABLE_NAME + " ADD COLUMN " + KEY_IS_COUNTED + " TEXT");
        }

        if (newVersion == 6) {
            db.execSQL(VOIP_LINES_TABLE_CREATE_STRING);
        }

        // Creates the dropped interlink table and any table the branches did not create. IF NOT
        // EXISTS lets this run over tables that already exist.
        onCreate(db);
    }
}
