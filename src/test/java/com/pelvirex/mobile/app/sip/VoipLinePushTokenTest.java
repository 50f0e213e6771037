/*
 * Stores a push token, opens home, and finds the My VoIP Line drawer item by its title rather than
 * by position. It then reads the listed lines with their statuses and taps the second line twice.
 * After each tap it polls the server's stored push tokens for user 1002jsmith until the token
 * shows status on, then off. tokenSent runs the app's pending API calls on every poll, because
 * requests reach the PbxServer only when they are run.
 */
package com.pelvirex.mobile.app.sip;

import static com.pelvirex.mobile.app.sip.SipFlow.row;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsMyVoipLineActivity;
import com.pelvirex.mobile.app.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pbxserver.PbxServer;

/** My VoIP Line, opened from the menu drawer: the lines with their status, and the stored push token sent as a line goes on and off. */
@RunWith(RobolectricTestRunner.class)
public class VoipLinePushTokenTest {

    private PbxServer mServer;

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
    public void linesShowTheirStatusAndTheStoredPushTokenFollowsTheLine() throws Exception {
        // The server is expected to hold this value with an "AND-" prefix, as tokenSent checks.
        Preferences.getInstance().set("registration_id", "token-1");
        HomeMainTabActivity home = SipFlow.openHome();
        ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
        int item = 0;
        while (!home.getString(R.string.title_my_voip_line).equals(drawer.getAdapter().getItem(item))) {
            item++;
        }
        // row() turns the adapter position into the visible child view, which performItemClick
        // passes to the list's listener.
        drawer.performItemClick(row(drawer, item), item, item);
        SettingsMyVoipLineActivity screen = SipFlow.openStarted(SettingsMyVoipLineActivity.class);
        // Runs the API calls the screen started, which load the lines and their statuses into the
        // list.
        SipFlow.runStartedServices();
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Position 1 is "John softphone", the only line offline at the start, so it is the one
        // toggled below.
        assertEquals("[John desk Online, John softphone Offline, Mary desk Online]", lines(list).toString());

        list.performItemClick(row(list, 1), 1, 1);
        SipFlow.waitFor(() -> tokenSent("on"));
        assertEquals("Online", status(list, 1));

        list.performItemClick(row(list, 1), 1, 1);
        SipFlow.waitFor(() -> tokenSent("off"));
        assertEquals("Offline", status(list, 1));
    }

    /** Runs the calls the app started; whether the server now holds the stored token with this status for the line. */
    private boolean tokenSent(String status) {
        SipFlow.runStartedServices();
        Map<String, String> token = mServer.getPushTokens().get("1002jsmith");
        // A null map means the server holds no token for that SIP user yet; both the token id and
        // the status must match.
        return token != null && token.get("push_token_id").equals("AND-token-1") && token.get("push_token_status").equals(status);
    }

    private static List<String> lines(ListView list) {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            lines.add(((TextView) row(list, i).findViewById(R.id.text_name)).getText() + " " + status(list, i));
        }
        return lines;
    }

    private static String status(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.text_status)).getText().toString();
    }
}
