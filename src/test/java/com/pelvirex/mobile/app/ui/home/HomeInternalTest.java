/*
 * Robolectric tests for the home screen's internal-extensions page (page 4). Each test signs in
 * against a PbxServer that setUp starts and tearDown stops, then opens home through
 * HomeTestSupport, which waits until nine extensions are stored. One test checks the listing and
 * that a pull starts APIService. The other filters by search, taps the row to place a call through
 * the server, and adds the row to favorites from its options popup. mHome is set inside each test
 * before any helper that reads the list.
 */
package com.pelvirex.mobile.app.ui.home;

import static com.pelvirex.mobile.app.TestSupport.LOCAL_ACCESS;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.lastCalledNumber;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.openHome;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.selectTab;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.FavoriteNumber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import pbxserver.PbxServer;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

@RunWith(RobolectricTestRunner.class)
public class HomeInternalTest {
    private PbxServer mServer;
    private HomeMainTabActivity mHome;

    @Before
    public void setUp() throws Exception {
        // HomeTestSupport.signedInUser also clears the home controller it keeps, so openHome never
        // pauses or destroys an activity left over from an earlier test.
        mServer = HomeTestSupport.signedInUser();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private ListView list() {
        return (ListView) mHome.findViewById(R.id.lvInterenal);
    }

    /**
     * Joins the row's two text views with a space, so "100" and "user: Reception" give "100 user:
     * Reception". getChildAt indexes laid-out children only, so row counts from the first visible
     * row.
     */
    private String row(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.int_text1)).getText() + " "
                + ((TextView) list().getChildAt(row).findViewById(R.id.int_text2)).getText();
    }

    /**
     * Down time and event time are both now, at x 100 with no meta state, so each call is a
     * separate event at the given height.
     */
    private void touch(PullToRefreshLayout view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    @Test
    public void extensionsListedSavedAndRefreshedByAPull() throws Exception {
        mHome = openHome();
        selectTab(mHome, 4);
        // The adapter can still be null before the page has loaded, so it is checked before its
        // count; waitFor fails after 1000 polls of 10 ms.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 9);
        // openHome already waited for extensionsSaved, so the stored count matches the nine rows
        // listed.
        assertEquals(9, DatabaseManager.getInstance().getAllInternalNumbers().size());
        assertEquals("100 user: Reception", row(0));

        PullToRefreshLayout pull = (PullToRefreshLayout) mHome.findViewById(R.id.ptr_layout);
        // A down at y 10, moves to 60 and 600, and a release at 600 make a 590-pixel drag, which
        // is enough to set the layout refreshing, as the next assertion checks.
        touch(pull, MotionEvent.ACTION_DOWN, 10);
        touch(pull, MotionEvent.ACTION_MOVE, 60);
        touch(pull, MotionEvent.ACTION_MOVE, 600);
        touch(pull, MotionEvent.ACTION_UP, 600);
        assertTrue(pull.isRefreshing());
        // The spinner's settling animation, which Robolectric does not play, ends by calling the listener.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        // peekNextStartedService leaves the intent queued, so this only checks that the refresh
        // asked APIService to run.
        assertEquals(APIService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
        TestSupport.runApiCalls();
        // Refreshing stops only once the API calls have run and the result has reached the main
        // looper.
        waitFor(() -> !pull.isRefreshing());
    }

    @Test
    public void searchCallsAnExtensionAndAddsItToFavorites() throws Exception {
        mHome = openHome();
        selectTab(mHome, 4);
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 9);
        // Passing false sets the query without submitting it, so the list filters as typed; "sal"
        // leaves one row.
        HomeTestSupport.fragment(mHome, HomeInternalBaseFragment.class, 4).getSearch().setQuery("sal", false);
        // The count and the child count are both awaited, because the list lays out only after the
        // adapter changes.
        waitFor(() -> list().getAdapter().getCount() == 1 && list().getChildCount() == 1);
        assertEquals("200 queue: Sales", row(0));

        list().getChildAt(0).performClick();
        TestSupport.runApiCalls();
        // The newest mapping the server recorded is the call request made by the row click.
        Map<String, String> mapping = mServer.getMappings().get(mServer.getMappings().size() - 1);
        assertEquals("505", mapping.get("target"));
        assertEquals("pbxwwobject", mapping.get("target_type"));
        // The phone dials the local access number, not the extension itself.
        assertEquals(LOCAL_ACCESS, lastCalledNumber());

        // The options button opens a popup; clicking its content view stores the favorite, which
        // is then read back from the database.
        list().getChildAt(0).findViewById(R.id.options_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        FavoriteNumber favorite = DatabaseManager.getInstance().getAllFavoriteNumbers().get(0);
        assertEquals("Sales", favorite.getContactName());
        assertEquals("505", favorite.getTargetNumber());
        assertFalse(favorite.isCounted());
    }
}
