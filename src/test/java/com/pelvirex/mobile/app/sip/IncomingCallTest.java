/*
 * Simulates incoming calls: the Endpoint rings, the app's broadcast opens SipCallActivity ringing,
 * and each test then answers, declines, lets the caller give up, ends in transfer mode, or rings
 * again after the screen is destroyed. setUp signs in and registers the line, so every call
 * arrives on a registered line. The tests check outcomes through screen text, the vibrator and
 * notification shadows, the SIP log lines sent or received for CALLER, and the last entry of the
 * recent-calls file. tearDown destroys every started screen before the server stops.
 */
package com.pelvirex.mobile.app.sip;

import static com.pelvirex.mobile.app.sip.SipFlow.click;
import static com.pelvirex.mobile.app.sip.SipFlow.pass;
import static com.pelvirex.mobile.app.sip.SipFlow.sipLog;
import static com.pelvirex.mobile.app.sip.SipFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.model.RecentCallEntry;
import com.pelvirex.mobile.app.ui.SipCallActivity;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.utils.CallUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Endpoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * Log lines end with this full display name and URI, while the recent entry and the number
     * field keep only the user part, "100".
     */
    private static final String CALLER = "\"Front Desk\" <sip:100@sip.telephony.example>";
    private PbxServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.signedInUser();
        SipFlow.openHomeRegistered();
    }

    @After
    public void tearDown() {
        SipFlow.finish();
        mServer.stop();
    }

    /** The far end calls; the app's broadcast opens the call screen, ringing. */
    private SipCallActivity ring() {
        Endpoint.ringIncomingCall(CALLER);
        // A zero pass still runs the queued main-looper tasks, so the broadcast has started the
        // call screen before openStarted reads the started intent.
        SipFlow.pass(0);
        SipCallActivity call = SipFlow.openStarted(SipCallActivity.class);
        assertEquals("Incoming call", text(call, R.id.text_status));
        assertEquals(View.VISIBLE, call.findViewById(R.id.button_start_call).getVisibility());
        // Vibration marks ringing; the tests later check that it stops on answer or when the
        // caller cancels.
        assertTrue(shadowOf(vibrator()).isVibrating());
        return call;
    }

    @Test
    public void answeredCallIsInCallAndLoggedAsIncoming() throws Exception {
        SipCallActivity call = ring();
        click(call, R.id.button_start_call);
        // 100 ms lets the 200 OK go out and the state change reach the screen, which hides the
        // answer button.
        pass(100);
        assertEquals("In call", text(call, R.id.text_status));
        assertEquals(View.GONE, call.findViewById(R.id.button_start_call).getVisibility());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertEquals(Call.State.IN_CALL, CallManager.getInstance().getActiveCall().getState());
        assertTrue(sipLog().contains("200 OK to " + CALLER));

        click(call, R.id.button_end_call);
        pass(100);
        assertTrue(sipLog().contains("BYE " + CALLER));
        // The recent-calls file is written off the main thread, so the check polls. It guards null
        // because the file can still be empty.
        SipFlow.waitFor(() -> lastRecent() != null && lastRecent().getCallType() == RecentCallEntry.TYPE_INCOMING_CALL);
        assertEquals("100", lastRecent().getTargetNumber());
    }

    @Test
    public void declinedCallIsRejectedAndLoggedAsMissed() throws Exception {
        SipCallActivity call = ring();
        click(call, R.id.button_end_call);
        pass(100);
        assertTrue(call.isFinishing());
        // 603 is the SIP Decline response. A declined call still writes a missed entry, but unlike
        // an unanswered call it shows no notification.
        assertTrue(sipLog().contains("603 to " + CALLER));
        assertNull(CallManager.getInstance().getActiveCall());
        assertEquals(RecentCallEntry.TYPE_MISSED_CALL, lastRecent().getCallType());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void unansweredCallWritesAMissedEntryAndNotifies() throws Exception {
        SipCallActivity call = ring();
        // 30 s is long enough for the simulated caller to send CANCEL, which closes the screen and
        // stops the vibration.
        pass(30000); // the caller gives up
        assertTrue(sipLog().contains("CANCEL from " + CALLER));
        assertTrue(call.isFinishing());
        assertFalse(shadowOf(vibrator()).isVibrating());
        // An unanswered call is logged as missed with the caller's number and raises exactly one
        // "Missed call" notification.
        assertEquals("100", lastRecent().getTargetNumber());
        assertEquals(RecentCallEntry.TYPE_MISSED_CALL, lastRecent().getCallType());
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("Missed call", shadowOf(shown.get(0)).getContentTitle().toString());
    }

    @Test
    public void callerOutsideTheContactsShowsTheNumber() throws Exception {
        // With no matching contact, the number field shows the caller's user part rather than the
        // display name.
        assertEquals("100", text(ring(), R.id.text_phone_number));
    }

    @Test
    public void endingInTransferModeLogsTheAnsweredCallOnce() throws Exception {
        SipCallActivity call = ring();
        click(call, R.id.button_start_call);
        // The answered call is already in recents here. After ending in transfer mode, the last
        // entry must still be the incoming one rather than a second, missed entry.
        SipFlow.waitFor(() -> lastRecent() != null);
        pass(100);
        click(call, R.id.button_transfer);
        click(call, R.id.button_end_call);
        pass(100);
        assertEquals(RecentCallEntry.TYPE_INCOMING_CALL, lastRecent().getCallType());
    }

    @Test
    public void nextCallRingsWhenTheEndedScreenIsGoneBeforeTheByeReply() throws Exception {
        SipCallActivity call = ring();
        click(call, R.id.button_start_call);
        pass(100);
        click(call, R.id.button_end_call);
        // Destroys the ended call screen before the 100 ms pass that would deliver the BYE reply.
        // ring() then asserts that a new ringing screen still opens.
        SipFlow.finish(); // Android destroys the finished screen
        pass(100);
        ring();
    }

    private static Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static RecentCallEntry lastRecent() {
        // The file is read fresh on each call. An empty list gives null so that waitFor conditions
        // can poll before the first write.
        List<RecentCallEntry> recents = new CallUtil(RuntimeEnvironment.getApplication()).readRecentCallFile();
        return recents.isEmpty() ? null : recents.get(recents.size() - 1);
    }
}
