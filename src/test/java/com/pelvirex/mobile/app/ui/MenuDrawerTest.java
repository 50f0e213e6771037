/*
 * Robolectric tests of the navigation drawer shown on app screens, and of how a refused or
 * unauthorized API call sends the user back to the intro wizard. Every activity a test launches
 * goes through start(), which records its controller so that tearDown can shut it down. The drawer
 * test pairs each list row with an expected activity class. For each row it opens the drawer from
 * the home button, draws frames so the slide can finish, clicks the row, and reads the resulting
 * start intent with nextStarted().
 */
package com.pelvirex.mobile.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.ui.home.HomeAboutActivity;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsCallerIDSetupActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsDialingRulesActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsLocalAccessNumberActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsMyCellNumberActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsMyVoipLineActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardAdvancedActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardCallerIDSetupActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pbxserver.PbxServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuDrawerTest {

    /**
     * Controllers of the activities started by start(), in launch order. tearDown walks this list
     * so no activity outlives its test.
     */
    private final List<ActivityController<?>> mStarted = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so state set by one test, such as the session ID assigned below,
        // does not carry into the next.
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : mStarted) {
            // setup() left each activity resumed, so the chain steps it back down through pause
            // and stop to destroyed.
            controller.pause().stop().destroy();
        }
    }

    private <T extends BaseActivity> T start(Class<T> screen) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // the controller is stored.
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent()).setup();
        mStarted.add(controller);
        // Runs the work that startup posted to the main looper, so the activity is settled before
        // the test inspects it.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private static Intent nextStarted() {
        // Takes the oldest start intent the application shadow has recorded and not yet handed
        // out. Each call consumes one, and the result is null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        // Expected targets in drawer order: row i must open screens[i]. The list must hold exactly
        // these seven rows.
        Class<?>[] screens = { HomeMainTabActivity.class, SettingsCallerIDSetupActivity.class,
                SettingsDialingRulesActivity.class, SettingsLocalAccessNumberActivity.class,
                SettingsMyCellNumberActivity.class, SettingsMyVoipLineActivity.class, HomeAboutActivity.class };
        WizardAdvancedActivity screen = start(WizardAdvancedActivity.class);
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        ListView items = (ListView) screen.findViewById(R.id.drawer_list);
        // Guards the index pairing, so an added or removed drawer row fails here before any click
        // is made.
        assertEquals(screens.length, items.getCount());

        for (int i = 0; i < screens.length; i++) {
            // Simulates the action bar home button, which is expected to open the drawer.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            // Without drawn frames the drawer never reaches its open state, and isDrawerOpen would
            // stay false.
            drawFrame(screen);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));

            // performItemClick needs a row view, so the adapter builds a fresh one for position i.
            // The value i is passed as both the position and the id.
            items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            // Closing is animated too, so frames are drawn again before checking that the drawer
            // shut after the pick.
            drawFrame(screen);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // Each iteration consumes exactly one start intent. A row that launched nothing would
            // make nextStarted() return null and fail here.
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    /** The drawer slides as frames are drawn; Robolectric draws none by itself. */
    private static void drawFrame(BaseActivity screen) {
        // Advances the looper clock by a second so delayed animation steps become due, then draws
        // the whole window into a 320x480 off-screen bitmap. The final idle runs anything that
        // drawing posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void unauthorizedCallsSendTheUserToTheWizard() throws Exception {
        // The finally block stops the server even when an assertion fails.
        PbxServer server = TestSupport.startServer();
        try {
            // No session: the call is refused before it is sent.
            WizardCallerIDSetupActivity screen = start(WizardCallerIDSetupActivity.class);
            // With no session, starting the screen alone is enough to redirect to the walkthrough
            // and finish the screen.
            assertEquals(WizardIntroWalkthrough.class.getName(), nextStarted().getComponent().getClassName());
            assertTrue(screen.isFinishing());

            // A session the server no longer knows: it answers 401.
            PelviRexApplication.get().getCurrentUser().setSessionID("expired");
            screen = start(WizardCallerIDSetupActivity.class);
            // The request reaches the server only when queued API calls run, so the redirect
            // appears only after the 401 reply is handled.
            TestSupport.runApiCalls();
            Intent wizard = nextStarted();
            assertEquals(WizardIntroWalkthrough.class.getName(), wizard.getComponent().getClassName());
            // The wizard launch must carry FLAG_ACTIVITY_CLEAR_TASK, which is checked by masking
            // that bit out of the intent's flags.
            assertTrue((wizard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertTrue(screen.isFinishing());
        } finally {
            server.stop();
        }
    }
}
