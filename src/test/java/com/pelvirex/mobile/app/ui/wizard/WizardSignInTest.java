/*
 * Robolectric tests of signing in from the intro's sign-in page, against a server started for each
 * test. The tests sign in with a typed PIN or with a code returned by a QR scanner. They also
 * cover a failing line-status request, a wrong code and an empty PIN. A shared check reads the
 * persisted user and WizardRules to confirm that the session, the account data and the next wizard
 * step all arrived.
 */
package com.pelvirex.mobile.app.ui.wizard;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.model.SipDevice;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardMyCellNumberActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.authorize.AuthEnterPinCodeActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;
import com.pelvirex.mobile.app.ui.wizard.ui.rules.WizardRules;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import pbxserver.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardSignInTest {

    /**
     * Its private "mData" JSON is changed through reflection to make a server request fail.
     */
    private PbxServer mServer;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Singletons are reset before the server starts, so the sign-in fills them from this
        // server only.
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        WizardFlow.destroyAll();
        mServer.stop();
    }

    /** The session is saved, the account's data is loaded, and the step the rules pick opens. */
    private static void assertSignedIn() {
        // Reads the user back from storage rather than from memory, so this shows the session was
        // saved.
        assertTrue(PelviRexApplication.get().loadSerializedUser().getSessionID().length() > 0);
        // The three cell numbers, five local access numbers and three lines come from the server's
        // data.
        assertEquals(Arrays.asList("12125550123", "13105550188", "447700900123"), WizardRules.getCellNumbers());
        assertEquals(5, WizardRules.getLocalAccessNumbers().size());
        assertEquals(3, WizardRules.getVoipLines().size());
        for (SipDevice line : WizardRules.getVoipLines()) {
            // Device "7002" reports status "0", and every other line reports "1".
            assertEquals(line.getDeviceId().equals("7002") ? "0" : "1", line.getDeviceStatus());
        }
        // Three cell numbers and none of them the device's: the user picks one.
        assertEquals(WizardMyCellNumberActivity.class.getName(), WizardFlow.lastStarted().getComponent().getClassName());
    }

    @Test
    public void signInByPin() throws Exception {
        WizardIntroWalkthrough intro = WizardFlow.openSignInPage();

        // signInByPin types the code, submits it, feeds the PIN screen's result back to the intro
        // and runs the API calls that follow.
        WizardFlow.signInByPin(intro, TestSupport.ACTIVE_CODE);

        assertSignedIn();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void signInByQrCode() throws Exception {
        WizardIntroWalkthrough intro = WizardFlow.openSignInPage();

        // Tapping the QR button starts the scanner for a result rather than reading a code itself.
        WizardFlow.click(intro, R.id.button_qr);
        // The scanner app answers with the text it read.
        ShadowActivity.IntentForResult scan = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // Answers as the scanner would, with the code under "SCAN_RESULT", then runs the API calls
        // the sign-in makes.
        shadowOf(intro).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", TestSupport.ACTIVE_CODE));
        TestSupport.runApiCalls();

        assertSignedIn();
    }

    @Test
    public void signInGoesOnWhenTheLineStatusesFail() throws Exception {
        // A device without a status makes the server fail the status request.
        ReflectionHelpers.<JsonObject>getField(mServer, "mData").getAsJsonArray("devices").get(0).getAsJsonObject().remove("status");
        WizardIntroWalkthrough intro = WizardFlow.openSignInPage();

        WizardFlow.signInByPin(intro, TestSupport.ACTIVE_CODE);

        // Sign-in still completes and the intro finishes even though the status request fails.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void wrongCodeShowsErrorAndKeepsNoSession() throws Exception {
        WizardIntroWalkthrough intro = WizardFlow.openSignInPage();

        WizardFlow.signInByPin(intro, TestSupport.INACTIVE_CODE);

        // An inactive code shows an alert dialog, leaves the session null and the intro open, and
        // starts no screen.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(PelviRexApplication.get().getCurrentUser().getSessionID());
        assertFalse(intro.isFinishing());
        assertNull(WizardFlow.lastStarted());
    }

    @Test
    public void emptyPinShowsToastAndStays() throws Exception {
        // The PIN screen is started on its own with an empty intent; no intro or server call is
        // needed.
        AuthEnterPinCodeActivity pin = WizardFlow.start(AuthEnterPinCodeActivity.class, new Intent());
        WizardFlow.typeInto(pin, (EditText) pin.findViewById(R.id.textview_pin_code), "");

        WizardFlow.click(pin, R.id.button_submit);

        // Submitting with an empty field shows a toast, and the screen does not finish.
        assertEquals("Please enter PIN Code", ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
    }
}
