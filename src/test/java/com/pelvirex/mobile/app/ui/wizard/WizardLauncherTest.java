/*
 * Robolectric tests of what the manifest's launcher activity does on start. Singletons are reset
 * before each test, and the screens started are destroyed after it. With no wizard-completed flag
 * the intro stays open. With the flag set, the launcher finishes and starts home.
 */
package com.pelvirex.mobile.app.ui.wizard;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;
import com.pelvirex.mobile.app.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WizardLauncherTest {

    @Before
    public void setUp() throws Exception {
        // Starts each test from fresh TestSupport singletons before anything launches.
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        WizardFlow.destroyAll();
    }

    @Test
    public void firstStartOpensTheIntro() throws Exception {
        Activity launched = WizardFlow.launch();

        assertTrue(launched instanceof WizardIntroWalkthrough);
        assertFalse(launched.isFinishing());
        // The intro's pager has four pages.
        assertEquals(4, ((ViewPager) launched.findViewById(R.id.pager)).getAdapter().getCount());
        // Nothing else is started on a first start.
        assertNull(WizardFlow.lastStarted());
    }

    @Test
    public void finishedWizardOpensHome() throws Exception {
        // The flag must be set before launch, since the launcher reads it on start.
        Utils.prefUpdateWizardCompletedState(true);

        Activity launched = WizardFlow.launch();

        // The launcher finishes itself and hands over to home.
        assertTrue(launched.isFinishing());
        assertEquals(HomeMainTabActivity.class.getName(), WizardFlow.lastStarted().getComponent().getClassName());
    }
}
