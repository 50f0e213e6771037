/*
 * Places VoIP calls from home's dialpad and checks the call screen: hold, mute, speaker and DTMF,
 * blind transfer, the ongoing-call notification, a dial without network, and the VoIP button
 * without a registered line. callFromDialpad waits a second, types the number, taps VoIP and opens
 * the started call screen. The far end answers within the 3000 ms the tests let pass. Results are
 * read from the SIP log, the CallManager state, button background drawables, notifications and the
 * last recent-calls entry.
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

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.db.DatabaseManager;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    /**
     * The dialled 12125550188 becomes this URI, and every log line for the call ends with it.
     */
    private static final String FAR_END = "sip:12125550188@sip.telephony.example";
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
    public void dialpadVoipCallWithHoldMuteSpeakerAndDtmf() throws Exception {
        HomeMainTabActivity home = SipFlow.openHomeRegistered();
        SipCallActivity call = SipFlow.callFromDialpad(home, "12125550188");
        assertEquals("Waiting for answer…", text(call, R.id.text_status));
        assertTrue(sipLog().contains("INVITE " + FAR_END));

        pass(3000); // the far end answers
        assertEquals("In call", text(call, R.id.text_status));
        // If the timer base were set at the dial rather than at the answer, the check below would
        // give about 5 s (3000 + 2000 ms) instead of 2; integer division rounds the elapsed
        // milliseconds down to whole seconds.
        pass(2000);
        // The timer counts from the answer (its text ticks only in a window the host shows).
        assertEquals(2, (SystemClock.elapsedRealtime() - ((Chronometer) call.findViewById(R.id.call_timer)).getBase()) / 1000);

        click(call, R.id.button_hold);
        pass(100);
        assertEquals(Call.State.IN_HOLD, CallManager.getInstance().getActiveCall().getState());
        // btn_blue_click marks a pressed toggle and button marks the normal state; hold switches
        // between them with the call state.
        assertEquals(R.drawable.btn_blue_click, background(call, R.id.button_hold));
        click(call, R.id.button_hold);
        pass(100);
        assertEquals(Call.State.IN_CALL, CallManager.getInstance().getActiveCall().getState());
        assertEquals(R.drawable.button, background(call, R.id.button_hold));

        click(call, R.id.button_mute);
        // Mute and speaker take effect on the click itself, with no time needing to pass.
        assertTrue(CallManager.getInstance().isMicMuted());
        assertEquals(R.drawable.btn_blue_click, background(call, R.id.button_mute));
        click(call, R.id.button_speaker_mode);
        assertTrue(CallManager.getInstance().isSpeakerEnabled());

        click(call, R.id.button_dialpad);
        assertEquals(View.VISIBLE, call.findViewById(R.id.DialerView).getVisibility());
        // type maps '5' to the Button5 id by resource name and '#' to ButtonHash. Each key shows
        // in the number field and sends one DTMF to the far end.
        SipFlow.type(call, "5#");
        assertEquals("5#", text(call, R.id.EditTextPhoneNumber));
        assertTrue(sipLog().contains("DTMF 5 to " + FAR_END));
        assertTrue(sipLog().contains("DTMF # to " + FAR_END));

        click(call, R.id.button_end_call);
        pass(100);
        assertTrue(call.isFinishing());
        assertTrue(sipLog().contains("BYE " + FAR_END));
        // After the BYE there is no active call, and the last recent entry is outgoing with the
        // dialled number.
        assertNull(CallManager.getInstance().getActiveCall());
        RecentCallEntry last = lastRecent();
        assertEquals("12125550188", last.getTargetNumber());
        assertEquals(RecentCallEntry.TYPE_OUTGOING_CALL, last.getCallType());
    }

    @Test
    public void blindTransferTakesAnExtensionButNotAnotherShortNumber() throws Exception {
        HomeMainTabActivity home = SipFlow.openHomeRegistered();
        SipCallActivity call = SipFlow.callFromDialpad(home, "12125550188");
        // Transfer stays disabled until the far end answers.
        assertFalse(call.findViewById(R.id.button_transfer).isEnabled());
        pass(3000);

        click(call, R.id.button_transfer);
        // In transfer mode the start button becomes "Transfer", and the dialpad input is taken as
        // the target.
        assertEquals("Transfer", text(call, R.id.button_start_call));
        SipFlow.type(call, "999");
        click(call, R.id.button_start_call);
        // 999 is refused with a toast, and the call screen stays open.
        assertEquals("This is not an internal number", ShadowToast.getTextOfLatestToast());
        assertFalse(call.isFinishing());

        // Home stores the internal extensions in the database off the main thread, so 101 is
        // accepted only after they arrive.
        SipFlow.waitFor(() -> DatabaseManager.getInstance().getAllInternalNumbers()
                .values().stream().anyMatch(n -> "101".equals(n.getExtensionNumber()))); // home stored the extensions
        // Three deletes clear the three typed digits of "999".
        for (int i = 0; i < 3; i++) click(call, R.id.ButtonDelete);
        SipFlow.type(call, "101"); // John Smith's extension
        click(call, R.id.button_start_call);
        pass(100);
        assertTrue(call.isFinishing());
        // The transfer sends REFER to the extension URI and then ends the call, closing the
        // screen.
        assertTrue(sipLog().contains("REFER " + FAR_END + " to sip:101@sip.telephony.example"));
        assertNull(CallManager.getInstance().getActiveCall());
    }

    @Test
    public void ongoingCallNotificationBringsTheHeldCallBack() throws Exception {
        HomeMainTabActivity home = SipFlow.openHomeRegistered();
        SipCallActivity call = SipFlow.callFromDialpad(home, "12125550188");
        pass(3000);
        click(call, R.id.button_hold);
        pass(100);

        // The first notification shown is the ongoing-call one, titled "In call" even while the
        // call is held.
        Notification ongoing = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("In call", shadowOf(ongoing).getContentTitle().toString());
        // Reopens the call screen from the notification's saved intent. It must restore the status
        // and the held button's background.
        SipCallActivity back = SipFlow.start(SipCallActivity.class, shadowOf(ongoing.contentIntent).getSavedIntent());
        assertEquals("In call", text(back, R.id.text_status));
        assertEquals(R.drawable.btn_blue_click, background(back, R.id.button_hold));
    }

    @Test
    public void dialFailingWithoutNetworkClosesTheCallScreen() throws Exception {
        HomeMainTabActivity home = SipFlow.openHomeRegistered();
        // The network is removed after registration, so the dial fails and the call screen
        // finishes immediately.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(SipFlow.callFromDialpad(home, "12125550188").isFinishing());
    }

    @Test
    public void voipButtonIsOffWithoutARegisteredLine() throws Exception {
        // Home opens without lineFromWizard, so no line is registered. The 1000 ms pass covers the
        // dialpad's VoIP check.
        HomeMainTabActivity home = SipFlow.openHome();
        pass(1000);
        assertFalse(home.findViewById(R.id.button_call_voip).isEnabled());
    }

    private static int background(Activity activity, int id) {
        // getCreatedFromResId gives the drawable resource id the background was inflated from, so
        // tests can compare it to R.drawable values.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static RecentCallEntry lastRecent() {
        List<RecentCallEntry> recents = new CallUtil(RuntimeEnvironment.getApplication()).readRecentCallFile();
        // Assumes at least one entry was written; an empty file fails here.
        return recents.get(recents.size() - 1);
    }
}
