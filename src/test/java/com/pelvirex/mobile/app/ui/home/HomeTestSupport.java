package com.pelvirex.mobile.app.ui.home;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pbxserver.PbxServer;

/**
 * Home tests' helpers: a signed-in user who finished the wizard, the home screen opened from the
 * launcher, and the device's contacts (outside the app) as a small contacts provider.
 */
final class HomeTestSupport {

    private HomeTestSupport() {
    }

    /** {@link TestSupport#signedInUser()}, with no home open yet. */
    static PbxServer signedInUser() throws Exception {
        sHome = null;
        return TestSupport.signedInUser();
    }

    private static ActivityController<HomeMainTabActivity> sHome;

    /** Starts the launcher, which opens home; returns home after its API calls ran. */
    static HomeMainTabActivity openHome() {
        Activity launcher = Robolectric.buildActivity(WizardIntroWalkthrough.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent home = shadowOf(launcher).getNextStartedActivity();
        return openHome(home);
    }

    static HomeMainTabActivity openHome(Intent intent) {
        if (sHome != null && !sHome.get().isDestroyed()) {
            // The app was closed before it is opened again.
            sHome.pause().stop().destroy();
        }
        sHome = Robolectric.buildActivity(HomeMainTabActivity.class, intent).setup();
        TestSupport.runApiCalls();
        try {
            waitFor(HomeTestSupport::extensionsSaved);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return sHome.get();
    }

    /** Home is made again from its saved state, as when the screen turns. */
    static HomeMainTabActivity recreate() {
        sHome.recreate();
        shadowOf(getMainLooper()).idle();
        return sHome.get();
    }

    /** The phone's dialer covered home during the call; the user comes back. */
    static void backFromCall() {
        sHome.pause().resume();
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the tab of the page; the pager scrolls there over the next frames. */
    static void selectTab(HomeMainTabActivity home, int page) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_main_tab_activity_page_indicator)).getChildAt(0);
        tabs.getChildAt(page).performClick();
        frames(home, 1000);
    }

    /**
     * Lets time pass frame by frame, drawing the screen as the device would (Robolectric draws
     * nothing itself), so scrolls and animations run.
     */
    static void frames(Activity activity, int millis) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888));
        for (int time = 0; time < millis; time += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** The fragment of a page the pager holds. */
    static <T> T fragment(HomeMainTabActivity home, Class<T> type, int page) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        return type.cast(pager.getAdapter().instantiateItem(pager, page));
    }

    /** Whether home is done saving the extensions it fetched: no app thread runs and all are stored. */
    static boolean extensionsSaved() {
        return !TestSupport.appThreadsRunning() && DatabaseManager.getInstance().getAllInternalNumbers().size() == 9;
    }

    /** Runs the main looper until the condition holds (work the screens do on their own threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** The visible view under root showing this text, or null. */
    static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The number the last ACTION_CALL dials, or null when none was started. */
    static String lastCalledNumber() {
        Intent intent;
        String number = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) {
                number = intent.getData().getSchemeSpecificPart();
            }
        }
        return number;
    }

    /** The device's contacts: each contact with its phone numbers. */
    static void deviceContacts(String[]... contacts) {
        Contacts provider = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        long id = 1;
        for (String[] contact : contacts) {
            for (int i = 1; i < contact.length; i++) {
                ContentValues values = new ContentValues();
                values.put("contact_id", id);
                values.put("lookup", "key" + id);
                values.put("display_name", contact[0]);
                values.put("mimetype", Phone.CONTENT_ITEM_TYPE);
                values.put("data1", contact[i]);
                values.put("data2", Phone.TYPE_MOBILE);
                values.put("digits", contact[i].replaceAll("[^0-9]", ""));
                provider.db.insert("data", null, values);
            }
            id++;
        }
    }

    /**
     * A contacts provider over one table of phone rows: answers the contact, phone, filter, lookup
     * and phone-lookup queries the screens make, with their column names.
     */
    public static class Contacts extends ContentProvider {
        private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        private static final String CONTACTS = "SELECT contact_id AS _id, lookup, display_name, display_name AS sort_key,"
                + " NULL AS photo_thumb_uri, 1 AS has_phone_number FROM data GROUP BY contact_id";
        private static final String DATA = "SELECT _id, contact_id, lookup, display_name, NULL AS photo_thumb_uri, mimetype,"
                + " data1, data2, data3, digits FROM data";
        private static final String PHONE_LOOKUP = "SELECT contact_id AS _id, display_name, data1 AS number, digits FROM data";

        static {
            MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", 1);
            MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter/*", 2);
            MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", 3);
            MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#/data", 4);
            MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", 5);
            MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", 6);
        }

        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT, display_name TEXT,"
                    + " mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, digits TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            String last = uri.getLastPathSegment();
            switch (MATCHER.match(uri)) {
                case 1:
                    builder.setTables("(" + CONTACTS + ")");
                    break;
                case 2:
                    builder.setTables("(" + CONTACTS + ")");
                    builder.appendWhere("display_name LIKE ");
                    builder.appendWhereEscapeString("%" + last + "%");
                    break;
                case 3:
                    builder.setTables("(" + CONTACTS + ")");
                    builder.appendWhere("_id = " + Long.parseLong(last));
                    break;
                case 4:
                    builder.setTables("(" + DATA + ")");
                    builder.appendWhere("contact_id = " + Long.parseLong(uri.getPathSegments().get(3)));
                    break;
                case 5:
                    builder.setTables("(" + DATA + ")");
                    break;
                case 6:
                    builder.setTables("(" + PHONE_LOOKUP + ")");
                    builder.appendWhere("digits = ");
                    builder.appendWhereEscapeString(last.replaceAll("[^0-9]", ""));
                    break;
                default:
                    return null;
            }
            return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
