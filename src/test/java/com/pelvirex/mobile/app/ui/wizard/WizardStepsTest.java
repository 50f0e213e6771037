/*
 * Robolectric tests that walk the wizard's steps after signing in by PIN. The steps run from cell
 * number to local access number, then VoIP line, advanced settings, caller IDs, dialing rules and
 * finish. WizardFlow starts each screen the previous one launched and checks its class. Most
 * assertions read the user back from storage, so they show what each step saved. The tests also
 * change WizardRules or the in-memory user directly to reach the cases where the wizard picks a
 * value on its own or refuses one.
 */
package com.pelvirex.mobile.app.ui.wizard;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.model.DialingRules;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.service.SipService;
import com.pelvirex.mobile.app.sip.AccountManager;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardAdvancedActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardCallerIDSetupActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardDialingRules;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardFinishActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardMyCellNumberActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardMyLocalNumberActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardVoipLineActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;
import com.pelvirex.mobile.app.ui.wizard.ui.rules.WizardRules;
import com.pelvirex.mobile.app.utils.Preferences;
import com.pelvirex.mobile.app.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import pbxserver.PbxServer;

import static org.junit.Assert.assertEquals;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardStepsTest {

    private PbxServer mServer;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // The server starts after the reset, so every test signs in against fresh data.
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        WizardFlow.destroyAll();
        mServer.stop();
    }

    /**
     * Signs in with the active PIN; the next screen's intent is left waiting in the started list
     * for the caller.
     */
    private static WizardIntroWalkthrough signIn() throws Exception {
        WizardIntroWalkthrough intro = WizardFlow.openSignInPage();
        WizardFlow.signInByPin(intro, TestSupport.ACTIVE_CODE);
        return intro;
    }

    /**
     * Reads the persisted user, unlike PelviRexApplication.getCurrentUser, so assertions show what
     * was saved.
     */
    private static User savedUser() {
        return PelviRexApplication.get().loadSerializedUser();
    }

    private static ListView list(android.app.Activity screen) {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    /** Signs in, picks the UK cell number (the third of three) and goes on with Next. */
    private static void pickUkCellNumber() throws Exception {
        signIn();
        WizardMyCellNumberActivity cell = WizardFlow.openStarted(WizardMyCellNumberActivity.class);
        // The three cell numbers keep the server's order, so the UK number is at index 2.
        assertEquals(3, list(cell).getCount());
        assertEquals("447700900123", list(cell).getItemAtPosition(2));

        WizardFlow.clickRow(cell, 2);
        // The tap alone saves the number and its prefix "44" before Next is pressed.
        assertEquals("447700900123", savedUser().getCLIIdentify());
        assertEquals("44", savedUser().getCLIdentifyCountryPrefix());
        assertTrue(list(cell).isItemChecked(2));

        // Next then runs the step logic that the test calling this reads.
        WizardFlow.click(cell, R.id.next_button);
    }

    @Test
    public void cellNumberPickedFromListThenLocalNumberOfItsCountry() throws Exception {
        pickUkCellNumber();

        // The one UK local access number is taken without asking, and the VoIP line step opens.
        assertEquals("+442071230000", savedUser().getLocalAccessNumberFormatted());
        // openStarted asserts that the VoIP line step was the last screen started.
        WizardFlow.openStarted(WizardVoipLineActivity.class);
    }

    @Test
    public void cellNumberPickedInTheUsOutlivesAPause() throws Exception {
        // A US SIM makes the UK pick differ from the device's country; the saved pick must survive
        // anyway.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimCountryIso("us");
        signIn();
        WizardMyCellNumberActivity cell = WizardFlow.openStarted(WizardMyCellNumberActivity.class);
        WizardFlow.clickRow(cell, 2);

        // The activity's private Instrumentation drives a real pause and resume of this screen.
        Instrumentation android = ReflectionHelpers.getField(cell, "mInstrumentation");
        android.callActivityOnPause(cell);
        android.callActivityOnResume(cell);
        // The pick at index 2 is still the saved cell number after the resume.
        assertEquals("447700900123", savedUser().getCLIIdentify());
    }

    @Test
    public void singleCellNumberIsPickedWithoutAsking() throws Exception {
        WizardIntroWalkthrough intro = signIn();
        // Drains the screens started by sign-in, so the check below sees only what startNextStep
        // opens.
        WizardFlow.lastStarted();
        // Replaces the rules' list with a single UK number, the case where no choice is offered.
        WizardRules.setCellNumbers(new ArrayList<String>(Collections.singletonList("447700900123")));

        // Running the next step with the intro as context saves the only number and opens the VoIP
        // line step directly.
        WizardRules.getInstance().startNextStep(intro);

        assertEquals("447700900123", savedUser().getCLIIdentify());
        assertEquals(WizardVoipLineActivity.class.getName(), WizardFlow.lastStarted().getComponent().getClassName());
    }

    @Test
    public void localAccessNumberStepListsCountryNumbersAndRefusesOthers() throws Exception {
        signIn();
        User user = PelviRexApplication.get().getCurrentUser();
        // Sets the prefix on the in-memory user, which the local number screen reads when it
        // starts.
        user.setCLIdentifyCountryPrefix("1");

        WizardMyLocalNumberActivity local = WizardFlow.start(WizardMyLocalNumberActivity.class, new Intent());
        // With prefix "1" only the three numbers starting with "1" are listed.
        assertEquals(3, list(local).getCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(((String) list(local).getItemAtPosition(i)).startsWith("1"));
        }
        // Row 1 is "13105550100"; it is saved both as listed and as "+13105550100".
        WizardFlow.clickRow(local, 1);
        assertEquals("13105550100", savedUser().getLocalAccessNumber());
        assertEquals("+13105550100", savedUser().getLocalAccessNumberFormatted());

        // One UK number only: every number is listed, and the German one is refused.
        user.setCLIdentifyCountryPrefix("44");
        // A new screen is started so the list is built again for prefix "44".
        local = WizardFlow.start(WizardMyLocalNumberActivity.class, new Intent());
        // All five numbers are listed, with the German one first.
        assertEquals(5, list(local).getCount());
        assertEquals("4930123450", list(local).getItemAtPosition(0));
        WizardFlow.clickRow(local, 0);
        assertEquals("Number 4930123450 not matches your current location", ShadowToast.getTextOfLatestToast());
        // The refused tap leaves the earlier US pick saved.
        assertEquals("13105550100", savedUser().getLocalAccessNumber());
    }

    @Test
    public void voipLinePickedIsRegistered() throws Exception {
        pickUkCellNumber();
        WizardVoipLineActivity voip = WizardFlow.openStarted(WizardVoipLineActivity.class);
        assertEquals(3, list(voip).getCount());
        // The third line is the one named "Mary desk".
        assertEquals("Mary desk", list(voip).getItemAtPosition(2));

        WizardFlow.clickRow(voip, 2);
        WizardFlow.click(voip, R.id.next_button);

        // Next saves device "7003" as the current SIP device and makes "1003mjones" the current
        // account's SIP username.
        assertEquals("7003", Preferences.getInstance().getString("CURRENT_SIP_DEVICE_ID", ""));
        assertEquals("1003mjones", AccountManager.getInstance().getCurrentAccount().getSipUsername());
        WizardFlow.openStarted(WizardAdvancedActivity.class);

        // The SIP service, which the home screen starts, registers the line with the registrar.
        ServiceController<SipService> sip = Robolectric.buildService(SipService.class, new Intent(Intent.ACTION_MAIN)).create();
        // Advances the main looper by one second so the service's registration can complete.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AccountManager.getInstance().isCurrentAccountRegistered());
        // Destroys the service so it does not outlive the test.
        sip.destroy();
    }

    @Test
    public void advancedCallerIdsAndRulesThenFinishOpensHome() throws Exception {
        TestSupport.signIn();
        // Signing in already marks the wizard done; Save must mark it again.
        Utils.prefUpdateWizardCompletedState(false);
        WizardAdvancedActivity advanced = WizardFlow.start(WizardAdvancedActivity.class, new Intent());
        // Prev on the advanced step leads to the caller ID setup.
        WizardFlow.click(advanced, R.id.prev_button);

        WizardCallerIDSetupActivity callerIds = WizardFlow.openStarted(WizardCallerIDSetupActivity.class);
        // Runs the caller ID screen's API calls before its tabs and list are read.
        TestSupport.runApiCalls();
        // The indicator's first child holds one view per tab, and there are three.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) callerIds.findViewById(R.id.callerid_view_indicator)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        WizardFlow.clickRow(callerIds, 0);
        // The tapped first caller ID is saved as the outbound one.
        assertEquals(list(callerIds).getItemAtPosition(0), savedUser().getCLIOutbound());
        WizardFlow.click(callerIds, R.id.next_button);

        WizardDialingRules rules = WizardFlow.openStarted(WizardDialingRules.class);
        WizardFlow.typeInto(rules, (EditText) rules.findViewById(R.id.field_start), "0");
        WizardFlow.typeInto(rules, (EditText) rules.findViewById(R.id.field_replace), "44");
        // Adding a rule with start "0" and replace "44" puts it first in the data cache's dialing
        // rules.
        WizardFlow.click(rules, R.id.btn_rule_add);
        DialingRules added = PelviRexApplication.getDataCache().getDialingRules().get(0);
        assertEquals("0", added.getStartWithText());
        assertEquals("44", added.getReplaceWithText());
        WizardFlow.click(rules, R.id.next_button);

        WizardFinishActivity finish = WizardFlow.openStarted(WizardFinishActivity.class);
        // Next on the finish step starts home and sets the wizard-completed flag again.
        WizardFlow.click(finish, R.id.next_button);

        assertEquals(HomeMainTabActivity.class.getName(), WizardFlow.lastStarted().getComponent().getClassName());
        assertTrue(wizardCompleted());
    }

    @Test
    public void startOnAdvancedOpensHome() throws Exception {
        TestSupport.signIn();
        Utils.prefUpdateWizardCompletedState(false);
        WizardAdvancedActivity advanced = WizardFlow.start(WizardAdvancedActivity.class, new Intent());

        // Next on the advanced step skips the remaining steps: it starts home and marks the wizard
        // done.
        WizardFlow.click(advanced, R.id.next_button);

        assertEquals(HomeMainTabActivity.class.getName(), WizardFlow.lastStarted().getComponent().getClassName());
        assertTrue(wizardCompleted());
    }

    /**
     * Reads the flag from default shared preferences, with false if it is absent.
     */
    private static boolean wizardCompleted() {
        return PreferenceManager.getDefaultSharedPreferences(PelviRexApplication.get())
                .getBoolean(Constants.PREF_WIZARD_COMPLETED, false);
    }
}
