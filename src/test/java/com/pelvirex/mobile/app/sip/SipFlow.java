package com.pelvirex.mobile.app.sip;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.model.SipDevice;
import com.pelvirex.mobile.app.service.SipService;
import com.pelvirex.mobile.app.ui.SipCallActivity;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;
import com.pelvirex.mobile.app.utils.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the VoIP side as a user would: home from the launcher, the SIP service it starts, the call screen. */
final class SipFlow {

    private static final List<ActivityController<?>> sStarted = new ArrayList<ActivityController<?>>();

    private SipFlow() {
    }

    static void finish() {
        for (ActivityController<?> controller : sStarted) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        sStarted.clear();
    }

    /**
     * The line the user picked in the wizard's VoIP step, registered as that step registers it
     * (stored; the SIP core does not run yet, so SipService registers it once home starts it).
     */
    static void lineFromWizard() {
        SipDevice line = new SipDevice();
        line.setDeviceId("7001");
        line.setDeviceUser("1001jsmith");
        line.setDeviceServer("sip.telephony.example");
        line.setDevicePincode("4821");
        Preferences.getInstance().set("CURRENT_SIP_DEVICE_ID", line.getDeviceId());
        AccountManager.getInstance().registerAccount(AccountManager.getInstance().sipDeviceToAccount(line));
    }

    /** Home with the wizard's line registered once the SIP service runs. */
    static HomeMainTabActivity openHomeRegistered() throws Exception {
        lineFromWizard();
        HomeMainTabActivity home = openHome();
        waitFor(() -> AccountManager.getInstance().isCurrentAccountRegistered());
        return home;
    }

    /** Types on the dialpad keys of the screen. */
    static void type(Activity activity, String keys) {
        for (char key : keys.toCharArray()) {
            int id = key == '*' ? R.id.ButtonStar : key == '#' ? R.id.ButtonHash
                    : activity.getResources().getIdentifier("Button" + key, "id", activity.getPackageName());
            click(activity, id);
        }
    }

    /** Places a VoIP call from home's dialpad and opens the call screen it starts. */
    static SipCallActivity callFromDialpad(HomeMainTabActivity home, String number) {
        pass(1000); // the dialpad checks for VoIP a second after it shows
        type(home, number);
        assertTrue(home.findViewById(R.id.button_call_voip).isEnabled());
        click(home, R.id.button_call_voip);
        return openStarted(SipCallActivity.class);
    }

    /** The launcher opens home; home's API calls run and the SIP service it starts is run as Android runs it. */
    static HomeMainTabActivity openHome() {
        Activity launcher = start(WizardIntroWalkthrough.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        HomeMainTabActivity home = start(HomeMainTabActivity.class, shadowOf(launcher).getNextStartedActivity());
        runStartedServices();
        return home;
    }

    /** Runs the API calls the app started, and SipService when the app started it. */
    static void runStartedServices() {
        for (Intent intent : TestSupport.runApiCalls()) {
            if (SipService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(SipService.class, intent).create().startCommand(0, 1);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        sStarted.add(controller);
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /** Starts the screen the app started last, which must be of the given class. */
    static <T extends Activity> T openStarted(Class<T> screen) {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the most recent
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        assertEquals(screen.getName(), last.getComponent().getClassName());
        return start(screen, last);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the given time pass (the registrar and the far end answer after a while). */
    static void pass(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets time pass in small steps until the condition holds (work done on the app's own threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            pass(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** The list row on screen at the position. */
    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the SIP stack (the pjsua2 stand-in) logged: requests sent and answers got. */
    static List<String> sipLog() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("pjsua")) lines.add(item.msg);
        return lines;
    }
}
