/*
 * Robolectric tests of the settings screens that pick the local access number and the cell number,
 * driven as a person would through the SettingsFlow helpers. Each test starts from a signed-in
 * user whose server is kept in a field, so a test can change the server's data through reflection.
 * Each test then opens screens from the home screen's drawer. The SIM country, set on the shadowed
 * TelephonyManager before a screen opens, decides which local access numbers a tap may save.
 */
package com.pelvirex.mobile.app.ui.settings;

import static com.pelvirex.mobile.app.TestSupport.CELL;
import static com.pelvirex.mobile.app.TestSupport.LOCAL_ACCESS;
import static com.pelvirex.mobile.app.ui.settings.SettingsFlow.checked;
import static com.pelvirex.mobile.app.ui.settings.SettingsFlow.clickRow;
import static com.pelvirex.mobile.app.ui.settings.SettingsFlow.rows;
import static com.pelvirex.mobile.app.ui.settings.SettingsFlow.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.pelvirex.mobile.app.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvirex.mobile.app.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import pbxserver.PbxServer;

/** My Cell Number and Local Access Number. */
@RunWith(RobolectricTestRunner.class)
public class NumberSettingsTest {
    /**
     * Kept so tests can reach the server's private "mData" JSON and so tearDown can stop it.
     */
    private PbxServer mServer;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        // The server must exist before home opens, because SettingsFlow.start runs the API calls
        // each new screen makes.
        mServer = TestSupport.signedInUser();
        mHome = SettingsFlow.openHome();
    }

    @After
    public void tearDown() {
        // The started screens are paused, stopped and destroyed before the server stops, so no
        // screen is left running against a stopped server.
        SettingsFlow.finish();
        mServer.stop();
    }

    /** The SIM's country. */
    private static void inCountry(String iso) {
        // Sets only the SIM country ISO; tests call it before opening the screen whose choices
        // depend on it.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimCountryIso(iso);
    }

    /**
     * Opening goes through the drawer and asserts that the started intent names
     * SettingsLocalAccessNumberActivity; the caller gets that screen's android.R.id.list.
     */
    private ListView openLocalAccessNumbers(Activity from) {
        return (ListView) SettingsFlow.openFromDrawer(from, R.string.title_local_access_number,
                SettingsLocalAccessNumberActivity.class).findViewById(android.R.id.list);
    }

    @Test
    public void localAccessNumberOfTheUsersCountryIsSavedWithPlus() {
        inCountry("us");
        ListView list = openLocalAccessNumbers(mHome);
        // The list shows numbers of several countries in server order, and the user's current
        // LOCAL_ACCESS number is the checked row.
        assertEquals(Arrays.asList("4930123450", LOCAL_ACCESS, "13105550100", "16175550100", "442071230000"), rows(list));
        assertTrue(checked(list, LOCAL_ACCESS));

        // clickRow idles the main looper after the tap, so the save has run before the assertions
        // read the user.
        clickRow(list, "16175550100");
        assertEquals("16175550100", user().getLocalAccessNumber());
        // The number is stored as listed and also in a formatted form with a leading plus:
        // "16175550100" becomes "+16175550100".
        assertEquals("+16175550100", user().getLocalAccessNumberFormatted());
        assertTrue(checked(list, "16175550100"));
        assertFalse(checked(list, LOCAL_ACCESS));
    }

    @Test
    public void localAccessNumberOfAnotherCountryIsRefused() {
        inCountry("us");
        ListView list = openLocalAccessNumbers(mHome);

        // Under a US SIM, tapping the UK number shows a toast and leaves both the saved number and
        // the checked row unchanged.
        clickRow(list, "442071230000");
        assertEquals("Number 442071230000 not matches your current location", ShadowToast.getTextOfLatestToast());
        assertEquals(LOCAL_ACCESS, user().getLocalAccessNumber());
        assertFalse(checked(list, "442071230000"));
        assertTrue(checked(list, LOCAL_ACCESS));
    }

    @Test
    public void localAccessNumberIsPickedWhenNoneWasChosen() {
        inCountry("us");
        // With no cell number and no local access number saved, a US number is still taken on tap.
        user().setCLIIdentify("");
        user().setLocalAccessNumber("");
        ListView list = openLocalAccessNumbers(mHome);

        clickRow(list, "16175550100");
        assertEquals("16175550100", user().getLocalAccessNumber());
    }

    @Test
    public void pullToRefreshEndsWhenTheServerHasNoNumbersLeft() {
        ListView list = openLocalAccessNumbers(mHome);
        // Empties the server's "phone_numbers" after the list has already loaded, so only the
        // refresh sees no numbers.
        ReflectionHelpers.<JsonObject>getField(mServer, "mData").add("phone_numbers", new JsonArray());

        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        // The spinner is set on first, so the assertion below shows the refresh turned it off.
        layout.setRefreshing(true);
        // Calls the layout's private listener directly, as a pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        // Runs the refresh request against the emptied server; afterwards the spinner is off and
        // the list has no rows.
        TestSupport.runApiCalls();
        assertFalse(layout.isRefreshing());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void cellNumberPickIsSavedWithItsPrefixAndClearsTheLocalAccessNumber() {
        // Opens the cell number screen, which lists the user's CELL number and two others, with
        // CELL checked.
        Activity screen = SettingsFlow.openFromDrawer(mHome, R.string.title_my_cell, SettingsMyCellNumberActivity.class);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(Arrays.asList(CELL, "13105550188", "447700900123"), rows(list));
        assertTrue(checked(list, CELL));

        // Picking "447700900123" saves it with prefix "44" and empties both forms of the local
        // access number.
        clickRow(list, "447700900123");
        assertEquals("447700900123", user().getCLIIdentify());
        assertEquals("44", user().getCLIdentifyCountryPrefix());
        assertEquals("", user().getLocalAccessNumber());
        assertEquals("", user().getLocalAccessNumberFormatted());
        assertTrue(checked(list, "447700900123"));
        assertFalse(checked(list, CELL));

        // In the United Kingdom, the local access number screen then picks the number nearest the new cell number.
        inCountry("gb");
        // Opened from the cell screen, which is the one now shown, so the drawer belongs to that
        // screen.
        ListView numbers = openLocalAccessNumbers(screen);
        assertEquals("442071230000", user().getLocalAccessNumber());
        assertTrue(checked(numbers, "442071230000"));
    }
}
