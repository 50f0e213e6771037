/*
 * Robolectric tests for the caller-ID setup screen, opened from home's drawer. Its pager has three
 * tabs: a default number picked from a list, auto-match numbers checked in any count, and an
 * internal extension. Each test taps a tab, lets the page's API calls run, reads the rows and
 * reads the saved choice back from the user. The last test edits the user and pulls the list, so
 * the new number must come from fetching again. tearDown closes the screens before stopping the
 * server.
 */
package com.pelvirex.mobile.app.ui.settings;

import static android.os.Looper.getMainLooper;
import static com.pelvirex.mobile.app.TestSupport.CELL;
import static com.pelvirex.mobile.app.ui.settings.SettingsFlow.checked;
import static com.pelvirex.mobile.app.ui.settings.SettingsFlow.clickRow;
import static com.pelvirex.mobile.app.ui.settings.SettingsFlow.rows;
import static com.pelvirex.mobile.app.ui.settings.SettingsFlow.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class CallerIdSettingsTest {
    private PbxServer mServer;
    private SettingsCallerIDSetupActivity mScreen;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.signedInUser();
        // openFromDrawer finds the screen by its title string and returns it as the given class.
        mScreen = SettingsFlow.openFromDrawer(SettingsFlow.openHome(), R.string.title_callerid_setup,
                SettingsCallerIDSetupActivity.class);
    }

    @After
    public void tearDown() {
        SettingsFlow.finish();
        mServer.stop();
    }

    /** Taps the tab and returns its page's list, after the calls the page made. */
    private ListView tab(int position) {
        // The indicator's first child holds one clickable view per tab, in pager order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mScreen.findViewById(R.id.callerid_view_indicator)).getChildAt(0);
        tabs.getChildAt(position).performClick();
        // The page fetches its numbers when it is shown, so the calls run before the list is read.
        TestSupport.runApiCalls();
        ViewPager pager = (ViewPager) mScreen.findViewById(R.id.callerid_view_pager);
        // The pager's adapter gives the fragment at that position, whose view holds the list.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        return (ListView) page.getView().findViewById(android.R.id.list);
    }

    @Test
    public void defaultListsPhoneCustomAndCellNumbersAndSavesThePick() {
        ListView list = tab(0);
        // The cell number appears in the default list only; the auto-match list below has the same
        // rows without it.
        assertEquals(Arrays.asList("4930123450", "12125550100", CELL, "13105550100", "16175550100", "18005550199",
                "442071230000", "442079460000"), rows(list));
        // Before any pick, the user's cell number is the checked row.
        assertTrue(checked(list, CELL));

        clickRow(list, "18005550199");
        // The pick is saved as the outbound number, and the toast repeats it with a trailing
        // space.
        assertEquals("18005550199", user().getCLIOutbound());
        assertEquals("Number 18005550199 saved ", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(list, "18005550199"));
        // The default list allows a single choice, so checking one row unchecks the cell number.
        assertFalse(checked(list, CELL));
    }

    @Test
    public void autoMatchSavesEveryCheckedNumber() {
        ListView list = tab(1);
        assertEquals(Arrays.asList("4930123450", "12125550100", "13105550100", "16175550100", "18005550199",
                "442071230000", "442079460000"), rows(list));

        clickRow(list, "16175550100");
        clickRow(list, "442071230000");
        // Checked numbers are saved in the order they were clicked.
        assertEquals(Arrays.asList("16175550100", "442071230000"), user().getCLIOutboundMulti());

        // Clicking a checked row again unchecks it and removes it from the saved list.
        clickRow(list, "16175550100");
        assertEquals(Arrays.asList("442071230000"), user().getCLIOutboundMulti());
        assertFalse(checked(list, "16175550100"));
        assertTrue(checked(list, "442071230000"));
    }

    @Test
    public void internalListsTheExtensionsAndSavesThePick() {
        ListView list = tab(2);
        // The internal tab lists extension numbers instead of phone numbers.
        assertEquals(Arrays.asList("100", "101", "102", "200", "300", "500", "1011"), rows(list));

        clickRow(list, "200");
        assertEquals("200", user().getCLIInternal());
        assertEquals("Number 200 saved ", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(list, "200"));
    }

    @Test
    public void pullToRefreshFetchesTheNumbersAgain() throws Exception {
        ListView list = tab(0);
        // Another cell number was chosen since the list was fetched.
        user().setCLIIdentify("13105550188");
        PelviRexApplication.get().saveUser();

        // The list sits directly inside the SwipeRefreshLayout.
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        pull(layout);
        assertTrue(layout.isRefreshing());
        // The spinner's settling animation, which Robolectric does not play, ends by calling the listener.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        TestSupport.runApiCalls();

        assertTrue(rows(list).contains("13105550188"));
        // The refresh ends once the fetched numbers are shown.
        assertFalse(layout.isRefreshing());
    }

    /** Drags a finger down the layout from its top, as a user pulls to refresh. */
    private static void pull(View layout) {
        // A down at y 10 is followed by 30 moves from y 30 to 610 in 20-pixel steps, each event
        // time advanced by y ms, then a release at 610 at 620 ms. The looper then idles a second
        // so posted callbacks run.
        long time = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 610; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 620, MotionEvent.ACTION_UP, 100, 610, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
