/*
 * Exercises DatabaseManager against Robolectric's SQLite. Each test first resets the singletons,
 * so getInstance opens the database for that test's application. The helpers build favourites and
 * extensions, and names() turns favourites into "name/hashKey/counted" strings for comparison. The
 * cases cover favourite matching, extension upserts, cursor closing, ignored numbers, the VoIP
 * line, concurrent reads during writes, and an upgrade from a hand-built version-3 database.
 */
package com.pelvirex.mobile.app.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvirex.mobile.app.model.FavoriteNumber;
import com.pelvirex.mobile.app.model.InternalNumber;
import com.pelvirex.mobile.app.model.SipDevice;

import com.pelvirex.mobile.app.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Contact and target number are the same value, so a match by number covers either field.
     */
    private static FavoriteNumber favorite(String name, String number, String hashKey) {
        FavoriteNumber favorite = new FavoriteNumber();
        favorite.setContactName(name);
        favorite.setContactNumber(number);
        favorite.setTargetNumber(number);
        favorite.setHashKey(hashKey);
        return favorite;
    }

    /**
     * The mapping id is "m" plus the extension id. When two rows compete for a key, the mapping id
     * shows which row's data was kept.
     */
    private static InternalNumber internal(String id, String number, String interlink, String data, String hashKey) {
        InternalNumber internal = new InternalNumber();
        internal.setExtensionID(id);
        internal.setExtensionNumber(number);
        internal.setInterlinkName(interlink);
        internal.setMappingID("m" + id);
        internal.setMappingType("user");
        internal.setMappingData(data);
        internal.setHashKey(hashKey);
        return internal;
    }

    /**
     * An empty hash key shows as two slashes, as in "Dentist//true".
     */
    private static List<String> names(List<FavoriteNumber> favorites) {
        List<String> names = new ArrayList<String>();
        for (FavoriteNumber favorite : favorites) {
            names.add(favorite.getContactName() + "/" + favorite.getHashKey() + "/" + favorite.isCounted());
        }
        return names;
    }

    @Test
    public void favoritesMatchByHashKeyOrElseByNumber() {
        DatabaseManager db = DatabaseManager.getInstance();
        db.addFavotiteNumber(favorite("Reception", "100", "10000"));
        db.addFavotiteNumber(favorite("Dentist", "12125550199", ""));

        // The same hash key with another number updates the extension's row.
        db.addFavotiteNumber(favorite("Reception desk", "100", "10000"));
        // Without a hash key the number decides.
        FavoriteNumber dentist = favorite("Dentist office", "12125550199", "");
        dentist.setCounted(true);
        db.addFavotiteNumber(dentist);
        // Another hash key is another favourite, whatever its number.
        db.addFavotiteNumber(favorite("Front Desk", "100", "10001"));

        // The expected order is alphabetical by name rather than insertion order. There are three
        // rows because the first two later adds updated existing ones.
        assertEquals(Arrays.asList("Dentist office//true", "Front Desk/10001/false", "Reception desk/10000/false"),
                names(db.getAllFavoriteNumbers()));

        // A favourite carrying only the name, with empty number and hash key, still removes the
        // Dentist row.
        db.deleteFavoriteNumber(favorite("Dentist office", "", ""));
        assertEquals(Arrays.asList("Front Desk/10001/false", "Reception desk/10000/false"), names(db.getAllFavoriteNumbers()));
    }

    @Test
    public void internalNumbersUpsertByExtensionIdAndMapByHashKey() {
        DatabaseManager db = DatabaseManager.getInstance();
        db.addInternalNumbers(new ArrayList<InternalNumber>(Arrays.asList(
                internal("11", "100", "My PBX", "Reception", "10000"),
                internal("21", "100", "Branch Office", "Front Desk", "10001"))));
        // Extension id 11 comes again with data "Lobby", so its row is updated rather than added.
        // Id 12 is new, which gives three rows in all.
        db.addInternalNumbers(new ArrayList<InternalNumber>(Arrays.asList(
                internal("11", "100", "My PBX", "Lobby", "10000"),
                internal("12", "101", "My PBX", "John Smith", "10100"))));

        Map<String, InternalNumber> map = db.getAllInternalNumbers();
        assertEquals(3, map.size());
        assertEquals("Lobby", map.get("10000").getName());
        // A row from another interlink is named as user, then interlink in parentheses.
        assertEquals("Front Desk (Branch Office)", map.get("10001").getName());
        assertEquals("m12", map.get("10100").getMappingID());
        assertEquals("101", map.get("10100").getExtensionNumber());

        db.clearInternalNumbers();
        assertTrue(db.getAllInternalNumbers().isEmpty());
    }

    @Test
    public void internalNumberSyncClosesTheCursorOfEachCheck() {
        DatabaseManager.getInstance().addInternalNumbers(new ArrayList<InternalNumber>(Arrays.asList(
                internal("11", "100", "My PBX", "Reception", "10000"), internal("12", "101", "My PBX", "John Smith", "10100"))));
        // ShadowCloseGuard records resources that were never closed. Any record whose trace passes
        // through checkInternalNumberIfExist fails the test.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(Log.getStackTraceString(open), Log.getStackTraceString(open).contains("checkInternalNumberIfExist"));
        }
    }

    @Test
    public void ignoredNumbersAreRemembered() {
        DatabaseManager db = DatabaseManager.getInstance();
        db.addIgnoredNumber("12125550199");
        // Adding the same number twice must not fail, and the number still reads as ignored.
        db.addIgnoredNumber("12125550199");

        assertTrue(db.checkIgnoredNumberIfExist("12125550199"));
        assertFalse(db.checkIgnoredNumberIfExist("13105550188"));
        // Clearing the other tables keeps the ignored numbers.
        db.clearTables();
        assertTrue(db.checkIgnoredNumberIfExist("12125550199"));
    }

    @Test
    public void voipLineIsStoredAndDeleted() {
        DatabaseManager db = DatabaseManager.getInstance();
        // With no line stored, the getter returns null rather than throwing.
        assertNull(db.getSelectedVoipLine());
        SipDevice line = new SipDevice();
        line.setDeviceId("7001");
        line.setDeviceUser("1001jsmith");
        line.setDeviceServer("sip.telephony.example");
        line.setDevicePincode("4821");
        db.addVoipLine(line);

        SipDevice stored = db.getSelectedVoipLine();
        assertEquals("7001", stored.getDeviceId());
        assertEquals("1001jsmith", stored.getDeviceUser());
        assertEquals("sip.telephony.example", stored.getDeviceServer());
        assertEquals("4821", stored.getDevicePincode());

        db.deleteVoipLine(stored);
        assertNull(db.getSelectedVoipLine());
    }

    @Test
    public void readsOnTwoThreadsWhileAThirdWritesGetTheFullData() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        ArrayList<InternalNumber> extensions = new ArrayList<InternalNumber>(Arrays.asList(
                internal("11", "100", "My PBX", "Reception", "10000"),
                internal("12", "101", "My PBX", "John Smith", "10100")));
        db.addInternalNumbers(extensions);
        db.addFavotiteNumber(favorite("Dentist", "12125550199", ""));
        // A synchronized set, because both reader threads and their exception handlers add to it.
        // Being a TreeSet, each distinct fault is reported once.
        Set<String> faults = Collections.synchronizedSet(new TreeSet<String>());
        // As home's tabs run them: favourites read on one thread, extensions on another, the
        // extension list saved on a third.
        Thread favorites = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                if (db.getAllFavoriteNumbers().size() != 1) faults.add("favorites");
            }
        });
        Thread internals = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                if (db.getAllInternalNumbers().size() != 2) faults.add("extensions");
            }
        });
        for (Thread thread : new Thread[]{favorites, internals}) {
            // Without this handler, an exception in a reader thread would end that thread unseen
            // by JUnit.
            thread.setUncaughtExceptionHandler((t, e) -> faults.add(e.toString()));
            thread.start();
        }
        while (favorites.isAlive() || internals.isAlive()) {
            // Re-saving the same two extensions upserts them, so a correct reader always sees
            // exactly two rows.
            db.addInternalNumbers(extensions);
            db.checkIgnoredNumberIfExist("12125550199");
        }
        assertEquals(Collections.emptySet(), faults);
    }

    @Test
    public void version3DatabaseUpgradesKeepingFavorites() {
        // The file is written at the path DatabaseManager will open, before getInstance runs, so
        // opening it takes the upgrade path.
        String path = RuntimeEnvironment.getApplication().getDatabasePath(DatabaseConstants.DATABASE_NAME).getPath();
        // The databases directory may not exist yet in a fresh Robolectric app.
        new java.io.File(path).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The old tables have no column for a contact image or the counted flag, which the
        // upgraded favourites need.
        old.execSQL("CREATE TABLE INTERLINK_NUMBERS (id INTEGER PRIMARY KEY AUTOINCREMENT, EXTENSION_ID TEXT, EXTENSION_NUMBER TEXT,"
                + " INTERLINK_NAME TEXT, EXTENSION_MAPPING TEXT, MAPPING_ID TEXT, MAPPING_TYPE TEXT, MAPPING_DATA TEXT, HASH_KEY TEXT)");
        old.execSQL("CREATE TABLE FAVORITES (id INTEGER PRIMARY KEY AUTOINCREMENT, CONTACT_NAME TEXT, TARGET_NUMBER TEXT,"
                + " CONTACT_NUMBER TEXT, HASH_KEY TEXT)");
        old.execSQL("CREATE TABLE FAVORITES_COUNT (id INTEGER PRIMARY KEY AUTOINCREMENT, CONTACT_NAME TEXT, TARGET_NUMBER TEXT,"
                + " CONTACT_NUMBER TEXT, HASH_KEY TEXT, CALL_COUNT TEXT)");
        old.execSQL("INSERT INTO FAVORITES (CONTACT_NAME, TARGET_NUMBER, CONTACT_NUMBER, HASH_KEY) VALUES (?, ?, ?, ?)",
                new Object[]{"Dentist", "12125550199", "12125550199", ""});
        old.execSQL("INSERT INTO INTERLINK_NUMBERS (EXTENSION_ID, HASH_KEY) VALUES (?, ?)", new Object[]{"11", "10000"});
        // Marks the file as schema version 3.
        old.setVersion(3);
        old.close();

        DatabaseManager db = DatabaseManager.getInstance();
        // The old favourite survives the upgrade, with counted reading false.
        assertEquals(Arrays.asList("Dentist//false"), names(db.getAllFavoriteNumbers()));
        // The interlink cache starts empty after an upgrade.
        assertTrue(db.getAllInternalNumbers().isEmpty());

        FavoriteNumber reception = favorite("Reception", "100", "10000");
        reception.setContactImage("user");
        reception.setCounted(true);
        // A favourite with an image and counted set must store and read back in the upgraded
        // schema, sorted after Dentist.
        db.addFavotiteNumber(reception);
        List<FavoriteNumber> favorites = db.getAllFavoriteNumbers();
        assertEquals(Arrays.asList("Dentist//false", "Reception/10000/true"), names(favorites));
        assertEquals("user", favorites.get(1).getContactImage());

        // The ignored-number and VoIP line tables must also work after the upgrade.
        db.addIgnoredNumber("12125550199");
        assertTrue(db.checkIgnoredNumberIfExist("12125550199"));
        SipDevice line = new SipDevice();
        line.setDeviceId("7002");
        db.addVoipLine(line);
        assertEquals("7002", db.getSelectedVoipLine().getDeviceId());
    }
}
