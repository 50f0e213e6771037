/*
 * Robolectric tests for the home screen's recent-calls page (page 3). setUp writes three entries
 * to the recent-call file before home opens: outgoing, incoming and missed, dated 3, 2 and 1
 * seconds ago. The tests check that rows are listed newest first with their icons, that a row
 * redials and can be added to favorites, and that a call from the Internal tab adds one entry
 * without causing a second dial. They also check that search still filters after home is
 * recreated, and that clearing empties both the list and the file.
 */
package com.pelvirex.mobile.app.ui.home;

import static android.os.Looper.getMainLooper;
import static com.pelvirex.mobile.app.TestSupport.LOCAL_ACCESS;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.lastCalledNumber;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.openHome;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.selectTab;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.RecentCallEntry;
import com.pelvirex.mobile.app.utils.CallUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class HomeRecentsTest {
    private PbxServer mServer;
    private HomeMainTabActivity mHome;

    @Before
    public void setUp() throws Exception {
        mServer = HomeTestSupport.signedInUser();
        // The entries are written before openHome, so the page finds them when it first loads.
        CallUtil calls = new CallUtil(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        calls.writeRecentCallFile(new RecentCallEntry(now - 3000, "447700900555", "12125550123", "", "Anna Bell", "",
                RecentCallEntry.TYPE_OUTGOING_CALL));
        calls.writeRecentCallFile(new RecentCallEntry(now - 2000, "13105550188", "13105550188", "", "Mary Jones", "",
                RecentCallEntry.TYPE_INCOMING_CALL));
        // This entry has no name, so its row shows the number instead, as the first assertion of
        // the next test expects.
        calls.writeRecentCallFile(new RecentCallEntry(now - 1000, "16175550123", "16175550123", "", "", "",
                RecentCallEntry.TYPE_MISSED_CALL));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private ListView list() {
        return (ListView) mHome.findViewById(R.id.lvRecents);
    }

    /**
     * Reads the text shown in the row's target field: the contact name or, when there is none, the
     * number.
     */
    private String name(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.recents_targetNumber)).getText().toString();
    }

    private int typeIcon(int row) {
        ImageView icon = (ImageView) list().getChildAt(row).findViewById(R.id.call_type_image);
        // getCreatedFromResId gives the resource the drawable was loaded from, which can be
        // compared with the R.drawable constants.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recentsListedNewestFirstWithTheirTypeIcons() throws Exception {
        mHome = openHome();
        selectTab(mHome, 3);
        waitFor(() -> list().getChildCount() == 3);
        // Newest first: the missed call from 1 second ago is row 0 and Anna Bell's call from 3
        // seconds ago is row 2.
        assertEquals("16175550123", name(0));
        assertEquals("Mary Jones", name(1));
        assertEquals("Anna Bell", name(2));
        assertEquals(R.drawable.missed_call_mini, typeIcon(0));
        assertEquals(R.drawable.incoming_call_mini, typeIcon(1));
        assertEquals(R.drawable.outgoing_call_mini, typeIcon(2));
    }

    @Test
    public void rowCallsAgainAndAddsToFavorites() throws Exception {
        mHome = openHome();
        selectTab(mHome, 3);
        waitFor(() -> list().getChildCount() == 3);
        // Row 2 is Anna Bell's outgoing call; tapping it calls that number again through the
        // server.
        list().getChildAt(2).performClick();
        TestSupport.runApiCalls();
        Map<String, String> mapping = mServer.getMappings().get(mServer.getMappings().size() - 1);
        assertEquals("447700900555", mapping.get("target"));
        assertEquals(LOCAL_ACCESS, lastCalledNumber());

        // Row 1 is Mary Jones, so she becomes the first favorite.
        list().getChildAt(1).findViewById(R.id.options_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        assertEquals("Mary Jones", DatabaseManager.getInstance().getAllFavoriteNumbers().get(0).getContactName());
    }

    @Test
    public void tapAfterAnotherTabsCallDialsOnlyItsOwnNumber() throws Exception {
        mHome = openHome();
        selectTab(mHome, 4);
        ListView internal = (ListView) mHome.findViewById(R.id.lvInterenal);
        waitFor(() -> internal.getAdapter() != null && internal.getChildCount() > 0);
        internal.getChildAt(0).performClick(); // an extension, from the Internal tab
        TestSupport.runApiCalls();
        // lastCalledNumber drains the queue of started activities, so the loop below counts only
        // those started by the later tap.
        assertEquals(LOCAL_ACCESS, lastCalledNumber());
        // Pausing and resuming home stands for the return from the dialer and lets the page reload
        // the file.
        HomeTestSupport.backFromCall();

        selectTab(mHome, 3);
        // The extension call adds a fourth entry; with newest first, Anna Bell's call moves down
        // to row 3.
        waitFor(() -> list().getChildCount() == 4);
        list().getChildAt(3).performClick(); // Anna Bell's earlier call
        TestSupport.runApiCalls();
        int calls = 0;
        Intent started;
        // Every started activity is drained and each ACTION_CALL is counted. One means the tap
        // dialed its own number and did not dial the extension again.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(started.getAction())) calls++;
        }
        assertEquals(1, calls);
        // Five entries: the three written in setUp, the extension call and this redial.
        assertEquals(5, new CallUtil(mHome).readRecentCallFile().size());
        assertEquals("447700900555", new CallUtil(mHome).readRecentCallFile().get(4).getTargetNumber());
    }

    @Test
    public void searchAfterTheScreenTurnsFiltersTheList() throws Exception {
        // recreate rebuilds home from its saved state, and the search intent must reach the page
        // rebuilt that way.
        selectTab(openHome(), 3);
        mHome = HomeTestSupport.recreate();
        mHome.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "anna"));
        waitFor(() -> list().getAdapter().getCount() == 1 && list().getChildCount() == 1);
        assertEquals("Anna Bell", name(0));
    }

    @Test
    public void searchFiltersAndClearEmptiesTheList() throws Exception {
        mHome = openHome();
        selectTab(mHome, 3);
        // Passing false filters without submitting; "anna" leaves only Anna Bell.
        HomeTestSupport.fragment(mHome, HomeRecentsBaseFragment.class, 3).getSearch().setQuery("anna", false);
        waitFor(() -> list().getAdapter().getCount() == 1 && list().getChildCount() == 1);
        assertEquals("Anna Bell", name(0));

        shadowOf(mHome).clickMenuItem(R.id.menu_clear_recents);
        // Runs the work the menu item posted, so the empty view and the file can be checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, mHome.findViewById(R.id.tvRecentsEmpty).getVisibility());
        // Clearing empties the stored file as well, not only the filtered rows.
        assertEquals(0, new CallUtil(mHome).readRecentCallFile().size());
    }
}
