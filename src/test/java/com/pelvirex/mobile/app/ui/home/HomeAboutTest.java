/*
 * Checks that the last drawer row on the home screen opens the about screen and that this screen
 * shows the expected version text. A signed-in user and a test server are set up before the test,
 * and the server is stopped after it.
 */
package com.pelvirex.mobile.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvirex.mobile.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class HomeAboutTest {
    private PbxServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = HomeTestSupport.signedInUser();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void aboutFromTheMenuShowsTheVersion() {
        HomeMainTabActivity home = HomeTestSupport.openHome();
        ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
        // The about entry is taken to be the last row, so its index is the count minus one.
        shadowOf(drawer).performItemClick(drawer.getCount() - 1);
        Intent about = shadowOf(home).getNextStartedActivity();
        // The start intent is only recorded, not run, so the about activity is built from it by
        // hand.
        HomeAboutActivity activity = Robolectric.buildActivity(HomeAboutActivity.class, about).setup().get();
        assertEquals("Version 1.8", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
    }
}
