/*
 * Tests the dialpad tab of the home screen: key presses, key tones, caller ID and name display,
 * dialing rules, redial, tel: links and error dialogs. They also cover how a call is placed: a
 * mapping is first registered on the test server, then the local access number is dialed. type()
 * clicks one button per character, call() presses Call and runs queued API calls, and text() reads
 * a TextView. All three act on mHome, so each test must assign it from openHome() before using
 * them.
 */
package com.pelvirex.mobile.app.ui.home;

import static android.os.Looper.getMainLooper;
import static com.pelvirex.mobile.app.TestSupport.CELL;
import static com.pelvirex.mobile.app.TestSupport.LOCAL_ACCESS;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.deviceContacts;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.lastCalledNumber;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.openHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.model.DialingRules;
import com.pelvirex.mobile.app.model.RecentCallEntry;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.utils.CallUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class HomeDialpadTest {
    private PbxServer mServer;
    /**
     * The home activity that type(), text() and call() act on.
     */
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mServer = HomeTestSupport.signedInUser();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            // Star and hash have fixed ids. Each digit resolves by name in the app package, so '7'
            // looks up the id named Button7.
            int id = key == '*' ? R.id.ButtonStar : key == '#' ? R.id.ButtonHash
                    : mHome.getResources().getIdentifier("Button" + key, "id", mHome.getPackageName());
            mHome.findViewById(id).performClick();
            // A key press can post work such as a tone or a name lookup. Idling runs it before the
            // next key is pressed.
            shadowOf(getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) mHome.findViewById(id)).getText().toString();
    }

    private void call() {
        mHome.findViewById(R.id.ButtonCall).performClick();
        // Running the queued API calls lets the mapping request finish, and dialing follows that
        // reply.
        TestSupport.runApiCalls();
    }

    @Test
    public void typedDigitsShowWithToneCliAndName() throws Exception {
        deviceContacts(new String[]{"Anna Bell", "447700900555"});
        User user = PelviRexApplication.get().getCurrentUser();
        user.setCLIOutbound("442079460000");
        // Extensions are cached on the first start and read by the dialpad on the next.
        openHome();
        mHome = openHome();
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every media source reports a 100 ms duration with no preparation delay, so key tones can
        // start. The listener records each new player's shadow in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        type("102");
        assertEquals("102", text(R.id.EditTextPhoneNumber));
        // The newest player is still playing while the first one has reached END, so earlier tones
        // are released.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // 102 is an extension cached by the earlier start, so its name shows and the CLI line
        // shows the cell number. trim drops padding around the name.
        assertEquals("Mary Jones", text(R.id.internal_numbers_text).trim());
        assertEquals("CLI: " + CELL, text(R.id.textDialCLI));

        // A long press on delete clears the whole field before the next number is typed.
        mHome.findViewById(R.id.ButtonDelete).performLongClick();
        type("447700900555");
        // A full number matching a device contact shows that contact's name, and the CLI switches
        // to the outbound CLI set above.
        assertEquals("Anna Bell", text(R.id.internal_numbers_text));
        assertEquals("CLI: 442079460000", text(R.id.textDialCLI));
    }

    @Test
    public void callOnLongNumberMapsThenDialsLocalAccessNumber() throws Exception {
        deviceContacts(new String[]{"Anna Bell", "447700900555"});
        mHome = openHome();
        type("447700900555");
        call();

        Map<String, String> mapping = mServer.getMappings().get(mServer.getMappings().size() - 1);
        // The source is the user's cell, the inbound DID is the local access number, and the
        // target is the typed number with type pstn.
        assertEquals(CELL, mapping.get("source_number"));
        assertEquals(LOCAL_ACCESS, mapping.get("pelvirex_inbound_did"));
        assertEquals("447700900555", mapping.get("target"));
        assertEquals("pstn", mapping.get("target_type"));
        assertEquals(LOCAL_ACCESS, lastCalledNumber());
        // The call is also logged to the recent-calls file with the contact's name, and the newest
        // entry is last.
        List<RecentCallEntry> recents = new CallUtil(RuntimeEnvironment.getApplication()).readRecentCallFile();
        assertEquals("447700900555", recents.get(recents.size() - 1).getTargetNumber());
        assertEquals("Anna Bell", recents.get(recents.size() - 1).getContactName());
    }

    @Test
    public void shortNumberOfSeveralExtensionsOffersTheChoice() throws Exception {
        openHome();
        mHome = openHome();
        // 100 matches several cached extensions, so Call opens a choice dialog instead of dialing.
        type("100");
        call();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof com.pelvirex.mobile.app.ui.dialogs.InternalNumberChoiseDialog);
        ViewGroup numbers = (ViewGroup) dialog.findViewById(R.id.numbers_layout);
        // The dialog holds one button per matching extension. Child 2 maps to target 601 with type
        // pbxwwobject.
        assertEquals("Reception", ((Button) numbers.getChildAt(0)).getText().toString());
        assertEquals("Front Desk", ((Button) numbers.getChildAt(2)).getText().toString());
        numbers.getChildAt(2).performClick();
        TestSupport.runApiCalls();

        Map<String, String> mapping = mServer.getMappings().get(mServer.getMappings().size() - 1);
        assertEquals("601", mapping.get("target"));
        assertEquals("pbxwwobject", mapping.get("target_type"));
        assertEquals(LOCAL_ACCESS, lastCalledNumber());
    }

    @Test
    public void callAfterAnExtensionKeepsNoneOfItsNames() throws Exception {
        openHome();
        mHome = openHome();
        type("100");
        call();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.numbers_layout)).getChildAt(2).performClick();
        TestSupport.runApiCalls();
        // Returns from the call screen so the dialpad can be used again.
        HomeTestSupport.backFromCall();
        mHome.findViewById(R.id.ButtonDelete).performLongClick();
        type("13105550188");
        call();
        List<RecentCallEntry> recents = new CallUtil(mHome).readRecentCallFile();
        assertEquals("13105550188", recents.get(recents.size() - 1).getTargetNumber());
        // The later call must not inherit the chosen extension's name or hash key, so both are
        // empty strings.
        assertEquals("", recents.get(recents.size() - 1).getContactName());
        assertEquals("", recents.get(recents.size() - 1).getHashKey());
    }

    @Test
    public void callOnEmptyFieldRefillsTheLastNumber() {
        PelviRexApplication.get().getCurrentUser().setRedialNumber("13105550188");
        mHome = openHome();
        // Call on an empty field only fills in the redial number. No call is made, so
        // lastCalledNumber stays null.
        call();
        assertEquals("13105550188", text(R.id.EditTextPhoneNumber));
        assertNull(lastCalledNumber());
    }

    @Test
    public void callWithoutCellOrLocalAccessNumberShowsTheError() {
        User user = PelviRexApplication.get().getCurrentUser();
        // With no local access number, the first call fails with that error.
        user.setLocalAccessNumber(null);
        mHome = openHome();
        type("447700900555");
        call();
        assertEquals(mHome.getString(R.string.local_number_is_not_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The local access number is still null, yet the cell error shows, so the cell check runs
        // before the local access check.
        user.setCLIIdentify(null);
        call();
        assertEquals(mHome.getString(R.string.cell_number_is_not_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither refused call reaches the server or the dialer.
        assertTrue(mServer.getMappings().isEmpty());
        assertNull(lastCalledNumber());
    }

    @Test
    public void balanceShowsFromTheServer() {
        mHome = openHome();
        // The balance is fetched from the test server during startup and shown as formatted text.
        assertEquals("$24.75", text(R.id.textDialBalance));
    }

    @Test
    public void dialingRuleRewritesAMatchingNumber() {
        // A leading 0 is replaced with 44, so typing 07700900555 shows 447700900555.
        DialingRules rule = new DialingRules();
        rule.setStartWithText("0");
        rule.setReplaceWithText("44");
        ArrayList<DialingRules> rules = new ArrayList<DialingRules>();
        rules.add(rule);
        PelviRexApplication.getDataCache().setDialingRules(rules);
        mHome = openHome();
        type("07700900555");
        assertEquals("447700900555", text(R.id.EditTextPhoneNumber));
    }

    @Test
    public void telLinkOpensTheDialpadWithItsNumber() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+44 7700 900555"));
        // Resolves the handler for the tel: VIEW intent through the package manager and targets it
        // explicitly. The assert below checks that the home activity was resolved.
        link.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0)
                .activityInfo.getComponentName());
        mHome = HomeTestSupport.openHome(link);
        assertEquals(HomeMainTabActivity.class.getName(), link.getComponent().getClassName());
        // The number is shown as written in the URI, with the plus sign and spaces kept.
        assertEquals("+44 7700 900555", text(R.id.EditTextPhoneNumber));
    }
}
