/*
 * Tests the favorites tab of the home screen. Stored favorites are listed, called and deleted. A
 * number called often enough is suggested and can be ignored. Search merges extensions with device
 * contacts, and overlapping or abandoned searches must finish without stale rows, open cursors or
 * crashes. Rows are found by climbing from a name's text view, and popupOption acts through a
 * row's options popup. HeldContacts stands in for the contacts provider so that a test can stall
 * one contacts query partway through a search.
 */
package com.pelvirex.mobile.app.ui.home;

import static android.os.Looper.getMainLooper;
import static com.pelvirex.mobile.app.TestSupport.LOCAL_ACCESS;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.deviceContacts;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.findText;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.lastCalledNumber;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.openHome;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.selectTab;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.FavoriteNumber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFavoritesTest {
    private PbxServer mServer;
    private HomeMainTabActivity mHome;

    @Before
    public void setUp() throws Exception {
        mServer = HomeTestSupport.signedInUser();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private ListView list() {
        return (ListView) mHome.findViewById(R.id.favorites_list);
    }

    private View row(String name) {
        // Three parent levels lead from the name's text view to the list row. This depth is tied
        // to the row layout.
        return (View) findText(list(), name).getParent().getParent().getParent();
    }

    private void popupOption(View row) {
        row.findViewById(R.id.options_button).performClick();
        // Clicks the popup's content view itself. The tests show this deletes a stored favorite
        // and adds a search result.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static FavoriteNumber favorite(String name, String number, String target, String hashKey) {
        FavoriteNumber favorite = new FavoriteNumber();
        favorite.setContactName(name);
        favorite.setContactNumber(number);
        favorite.setTargetNumber(target);
        favorite.setHashKey(hashKey);
        return favorite;
    }

    @Test
    public void favoritesListedCalledAndDeleted() throws Exception {
        // The first favorite has its own target and hash key. The second has a target equal to its
        // number and an empty hash key.
        DatabaseManager.getInstance().addFavotiteNumber(favorite("Sales", "200", "505", "20000"));
        DatabaseManager.getInstance().addFavotiteNumber(favorite("Anna Bell", "447700900555", "447700900555", ""));
        mHome = openHome();
        selectTab(mHome, 0);
        waitFor(() -> list().getChildCount() == 2);

        // Clicking a row calls its target, so the mapping uses 505 with type pbxwwobject rather
        // than the number 200.
        row("Sales").performClick();
        TestSupport.runApiCalls();
        Map<String, String> mapping = mServer.getMappings().get(mServer.getMappings().size() - 1);
        assertEquals("505", mapping.get("target"));
        assertEquals("pbxwwobject", mapping.get("target_type"));
        assertEquals(LOCAL_ACCESS, lastCalledNumber());

        popupOption(row("Anna Bell"));
        // The popup action removes the favorite from both the list and the database.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(1, DatabaseManager.getInstance().getAllFavoriteNumbers().size());
    }

    @Test
    public void countedNumberIsSuggestedAndDelIgnoresIt() throws Exception {
        mHome = openHome();
        for (char key : "447700900555".toCharArray()) {
            mHome.findViewById(mHome.getResources().getIdentifier("Button" + key, "id", mHome.getPackageName())).performClick();
            shadowOf(getMainLooper()).idle();
        }
        // Calling one number CALL_COUNT_FOR_FAVORITES times makes it a suggestion. backFromCall
        // returns to the dialpad, which still holds the number, between calls.
        for (int i = 0; i < com.pelvirex.mobile.app.Constants.CALL_COUNT_FOR_FAVORITES; i++) {
            mHome.findViewById(R.id.ButtonCall).performClick();
            TestSupport.runApiCalls();
            HomeTestSupport.backFromCall();
        }
        selectTab(mHome, 0);
        waitFor(() -> list().getChildCount() == 1);
        View buttons = list().getChildAt(0).findViewById(R.id.buttons_layout);
        // A suggested row shows its button bar, unlike a stored favorite.
        assertEquals(View.VISIBLE, buttons.getVisibility());

        buttons.findViewById(R.id.button_del).performClick();
        // Del records the number as ignored and drops the suggestion. A further call must then not
        // store it as a favorite.
        assertTrue(DatabaseManager.getInstance().checkIgnoredNumberIfExist("447700900555"));
        assertEquals(0, list().getAdapter().getCount());
        mHome.findViewById(R.id.ButtonCall).performClick();
        TestSupport.runApiCalls();
        assertTrue(DatabaseManager.getInstance().getAllFavoriteNumbers().isEmpty());
    }

    @Test
    public void searchFindsExtensionsAndContactsAndAddsOne() throws Exception {
        deviceContacts(new String[]{"Jane Smith", "447700900777"}, new String[]{"Bob Stone", "13105550111"});
        mHome = openHome();
        selectTab(mHome, 0);
        HomeTestSupport.fragment(mHome, HomeFavoritesFragment.class, 0).getSearch().setQuery("smith", false);
        // The adapter can be null before the first results arrive, so it is checked first.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 3 && list().getChildCount() == 3);
        assertNotNull(findText(list(), "John Smith"));
        assertNotNull(findText(list(), "John Smith softphone"));
        // The query matches two extension entries and one contact, giving three rows. The contact
        // without the word is absent.
        assertNull(findText(list(), "Bob Stone"));

        popupOption((View) findText(list(), "Jane Smith").getParent().getParent().getParent());
        // The database held no favorites before this, so the added one is at index 0.
        FavoriteNumber added = DatabaseManager.getInstance().getAllFavoriteNumbers().get(0);
        assertEquals("Jane Smith", added.getContactName());
        assertEquals("447700900777", added.getContactNumber());
    }

    /** Device contacts whose next contacts query waits for hold; keeps the cursors handed out. */
    public static class HeldContacts extends HomeTestSupport.Contacts {
        /**
         * Latch the next main contacts query waits on. It is volatile because the test sets it and
         * a search thread reads it. query clears it before waiting, so only one query is held, and
         * the test sees the query start when hold becomes null.
         */
        volatile CountDownLatch hold;
        /**
         * Cursors are added from search threads while the test iterates, hence the copy-on-write
         * list.
         */
        final CopyOnWriteArrayList<Cursor> cursors = new CopyOnWriteArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor cursor = super.query(uri, projection, selection, args, order);
            cursors.add(cursor);
            CountDownLatch latch = hold;
            // Only queries on the main contacts URI are held. Other URIs pass straight through.
            if (latch != null && uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                hold = null;
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // An interrupt surfaces as an AssertionError on the query's thread.
                    throw new AssertionError(e);
                }
            }
            return cursor;
        }
    }

    @Test
    public void slowSearchReplacedByNewerOneShowsOnlyNewerAndClosesCursors() throws Exception {
        deviceContacts(new String[]{"Jane Smith", "447700900777"}, new String[]{"Bob Stone", "5551"});
        // The currently registered contacts provider supplies the seeded data.
        HomeTestSupport.Contacts device = (HomeTestSupport.Contacts) ShadowContentResolver.getProvider(ContactsContract.Contacts.CONTENT_URI);
        HeldContacts contacts = Robolectric.setupContentProvider(HeldContacts.class, ContactsContract.AUTHORITY);
        // HeldContacts replaces it for the contacts authority and shares its db, so the seeded
        // contacts remain.
        contacts.db = device.db;
        mHome = openHome();
        selectTab(mHome, 0);
        android.support.v7.widget.SearchView search = HomeTestSupport.fragment(mHome, HomeFavoritesFragment.class, 0).getSearch();
        // Drops cursors from startup so only the searches' cursors are checked.
        contacts.cursors.clear();
        CountDownLatch hold = contacts.hold = new CountDownLatch(1);
        search.setQuery("smith", false);
        waitFor(() -> contacts.hold == null); // the "smith" search waits in its contacts query
        // A newer query is issued while the older one is still stalled in its contacts query.
        search.setQuery("stone", false);
        waitFor(() -> findText(list(), "Bob Stone") != null);
        // Releases the older search only after the newer one's rows are shown, so a late result
        // could overwrite them.
        hold.countDown();
        // Waits for the released search and any other app thread to finish.
        waitFor(() -> !TestSupport.appThreadsRunning());
        list().requestLayout(); // as a scroll would: the list shows what its adapter holds
        HomeTestSupport.frames(mHome, 100);
        assertNotNull(findText(list(), "Bob Stone"));
        assertNull(findText(list(), "Jane Smith"));
        // Every cursor handed out during both searches, including the abandoned one, must be
        // closed.
        for (Cursor cursor : contacts.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void searchStillRunningWhenTabIsLeftEndsWithoutCrash() throws Exception {
        deviceContacts(new String[]{"Jane Smith", "447700900777"});
        mHome = openHome();
        selectTab(mHome, 0);
        AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Captures any uncaught exception from a background thread. The previous handler is
        // restored afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        // Holding DatabaseManager's monitor stalls the search, so tab 3 is selected before the
        // search can continue.
        synchronized (DatabaseManager.getInstance()) { // the search waits here, before its contacts query
            HomeTestSupport.fragment(mHome, HomeFavoritesFragment.class, 0).getSearch().setQuery("smith", false);
            selectTab(mHome, 3);
        }
        waitFor(() -> !TestSupport.appThreadsRunning());
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(crash.get());
    }
}
