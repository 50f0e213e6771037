/*
 * Stores the app's number records through a PBXSQLiteHelper: internal extension numbers, favorite
 * numbers, ignored numbers and a VoIP line. Add methods first ask a check method whether a
 * matching row exists, then update that row or insert a new one; the check and update methods open
 * and close the database themselves, and because they share this object's lock, those nested calls
 * re-enter it. Readers build model objects by cursor column position, following the column order
 * of the CREATE strings in DatabaseConstants.
 */
package com.pelvirex.mobile.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvirex.mobile.app.model.FavoriteNumber;
import com.pelvirex.mobile.app.model.InternalNumber;
import com.pelvirex.mobile.app.model.SipDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Every method opens the writable database, does one operation and closes it. The shared db field
 * is reassigned on each call, so the methods are synchronized: one thread's close cannot end
 * another thread's use. Failures are caught, and the method returns its default: false, an
 * empty collection or null.
 */
public class DatabaseManager implements DatabaseConstants {
    // ----------------------------------------------------------------------------------------------//
    // Singleton interface
    // ----------------------------------------------------------------------------------------------//
    private static final String LOG_TAG = "PELVIREX-" + DatabaseManager.class.getSimpleName();

    /**
     * volatile makes a thread that sees a non-null instance also see its fully built fields, which
     * the double-checked locking in getInstance depends on.
     */
    private static volatile DatabaseManager instance;

    public static DatabaseManager getInstance() {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    // ----------------------------------------------------------------------------------------------//
    // Members
    // ----------------------------------------------------------------------------------------------//

    private PBXSQLiteHelper dbHelper;
    /**
     * Handle from the most recent getWritableDatabase call; each method closes it before returning
     * on its normal path, so between calls the field holds a closed handle.
     */
    private SQLiteDatabase db;

    /**
     * Builds a helper with the constructor rather than PBXSQLiteHelper.getInstance, so each
     * DatabaseManager holds its own helper. The synchronized methods lock this object, so only
     * calls made through the same instance, such as the one from getInstance, wait for each other.
     */
    public DatabaseManager() {
        dbHelper = new PBXSQLiteHelper();
    }

    /**
     * Empties INTERLINK_NUMBERS, FAVORITES, FAVORITES_COUNT and VOIP_LINES, while IGNORED_NUMBERS
     * keeps its rows. A failure at one delete skips the later deletes and the close, since both
     * sit in the same try.
     */
    public synchronized void clearTables() {
        try {
            db = dbHelper.getWritableDatabase();
            db.execSQL("delete from " + INTERLINK_NUMBERS_TABLE);
            db.execSQL("delete from " + FAVORITES_TABLE_NAME);
            db.execSQL("delete from " + FAVORITES_COUNT_TABLE_NAME);
            db.execSQL("delete from " + VOIP_LINES_TABLE_NAME);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------------------------------------------//
    // ---------------------------------------INTERNAL NUMBERS---------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    public synchronized void clearInternalNumbers() {
        // Opened outside the try, so a failure to open reaches the caller; a failed delete is
        // ignored and the close still runs.
        db = dbHelper.getWritableDatabase();
        try {
            // A null where clause deletes every row.
            db.delete(INTERLINK_NUMBERS_TABLE, null, null);
        } catch (Exception ex) {
        }
        db.close();
    }

    /**
     * Upserts each number by extension ID, with one open and close per row and no transaction, so
     * a failure partway leaves earlier rows written. Example: with a stored row for ID "10", the
     * list [ID "10", ID "11"] updates that row and inserts one new row. A null list throws at the
     * loop, outside any try.
     */
    public synchronized void addInternalNumbers(ArrayList<InternalNumber> internalNumbers) {

        // One ContentValues serves every insert; each insert puts all eight keys again, so no
        // value carries over from the previous number.
        ContentValues values = new ContentValues();

        for (InternalNumber number : internalNumbers) {
            // A failed lookup returns false, so the number falls through to an insert.
            if (checkInternalNumberIfExist(number.getExtensionID())) {
                updateInternalNumber(number);
            } else {
                values.put(KEY_EXTENSION_ID, number.getExtensionID());
                values.put(KEY_EXTENSION_NUMBER, number.getExtensionNumber());
                values.put(KEY_INTERLINK_NAME, number.getInterlinkName());
                values.put(KEY_EXTENSION_MAPPING, number.getExtensionMapping());
                values.put(KEY_MAPPING_ID, number.getMappingID());
                values.put(KEY_MAPPING_TYPE, number.getMappingType());
                values.put(KEY_MAPPING_DATA, number.getMappingData());
                values.put(KEY_HASH_KEY, number.getHashKey());

                try {
                    db = dbHelper.getWritableDatabase();
                    db.insert(INTERLINK_NUMBERS_TABLE, null, values);
                    db.close();
                } catch (Exception ex) {
                    Log.d(LOG_TAG, "failure to insert,", ex);
                }
            }
        }
    }

    /**
     * Overwrites all eight columns of every row whose EXTENSION_ID matches; with no match nothing
     * changes and no row is added. String.valueOf turns a null ID into the text "null", which then
     * matches only a row holding that text.
     */
    public synchronized void updateInternalNumber(InternalNumber internalNumber) {

        ContentValues values = new ContentValues();

        values.put(KEY_EXTENSION_ID, internalNumber.getExtensionID());
        values.put(KEY_EXTENSION_NUMBER, internalNumber.getExtensionNumber());
        values.put(KEY_INTERLINK_NAME, internalNumber.getInterlinkName());
        values.put(KEY_EXTENSION_MAPPING, internalNumber.getExtensionMapping());
        values.put(KEY_MAPPING_ID, internalNumber.getMappingID());
        values.put(KEY_MAPPING_TYPE, internalNumber.getMappingType());
        values.put(KEY_MAPPING_DATA, internalNumber.getMappingData());
        values.put(KEY_HASH_KEY, internalNumber.getHashKey());

        try {
            db = dbHelper.getWritableDatabase();
            db.update(INTERLINK_NUMBERS_TABLE, values, KEY_EXTENSION_ID + " = ?",
                    new String[]{String.valueOf(internalNumber.getExtensionID())});

            db.close();
        } catch (Exception ex) {
            Log.d(LOG_TAG, "failure to update,", ex);
        }
    }

    /**
     * True when at least one row has this EXTENSION_ID; any exception leaves result false.
     */
    public synchronized boolean checkInternalNumberIfExist(String extensionID) {
        boolean result = false;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor cursor =
                    db.query(INTERLINK_NUMBERS_TABLE,
                            new String[]{KEY_EXTENSION_ID},
                            KEY_EXTENSION_ID + "=?",
                            new String[]{extensionID}, null, null, null, null);
            if (cursor.moveToFirst()) {
                db.close();
                result = true;
            } else {
                db.close();
                result = false;
            }
            cursor.close();
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Reads columns 1 to 8 by position, as laid out in INTERLINK_TABLE_CREATE_STRING, and keys the
     * map by HASH_KEY, so rows sharing a hash key collapse to the last one read: two rows with
     * hash "h1" give a map of size 1. An exception while reading returns the rows gathered so far;
     * an open failure reaches the caller.
     */
    public synchronized Map<String, InternalNumber> getAllInternalNumbers() {
        Map<String, InternalNumber> internalNumbers = new HashMap<>();
        String selectQuery = "SELECT  * FROM " + INTERLINK_NUMBERS_TABLE;

        db = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    InternalNumber internalNumber = new InternalNumber();
                    internalNumber.setExtensionID(cursor.getString(1));
                    internalNumber.setExtensionNumber(cursor.getString(2));
                    internalNumber.setInterlinkName(cursor.getString(3));
                    internalNumber.setExtensionMapping(cursor.getString(4));
                    internalNumber.setMappingID(cursor.getString(5));
                    internalNumber.setMappingType(cursor.getString(6));
                    internalNumber.setMappingData(cursor.getString(7));
                    internalNumber.setHashKey(cursor.getString(8));

                    internalNumbers.put(cursor.getString(8), internalNumber);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {

        }
        db.close();
        return internalNumbers;
    }

    // ----------------------------------------------------------------------------------------------//
    // -----------------------------------------FAVORITES--------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    public synchronized void addFavotiteNumber(FavoriteNumber favoriteNumber) {
        if (checkFavoriteNumberIfExist(favoriteNumber)) {
            updateFavoriteNumber(favoriteNumber);
        } else {
            ContentValues values = new ContentValues();
            values.put(KEY_CONTACT_NAME, favoriteNumber.getContactName());
            values.put(KEY_TARGET_NUMBER, favoriteNumber.getTargetNumber());
            values.put(KEY_CONTACT_NUMBER, favoriteNumber.getContactNumber());
            values.put(KEY_HASH_KEY, favoriteNumber.getHashKey());
            values.put(KEY_CONTACT_IMAGE, favoriteNumber.getContactImage());
            values.put(KEY_IS_COUNTED, String.valueOf(favoriteNumber.isCounted()));

            try {
                db = dbHelper.getWritableDatabase();

                db.insert(FAVORITES_TABLE_NAME, null, values);

                db.close();
            } catch (Exception ex) {
                Log.d(LOG_TAG, "failure to insert,", ex);
            }
        }
    }

    /**
     * Matches rows by HASH_KEY when it is non-empty, else by CONTACT_NUMBER, the same rule as
     * checkFavoriteNumberIfExist, so the row the check found is the one changed. Example: hash key
     * "" and number "555" updates the rows whose CONTACT_NUMBER is '555'. A null hash key throws
     * at length() inside the try, so nothing is updated and the database is still closed.
     */
    public synchronized void updateFavoriteNumber(FavoriteNumber favoriteNumber) {

        ContentValues values = new ContentValues();
        values.put(KEY_CONTACT_NAME, favoriteNumber.getContactName());
        values.put(KEY_TARGET_NUMBER, favoriteNumber.getTargetNumber());
        values.put(KEY_CONTACT_NUMBER, favoriteNumber.getContactNumber());
        values.put(KEY_HASH_KEY, favoriteNumber.getHashKey());
        values.put(KEY_CONTACT_IMAGE, favoriteNumber.getContactImage());
        values.put(KEY_IS_COUNTED, String.valueOf(favoriteNumber.isCounted()));

        db = dbHelper.getWritableDatabase();
        try {
            if (favoriteNumber.getHashKey().length() > 0) {
                db.update(FAVORITES_TABLE_NAME, values, KEY_HASH_KEY + " = ?",
                        new String[]{favoriteNumber.getHashKey()});
            } else {
                db.update(FAVORITES_TABLE_NAME, values, KEY_CONTACT_NUMBER + " = ?",
                        new String[]{String.valueOf(favoriteNumber.getContactNumber())});
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "failure to insert,", ex);
        }

        db.close();
    }

    /**
     * Deletes by CONTACT_NAME, not by hash key or number, so every favorite sharing that name is
     * removed; a failure is ignored and the close still runs.
     */
    public synchronized void deleteFavoriteNumber(FavoriteNumber favoriteNumber) {
        db = dbHelper.getWritableDatabase();
        try {
            db.delete(FAVORITES_TABLE_NAME, KEY_CONTACT_NAME + "=?",
                    new String[]{favoriteNumber.getContactName()});
        } catch (Exception ex) {

        }

        db.close();
    }

    /**
     * A null hash key or a failed query leaves cursor null, which is reported as not found, so
     * addFavotiteNumber then inserts. An open failure reaches the caller.
     */
    public synchronized boolean checkFavoriteNumberIfExist(FavoriteNumber favoriteNumber) {
        db = dbHelper.getWritableDatabase();
        Cursor cursor = null;

        try {
            if (favoriteNumber.getHashKey().length() > 0) {
                cursor = db.query(FAVORITES_TABLE_NAME,
                        new String[]{KEY_HASH_KEY},
                        KEY_HASH_KEY + "=?",
                        new String[]{favoriteNumber.getHashKey()}, null, null, null, null);
            } else {
                cursor = db.query(FAVORITES_TABLE_NAME,
                        new String[]{KEY_CONTACT_NUMBER},
                        KEY_CONTACT_NUMBER + "=?",
                        new String[]{favoriteNumber.getContactNumber()}, null, null, null, null);
            }
        } catch (Exception ex) {

        }

        boolean result;
        if (cursor != null && cursor.moveToFirst()) {
            db.close();
            result = true;
        } else {
            db.close();
            result = false;
        }
        if (cursor != null) cursor.close();

        return result;
    }

    /**
     * Reads columns 1 to 5 by position, then IS_COUNTED at 6 when present; Boolean.parseBoolean
     * yields true only for "true" in any letter case, and false for null. An exception mid-read
     * keeps the favorites read so far.
     */
    public synchronized ArrayList<FavoriteNumber> getAllFavoriteNumbers() {
        ArrayList<FavoriteNumber> favoriteNumbers = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + FAVORITES_TABLE_NAME;

        db = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    FavoriteNumber favoriteNumber = new FavoriteNumber();
                    favoriteNumber.setContactName(cursor.getString(1));
                    favoriteNumber.setTargetNumber(cursor.getString(2));
                    favoriteNumber.setContactNumber(cursor.getString(3));
                    favoriteNumber.setHashKey(cursor.getString(4));
                    favoriteNumber.setContactImage(cursor.getString(5));
                    // older tables may lack the IS_COUNTED column
                    if (cursor.getColumnCount() > 6) {
                        favoriteNumber.setCounted(Boolean.parseBoolean(cursor.getString(6)));
                    }

                    favoriteNumbers.add(favoriteNumber);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {

        }

        db.close();

        // Orders by FavoriteNumber's own compareTo, applied to whatever was read, after the
        // database is closed.
        Collections.sort(favoriteNumbers);

        return favoriteNumbers;
    }

    // ----------------------------------------------------------------------------------------------//
    // -----------------------------------------IGNORED NUMBERS--------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    public synchronized void addIgnoredNumber(String number) {
        // Inserts only when the lookup says the number is absent; because a failed lookup reports
        // true, an error there means nothing is inserted.
        if (!checkIgnoredNumberIfExist(number)) {
            ContentValues values = new ContentValues();
            values.put(KEY_CONTACT_NUMBER, number);

            db = dbHelper.getWritableDatabase();
            try {
                db.insert(IGNORED_NUMBERS_TABLE_NAME, null, values);
            } catch (Exception ex) {
                Log.d(LOG_TAG, "failure to insert,", ex);
            }

            db.close();
        }
    }

    /**
     * True when a row has this CONTACT_NUMBER.
     */
    public synchronized boolean checkIgnoredNumberIfExist(String number) {
        db = dbHelper.getWritableDatabase();
        Cursor cursor = null;

        boolean result = false;

        try {
            cursor = db.query(IGNORED_NUMBERS_TABLE_NAME,
                    new String[]{KEY_CONTACT_NUMBER},
                    KEY_CONTACT_NUMBER + "=?",
                    new String[]{number}, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                result = true;
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            // A failed lookup counts as found, the opposite of the other check methods, which
            // return false on error.
            e.printStackTrace();
            db.close();
            result = true;
        }

        return result;
    }

    // ----------------------------------------------------------------------------------------------//
    // -----------------------------------------VOIP LINES-------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    public synchronized void addVoipLine(SipDevice sipDevice) {
        // Inserts a new row on every call, with no existence check, so repeated calls leave
        // several rows; SIP_ACC_ATTACH_ID is not set and stays NULL.
        ContentValues values = new ContentValues();

        values.put(KEY_SIP_DEVICE_ID, sipDevice.getDeviceId());
        values.put(KEY_SIP_DEVICE_USER, sipDevice.getDeviceUser());
        values.put(KEY_SIP_DEVICE_SERVER, sipDevice.getDeviceServer());
        values.put(KEY_SIP_DEVICE_PIN, sipDevice.getDevicePincode());

        try {
            db = dbHelper.getWritableDatabase();

            db.insert(VOIP_LINES_TABLE_NAME, null, values);

            db.close();
        } catch (Exception ex) {
            Log.d(LOG_TAG, "failure to insert,", ex);
        }
    }

    /**
     * Returns the first row the unordered SELECT yields, reading columns 1 to 4, or null when the
     * table is empty or any step fails.
     */
    public synchronized SipDevice getSelectedVoipLine() {
        String selectQuery = "SELECT  * FROM " + VOIP_LINES_TABLE_NAME;
        SipDevice sipDevice = null;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                sipDevice = new SipDevice();
                sipDevice.setDeviceId(cursor.getString(1));
                sipDevice.setDeviceUser(cursor.getString(2));
                sipDevice.setDeviceServer(cursor.getString(3));
                sipDevice.setDevicePincode(cursor.getString(4));
            }
            cursor.close();
            db.close();
        } catch (Exception e) {

        }

        return sipDevice;
    }

    /**
     * Empties VOIP_LINES whatever SipDevice is passed; an open failure reaches the caller, and a
     * failed delete is ignored.
     */
    public synchronized void deleteVoipLine(SipDevice voipLine) {
        db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("delete from " + VOIP_LINES_TABLE_NAME);
        } catch (Exception ex) {

        }

        db.close();
    }
}
