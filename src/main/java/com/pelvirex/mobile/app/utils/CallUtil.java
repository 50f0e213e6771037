/*
 * Places a call in three steps: callNumber appends an entry to the recent calls file, adds one to
 * the number's count in FAVORITES_COUNT, and only then starts ACTION_CALL to the access number
 * taken from the mapping. Once the count reaches CALL_COUNT_FOR_FAVORITES, the number becomes a
 * counted favorite. The recents file in the app's files directory holds one entry per line, seven
 * fields joined by Constants.SEPARATOR. Every read, rewrite and delete of that file runs under the
 * CallUtil class lock, so instances built on different contexts still take turns. Also rewrites
 * numbers by the cached dialing rules, reports whether the device has telephony and builds entries
 * for VoIP calls to contacts.
 */
package com.pelvirex.mobile.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.db.DatabaseConstants;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.db.PBXSQLiteHelper;
import com.pelvirex.mobile.app.model.Contact;
import com.pelvirex.mobile.app.model.DialingRules;
import com.pelvirex.mobile.app.model.FavoriteNumber;
import com.pelvirex.mobile.app.model.RecentCallEntry;
import com.pelvirex.mobile.app.model.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Places calls through the local access number, keeps the recent calls file and counts calls
 * toward the suggested favorites.
 */
public class CallUtil implements DatabaseConstants {
    private static final String LOG_TAG = "PELVIREX-" + CallUtil.class.getSimpleName();

    /**
     * Used to start the call, to find the files directory and to reach the telephony service.
     */
    private final Context mContext;

    public CallUtil(Context context) {
        mContext = context;
    }

    /**
     * Logs the call in recents, counts it toward the favorites and dials the local access number
     * ("pelvirex_inbound_did"); the mapping sent to the server before routes it on to the target.
     */
    public void callNumber(String number, Map<String, String> mapping) {
        // Integer.parseInt throws NumberFormatException for a missing key (null) and for
        // non-numeric text alike, so either one keeps this outgoing default.
        int callType = RecentCallEntry.TYPE_OUTGOING_CALL;
        try {
            callType = Integer.parseInt(mapping.get("call_type"));
        } catch (NumberFormatException e) {
            // no call type in the mapping: an outgoing call
        }
        // valueOf never yields null, so every text field of the entry starts as a string, possibly
        // empty, with newlines turned into spaces.
        RecentCallEntry entry = new RecentCallEntry(System.currentTimeMillis(), number, valueOf(mapping, "clid_number"),
                valueOf(mapping, "hash_key"), valueOf(mapping, "contact_name"), valueOf(mapping, "image"), callType);
        // Recording and counting come before startActivity, so both have happened even when
        // starting the call fails.
        writeRecentCallFile(entry);

        FavoriteNumber favoriteNumber = new FavoriteNumber();
        favoriteNumber.setContactNumber(number);
        // A "target" key, even one mapped to null, wins over the dialed number; a null value
        // becomes "".
        favoriteNumber.setTargetNumber(mapping.containsKey("target") ? valueOf(mapping, "target") : number);
        favoriteNumber.setHashKey(entry.getHashKey());
        // An empty contact name falls back to the number, so the favorite always has a label.
        favoriteNumber.setContactName(entry.getContactName().length() > 0 ? entry.getContactName() : number);
        favoriteNumber.setContactImage(entry.getContactImage());
        countCallForFavorites(favoriteNumber);

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mapping.get("pelvirex_inbound_did")));
        // Needed because mContext need not be an Activity; starting an activity from any other
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private static String valueOf(Map<String, String> mapping, String key) {
        return text(mapping.get(key));
    }

    private static String text(String value) {
        // Keeps a field on one line of the recents file, e.g. "a\nb" becomes "a b"; null becomes
        // "".
        return value != null ? value.replace("\n", " ") : "";
    }

    /**
     * Adds one to the number's row in FAVORITES_COUNT. From CALL_COUNT_FOR_FAVORITES calls on the
     * number is a counted favorite, unless it is a favorite already. Ignored numbers are not counted.
     */
    private void countCallForFavorites(FavoriteNumber favoriteNumber) {
        if (DatabaseManager.getInstance().checkIgnoredNumberIfExist(favoriteNumber.getUniversalNumber())) {
            return;
        }
        // A row is matched by hash key when the favorite has one, else by contact number; either
        // way the bound value is getUniversalNumber().
        String where = favoriteNumber.getHashKey().length() > 0 ? KEY_HASH_KEY + " = ?" : KEY_CONTACT_NUMBER + " = ?";
        // A first call on a number has no row yet, so its count is 1.
        int count = 1;
        // Reading the count and writing it back under one lock keeps two concurrent calls from
        // both reading the same count and adding only one.
        synchronized (DatabaseManager.getInstance()) { // the lock of DatabaseManager's own calls
            try {
                SQLiteDatabase db = PBXSQLiteHelper.getInstance().getWritableDatabase();
                Cursor cursor = db.query(FAVORITES_COUNT_TABLE_NAME, new String[]{KEY_CALL_COUNT}, where,
                        new String[]{favoriteNumber.getUniversalNumber()}, null, null, null);
                // Whether a row was found decides below between update and insert.
                boolean exists = cursor.moveToFirst();
                if (exists) {
                    // The count is stored as text, e.g. a stored "4" becomes 5.
                    count = Integer.parseInt(cursor.getString(0)) + 1;
                }
                cursor.close();

                ContentValues values = new ContentValues();
                values.put(KEY_CONTACT_NAME, favoriteNumber.getContactName());
                values.put(KEY_TARGET_NUMBER, favoriteNumber.getTargetNumber());
                values.put(KEY_CONTACT_NUMBER, favoriteNumber.getContactNumber());
                values.put(KEY_HASH_KEY, favoriteNumber.getHashKey());
                values.put(KEY_CALL_COUNT, String.valueOf(count));
                values.put(KEY_CONTACT_IMAGE, favoriteNumber.getContactImage());
                if (exists) {
                    // Same selection and argument as the query, so the update hits the row that
                    // was read.
                    db.update(FAVORITES_COUNT_TABLE_NAME, values, where, new String[]{favoriteNumber.getUniversalNumber()});
                } else {
                    db.insert(FAVORITES_COUNT_TABLE_NAME, null, values);
                }
                db.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "failure to count the call,", e);
                // A failed count returns before the favorite check, so a failure never promotes a
                // number.
                return;
            }
        }

        // The test is "at least", so every later call checks again; the existence check is what
        // keeps a favorite from being added twice. With a threshold of 3, the third call promotes
        // the number.
        if (count >= Constants.CALL_COUNT_FOR_FAVORITES
                && !DatabaseManager.getInstance().checkFavoriteNumberIfExist(favoriteNumber)) {
            favoriteNumber.setCounted(true);
            DatabaseManager.getInstance().addFavotiteNumber(favoriteNumber);
        }
    }

    /**
     * The first rule whose start matches has that start replaced, e.g. rule "00" → "+" turns
     * "0044123" into "+44123". Without a match the number comes back unchanged.
     */
    public String rewriteDialingRules(String number) {
        for (DialingRules rule : PelviRexApplication.getDataCache().getDialingRules()) {
            // A rule with no start text has start "", which matches any number, so it catches
            // every number that reaches it in the list.
            String start = rule.getStartWithText() != null ? rule.getStartWithText() : "";
            if (number.startsWith(start)) {
                // A rule with no replacement just strips the start, e.g. start "00" turns
                // "0044123" into "44123".
                String replace = rule.getReplaceWithText() != null ? rule.getReplaceWithText() : "";
                return replace + number.substring(start.length());
            }
        }
        return number;
    }

    /**
     * Appends the entry as one line of the recent calls file, keeping the last RECENTS_LINES_MAX.
     */
    public void writeRecentCallFile(RecentCallEntry entry) {
        synchronized (CallUtil.class) { // every CallUtil shares the one recents file
            // The whole file is read, extended and written back, so the lines kept below are the
            // new file's entire content.
            List<String> lines = readLines();
            // Field order here is the order readRecentCallFile parses: date, target, caller ID,
            // hash key, name, image, call type.
            lines.add(entry.getDate() + Constants.SEPARATOR + text(entry.getTargetNumber()) + Constants.SEPARATOR
                    + text(entry.getCallerIDNumber()) + Constants.SEPARATOR + text(entry.getHashKey()) + Constants.SEPARATOR
                    + text(entry.getContactName()) + Constants.SEPARATOR + text(entry.getContactImage()) + Constants.SEPARATOR
                    + entry.getCallType());
            // With RECENTS_LINES_MAX lines already stored, the new line makes one too many and the
            // oldest, first, line is dropped.
            while (lines.size() > Constants.RECENTS_LINES_MAX) {
                lines.remove(0);
            }
            try {
                // FileOutputStream without append truncates the file first.
                Writer writer = new OutputStreamWriter(new FileOutputStream(getRecentFile()), "UTF-8");
                for (String line : lines) {
                    writer.write(line + "\n");
                }
                writer.close();
            } catch (Exception e) {
                // The caller is not told; the new entry is simply not stored.
                Log.d(LOG_TAG, "failure to write recents,", e);
            }
        }
    }

    /**
     * Entries in the order they were written, oldest first.
     */
    public ArrayList<RecentCallEntry> readRecentCallFile() {
        synchronized (CallUtil.class) {
            ArrayList<RecentCallEntry> entries = new ArrayList<RecentCallEntry>();
            for (String line : readLines()) {
                // The -1 limit keeps empty fields at the end, so a line keeps its count of fields
                // however many fields are empty.
                String[] data = line.split(Constants.SEPARATOR, -1);
                // Lines with any other field count are skipped without a log.
                if (data.length == 7) {
                    try {
                        entries.add(new RecentCallEntry(Long.parseLong(data[0]), data[1], data[2], data[3], data[4],
                                data[5], Integer.parseInt(data[6])));
                    } catch (NumberFormatException e) {
                        Log.d(LOG_TAG, "skipping broken recents line " + line);
                    }
                }
            }
            return entries;
        }
    }

    public void clearRecentFile() {
        synchronized (CallUtil.class) {
            // Afterwards readLines finds no file and returns an empty list.
            getRecentFile().delete();
        }
    }

    private File getRecentFile() {
        return new File(mContext.getFilesDir(), Constants.RECENT_CALLS_FILE);
    }

    /**
     * Callers hold the CallUtil class lock. A missing file gives an empty list, blank lines are
     * skipped, and a read error returns the lines read up to then.
     */
    private List<String> readLines() {
        List<String> lines = new ArrayList<String>();
        File file = getRecentFile();
        if (file.isFile()) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
                reader.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "failure to read recents,", e);
            }
        }
        return lines;
    }

    /**
     * Whether the device can place phone calls (the path through the local access number).
     */
    public boolean isTelephonyAwailable() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without a phone radio report PHONE_TYPE_NONE; a missing telephony service also
        // counts as unavailable.
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The entry SipCallActivity is opened with to call a favorite or a search result over VoIP.
     */
    public static RecentCallEntry buildRecentCallFromContact(Contact contact) {
        User user = PelviRexApplication.get().getCurrentUser();
        RecentCallEntry entry = new RecentCallEntry();
        entry.setDate(System.currentTimeMillis());
        // The internal CLI is used when set, else the identify CLI.
        entry.setCallerIDNumber(user.getCLIInternal() != null ? user.getCLIInternal() : user.getCLIIdentify());
        entry.setTargetNumber(contact.getContactNumber());
        entry.setHashKey(contact.getHashKey());
        entry.setContactName(contact.getContactName());
        entry.setContactImage(contact.getContactImage());
        return entry;
    }
}
