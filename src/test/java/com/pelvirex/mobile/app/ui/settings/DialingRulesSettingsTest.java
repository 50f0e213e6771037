/*
 * Robolectric tests for the dialing-rules settings screen, opened from home's drawer. A rule is
 * added through two text fields and an add button. The tests check the row text each rule gets,
 * that a rule rewrites what the home dialpad dials, that deletion happens only after the confirm
 * dialog's positive button, and that an empty rule is refused. Deletion and refusal are also
 * checked in the app's data cache.
 */
package com.pelvirex.mobile.app.ui.settings;

import static android.os.Looper.getMainLooper;
import static com.pelvirex.mobile.app.ui.settings.SettingsFlow.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class DialingRulesSettingsTest {
    private PbxServer mServer;
    private SettingsDialingRulesActivity mScreen;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.signedInUser();
        mScreen = SettingsFlow.openFromDrawer(SettingsFlow.openHome(), R.string.title_dialing_rules,
                SettingsDialingRulesActivity.class);
        mList = (ListView) mScreen.findViewById(android.R.id.list);
    }

    @After
    public void tearDown() {
        SettingsFlow.finish();
        mServer.stop();
    }

    /**
     * Fills both fields, clicks add, and idles the looper so the list shows the result.
     */
    private void addRule(String startsWith, String replaceWith) {
        ((EditText) mScreen.findViewById(R.id.field_start)).setText(startsWith);
        ((EditText) mScreen.findViewById(R.id.field_replace)).setText(replaceWith);
        mScreen.findViewById(R.id.btn_rule_add).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void addedRuleIsAppliedWhenTheDialpadDials() {
        // Leading 0 becomes 44: typing 07700900555 shows 447700900555.
        addRule("0", "44");
        assertEquals(Arrays.asList("Replace 0 with 44"), rows(mList));

        Activity home = SettingsFlow.openFromDrawer(mScreen, R.string.drawer_item_home, HomeMainTabActivity.class);
        for (char digit : "07700900555".toCharArray()) {
            // Each digit button is found by the resource name "Button" plus the digit.
            home.findViewById(home.getResources().getIdentifier("Button" + digit, "id", home.getPackageName())).performClick();
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("447700900555", ((TextView) home.findViewById(R.id.EditTextPhoneNumber)).getText().toString());

        home.findViewById(R.id.ButtonCall).performClick();
        TestSupport.runApiCalls();
        List<Map<String, String>> mappings = mServer.getMappings();
        // The server's newest mapping is the call, made to the rewritten number.
        assertEquals("447700900555", mappings.get(mappings.size() - 1).get("target"));
    }

    @Test
    public void ruleIsDeletedOnlyAfterTheConfirmDialog() {
        // An empty replacement makes a removal rule, listed as "Remove 9".
        addRule("9", "");
        assertEquals(Arrays.asList("Remove 9"), rows(mList));

        SettingsFlow.row(mList, 0).findViewById(R.id.btn_delete).performClick();
        // The negative button leaves both the row and the rule in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Remove 9"), rows(mList));

        SettingsFlow.row(mList, 0).findViewById(R.id.btn_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.emptyList(), rows(mList));
        // Confirming removes the rule from the data cache as well as from the list.
        assertTrue(PelviRexApplication.getDataCache().getDialingRules().isEmpty());
    }

    private static void answer(int button) {
        // The dialog must be showing, so the answer goes to a dialog opened by the delete click.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void emptyRuleIsRefusedWithAToast() {
        // With both fields empty, a toast is shown and neither the list nor the cache gains a
        // rule.
        addRule("", "");
        assertEquals("Please configure dialing rule", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mList.getAdapter().getCount());
        assertTrue(PelviRexApplication.getDataCache().getDialingRules().isEmpty());
    }
}
