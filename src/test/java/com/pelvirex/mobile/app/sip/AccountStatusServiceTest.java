/*
 * Registers the wizard's line, removes the network long enough for the registration refresh to
 * fail, and checks that the line stays off until the network returns. The test counts accepted
 * REGISTER entries in the SIP log to tell the first registration from a renewed one. Every test in
 * the class starts from a signed-in user, and tearDown destroys the screens it started and stops
 * the server.
 */
package com.pelvirex.mobile.app.sip;

import static com.pelvirex.mobile.app.sip.SipFlow.pass;
import static com.pelvirex.mobile.app.sip.SipFlow.sipLog;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvirex.mobile.app.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class AccountStatusServiceTest {

    /**
     * The exact log entry for a REGISTER that the registrar accepts with 200. Counting it gives 1
     * after the first registration and 2 after the line comes back.
     */
    private static final String REGISTERED = "REGISTER sip:1001jsmith@sip.telephony.example -> 200";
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
    public void lineLostWhileOfflineIsRegisteredAgainOnceOnline() throws Exception {
        SipFlow.openHomeRegistered();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later, because setting null simulates having no
        // active network.
        NetworkInfo online = network.getActiveNetworkInfo();

        shadowOf(network).setActiveNetworkInfo(null);
        pass(301000); // the registration's refresh fails without a network
        assertFalse(AccountManager.getInstance().isCurrentAccountRegistered());
        pass(160000); // the periodic check does not run offline
        assertFalse(AccountManager.getInstance().isCurrentAccountRegistered());
        // Only the registration done by openHomeRegistered is counted here, so nothing
        // re-registered during either offline period.
        assertTrue(Collections.frequency(sipLog(), REGISTERED) == 1);

        shadowOf(network).setActiveNetworkInfo(online);
        // The 80 s pass gives the app's timers room to act once online. waitFor then polls,
        // because the registration completes on the app's own threads.
        pass(80000);
        SipFlow.waitFor(() -> AccountManager.getInstance().isCurrentAccountRegistered());
        assertTrue(Collections.frequency(sipLog(), REGISTERED) == 2);
    }
}
