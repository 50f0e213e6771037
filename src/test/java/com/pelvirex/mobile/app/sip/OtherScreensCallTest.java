/*
 * One test seeds a favourite and a recent entry, opens home with the registered line, and then
 * calls from three tabs in turn. For each tab, callByVoip taps the row showing the given text,
 * picks the dialog's VoIP button, and checks that the call screen sends INVITE to the expected
 * URI. It then ends the call while it rings, so CANCEL is sent. The started-activity queue is
 * emptied after each call, so the next tab's call screen is read on its own.
 */
package com.pelvirex.mobile.app.sip;

import static com.pelvirex.mobile.app.sip.SipFlow.click;
import static com.pelvirex.mobile.app.sip.SipFlow.pass;
import static com.pelvirex.mobile.app.sip.SipFlow.sipLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.FavoriteNumber;
import com.pelvirex.mobile.app.model.RecentCallEntry;
import com.pelvirex.mobile.app.ui.SipCallActivity;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.utils.CallUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pbxserver.PbxServer;

/** The VoIP choice of favourites, recents and internal numbers opens the call screen, which dials. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensCallTest {

    private PbxServer mServer;
    private HomeMainTabActivity mHome;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.signedInUser();
    }

    @After
    public void tearDown() {
        SipFlow.finish();
        mServer.stop();
    }

    @Test
    public void voipChoiceOfFavouritesRecentsAndInternalCalls() throws Exception {
        // The favourite shows "Sales" and holds contact number 200 and target number 505. The
        // expected URI uses 200, so the contact number is what gets dialled.
        FavoriteNumber sales = new FavoriteNumber();
        sales.setContactName("Sales");
        sales.setContactNumber("200");
        sales.setTargetNumber("505");
        sales.setHashKey("20000");
        DatabaseManager.getInstance().addFavotiteNumber(sales);
        // The row is found by the name "Anna Bell", and the expected URI uses 447700900555, the
        // second constructor value, rather than 12125550123.
        new CallUtil(RuntimeEnvironment.getApplication()).writeRecentCallFile(new RecentCallEntry(
                System.currentTimeMillis(), "447700900555", "12125550123", "", "Anna Bell", "", 0));
        mHome = SipFlow.openHomeRegistered();

        // 0, 3 and 4 are the positions of the favourites, recents and internal tabs among the page
        // indicator's tab views.
        callByVoip(0, R.id.favorites_list, "Sales", "sip:200@sip.telephony.example");
        callByVoip(3, R.id.lvRecents, "Anna Bell", "sip:447700900555@sip.telephony.example");
        // Extension 101 is not seeded by this test; it reaches the internal list from the
        // signed-in server data.
        callByVoip(4, R.id.lvInterenal, "101", "sip:101@sip.telephony.example");
    }

    /** Taps the row showing text on the tab's list, picks VoIP, and hangs the call up while it rings. */
    private void callByVoip(int tab, final int listId, final String text, String uri) throws Exception {
        // The page indicator's first child holds one view per tab, in tab order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mHome.findViewById(R.id.home_main_tab_activity_page_indicator)).getChildAt(0);
        tabs.getChildAt(tab).performClick();
        // The list fills in after the tab opens, so the search is repeated until the text shows.
        SipFlow.waitFor(() -> find(mHome.findViewById(listId), text) != null);
        // The row is then climbed from the matched TextView up to the view whose parent is the
        // ListView, so the click lands on the whole row.
        View row = find(mHome.findViewById(listId), text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        row.performClick();
        pass(0);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The choice dialog is the latest AlertDialog, and its positive button must be the VoIP
        // option.
        assertEquals("VoIP", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(0);

        SipCallActivity call = SipFlow.openStarted(SipCallActivity.class);
        assertEquals("Waiting for answer…", SipFlow.text(call, R.id.text_status));
        assertTrue(sipLog().contains("INVITE " + uri));
        click(call, R.id.button_end_call);
        // Ending before any answer sends CANCEL rather than BYE.
        pass(100);
        assertTrue(sipLog().contains("CANCEL " + uri));
        // Empties the started-activity queue before the next tab's call.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private static View find(View root, String text) {
        // Depth-first search in child order that returns the first match. contentEquals compares
        // any CharSequence, including styled text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
