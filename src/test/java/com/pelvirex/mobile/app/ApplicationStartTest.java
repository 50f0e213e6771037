/*
 * Robolectric tests of how the application starts. They check that a saved user is reloaded by
 * onCreate and that the wizard flag is seeded once, not overwritten. They also check that the
 * tracking preference toggles the analytics opt-out and that a user serialized in the cache
 * directory is migrated. setUp resets the singletons before each test.
 */
package com.pelvirex.mobile.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.pelvirex.mobile.app.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    /**
     * Robolectric creates this application and runs its onCreate before each test.
     */
    private final PelviRexApplication app = (PelviRexApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void savedUserIsReadBackByANewStart() {
        assertTrue(PelviRexApplication.get() == app);
        assertFalse(app.isUserLoggedIn());
        app.getCurrentUser().setSessionID("s-1");
        app.getCurrentUser().setCLIIdentify("12125550123");
        // The user is saved only after both fields are set, so the saved copy holds them.
        app.saveUser();

        app.shallowLogout();
        // Running onCreate again stands in for a new start, which must load the saved user.
        app.onCreate();

        assertTrue(app.isUserLoggedIn());
        assertEquals("s-1", app.getCurrentUser().getSessionID());
        assertEquals("12125550123", app.getCurrentUser().getCLIIdentify());
    }

    @Test
    public void firstStartSeedsWizardNotCompletedOnlyOnce() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Right after start the flag already exists, and it is false.
        assertTrue(sp.contains(Constants.PREF_WIZARD_COMPLETED));
        assertFalse(sp.getBoolean(Constants.PREF_WIZARD_COMPLETED, true));

        sp.edit().putBoolean(Constants.PREF_WIZARD_COMPLETED, true).commit();
        // A true flag must survive a restart, which shows seeding happens only when the flag is
        // absent.
        app.onCreate();

        assertTrue(sp.getBoolean(Constants.PREF_WIZARD_COMPLETED, false));
    }

    @Test
    public void trackingPreferenceSetAfterStartOptsOutAndBackIn() {
        System.gc();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        sp.edit().putBoolean("trackingPreference", true).commit();
        // Setting tracking to true turns the opt-out on; setting it back to false turns it off.
        assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());
        sp.edit().putBoolean("trackingPreference", false).commit();
        assertFalse(GoogleAnalytics.getInstance(app).getAppOptOut());
    }

    @Test
    public void migrationCopiesUserFromCacheToFiles() throws Exception {
        User old = new User();
        old.setSessionID("old-session");
        // Writes an old user to user.bin in the cache directory, where the migration looks for it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(app.getCacheDir() + "/user.bin"))) {
            out.writeObject(old);
        }

        app.doUserCopyTaskForVersion17_18migration();

        // After the migration both the stored copy and the in-memory user carry the old session.
        assertEquals("old-session", app.loadSerializedUser().getSessionID());
        assertEquals("old-session", app.getCurrentUser().getSessionID());
    }
}
