/*
 * Covers line registration from the My VoIP Line screen and from AccountManager. It checks a
 * tap-to-register and tap-to-unregister cycle, an unregister after the same account was registered
 * twice, a registration before the SIP core runs, and a failed status request.
 * CURRENT_SIP_DEVICE_ID in Preferences holds the current line's device id, and "0" (also the
 * default read here) means none. The SIP log shows what the stack sent, with "expires=0" marking
 * an unregister.
 */
package com.pelvirex.mobile.app.sip;

import static com.pelvirex.mobile.app.sip.SipFlow.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsMyVoipLineActivity;
import com.pelvirex.mobile.app.utils.Preferences;
import com.syranix.sip.wrapper.pjsip.SipAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class VoipLineRegistrationTest {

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
    public void myVoipLineRegistersTheTappedLineAndUnregistersIt() throws Exception {
        HomeMainTabActivity home = SipFlow.openHome();
        ((ListView) home.findViewById(R.id.drawer_list)).performItemClick(null, 5, 5);
        // The drawer click above picks position 5 with no row view, so the test depends on My VoIP
        // Line's place in the drawer.
        SettingsMyVoipLineActivity screen = SipFlow.openStarted(SettingsMyVoipLineActivity.class);
        SipFlow.runStartedServices();
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The position is looked up by name because the list order comes from the server's data.
        final int position = positionOf(list, "John softphone");
        assertEquals("Offline", status(list, position));

        list.performItemClick(row(list, position), position, position);
        // The status changes as soon as the row is tapped, before the registrar answers.
        assertEquals("Registering…", status(list, position));
        SipFlow.waitFor(() -> SipFlow.sipLog().contains("REGISTER sip:1002jsmith@sip.telephony.example -> 200"));
        // onAccountRegistered reached the screen: the line shows online and is the current one.
        assertEquals("Online", status(list, position));
        // The tapped line's device id becomes the current one, and AccountManager reports it
        // registered.
        assertEquals("7002", Preferences.getInstance().getString("CURRENT_SIP_DEVICE_ID", "0"));
        assertTrue(AccountManager.getInstance().isCurrentAccountRegistered());

        list.performItemClick(row(list, position), position, position);
        // A second tap unregisters the line, and the current device id returns to "0".
        SipFlow.waitFor(() -> "0".equals(Preferences.getInstance().getString("CURRENT_SIP_DEVICE_ID", "0")));
        assertEquals("Offline", status(list, position));
        assertFalse(AccountManager.getInstance().isCurrentAccountRegistered());
        // A REGISTER with expires=0 is how SIP removes a registration.
        assertTrue(SipFlow.sipLog().contains("REGISTER sip:1002jsmith@sip.telephony.example expires=0"));
    }

    @Test
    public void lineRegisteredTwiceIsOfflineAfterItsUnregister() throws Exception {
        SipFlow.openHomeRegistered();
        Account line = AccountManager.getInstance().getCurrentAccount();
        // Registers the same account a second time through the lower-level manager. A single
        // unregister must still leave the line off.
        SipAccountManager.getInstance().registerAccount(line);
        SipFlow.pass(100);
        AccountManager.getInstance().unregisterAccount(line.getSipUsername());
        assertFalse(AccountManager.getInstance().isCurrentAccountRegistered());
    }

    @Test
    public void lineRegisteredBeforeTheSipCoreRunsReportsAFailure() {
        // A one-element array lets the anonymous listener record the callback.
        final boolean[] failed = {false};
        AccountManager.getInstance().setOnAccountRegistrationStateChangeListener(new AccountManager.OnAccountRegistrationStateChangeListener() {
            public void onAccountRegistered() {}
            public void onAccountUnregistered() {}
            public void onRegistrationFailed() { failed[0] = true; }
            public void onRegistrationProgress() {}
        });
        // Home never opened, so SipService has not started the SIP core. The failure callback has
        // already fired by the next line, with no time passed.
        SipFlow.lineFromWizard();
        assertTrue(failed[0]);
    }

    @Test
    public void myVoipLineShowsAFailedStatusRequest() throws Exception {
        HomeMainTabActivity home = SipFlow.openHome();
        // A device without a status makes the server fail the status request.
        ReflectionHelpers.<JsonObject>getField(mServer, "mData").getAsJsonArray("devices").get(0).getAsJsonObject().remove("status");
        ((ListView) home.findViewById(R.id.drawer_list)).performItemClick(null, 5, 5);
        // The server data edited above makes the status request fail when the screen loads its
        // lines.
        SipFlow.openStarted(SettingsMyVoipLineActivity.class);
        SipFlow.runStartedServices();
        // The failure shows as an alert dialog on the screen.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static String status(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.text_status)).getText().toString();
    }

    private static int positionOf(ListView list, String name) {
        // Only visible children are searched. Adding the first visible position turns a child
        // index into the adapter position that row() and performItemClick expect.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.text_name)).getText().toString())) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
