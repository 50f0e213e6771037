/*
 * Tests the contacts tab and the contact detail screen against three device contacts seeded before
 * each test. The first test waits for the tab to load, narrows the list with a search query, and
 * opens a detail screen by picking a row. The second test opens the detail screen for contact id 1
 * directly. It adds one number to favorites and places a call from that row, then checks the
 * mapping the server recorded and the number that was dialed.
 */
package com.pelvirex.mobile.app.ui.home;

import static android.os.Looper.getMainLooper;
import static com.pelvirex.mobile.app.TestSupport.LOCAL_ACCESS;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.deviceContacts;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.findText;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.lastCalledNumber;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.openHome;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.selectTab;
import static com.pelvirex.mobile.app.ui.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import pbxserver.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class HomeContactsTest {
    private PbxServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = HomeTestSupport.signedInUser();
        // Each array is a name followed by that contact's numbers, so the first contact has two
        // numbers and the others have one each. These counts drive the waits below.
        deviceContacts(new String[]{"Anna Bell", "447700900555", "13105550111"},
                new String[]{"Jane Smith", "447700900777"}, new String[]{"Bob Stone", "16175550123"});
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void contactsListedSearchedAndPickOpensTheDetail() throws Exception {
        HomeMainTabActivity home = openHome();
        // Index 2 is the contacts tab, matching the fragment looked up at index 2 below.
        selectTab(home, 2);
        final ListView list = (ListView) home.findViewById(R.id.contacts_list);
        // Contacts load asynchronously, so the test polls until all three rows are laid out.
        waitFor(() -> list.getChildCount() == 3);

        // Passing false only changes the query text without submitting it, so filtering depends on
        // the query-text listener.
        HomeTestSupport.fragment(home, HomeContactsListFragment.class, 2).getSearch().setQuery("an", false);
        // Both the adapter count and the laid-out rows must reach two, because the adapter can
        // change before the list lays out again.
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertNotNull(findText(list, "Anna Bell"));
        assertNotNull(findText(list, "Jane Smith"));

        // Row 0 of the filtered list must be contact id 1, which the trailing "/1" of the data URI
        // confirms.
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getData().toString().endsWith("/1"));
    }

    @Test
    public void detailShowsTheNumbersAddsOneToFavoritesAndCallsIt() throws Exception {
        // The detail screen reads its contact from the intent data, so a lookup URI for id 1 is
        // built here instead of going through the list.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), HomeContactDetailActivity.class)
                .setData(android.provider.ContactsContract.Contacts.getLookupUri(1, "key1"));
        HomeContactDetailActivity detail = Robolectric.buildActivity(HomeContactDetailActivity.class, intent).setup().get();
        final ViewGroup numbers = (ViewGroup) detail.findViewById(R.id.contact_details_layout);
        // Numbers and title arrive asynchronously. The wait ends only when both of that contact's
        // numbers have rows and the title is set.
        waitFor(() -> numbers.getChildCount() == 2 && "Anna Bell".contentEquals(detail.getTitle()));
        // Climbs two parents from the number's text view to reach the row that holds that number's
        // buttons. The depth depends on the row layout.
        View row = (View) findText(numbers, "447700900555").getParent().getParent();
        assertNotNull(findText(numbers, "13105550111"));

        row.findViewById(R.id.button_add_to_favorites).performClick();
        // The favorite is stored during the click, so the database read needs no wait. The add
        // button then hides for that row.
        assertEquals("Anna Bell", DatabaseManager.getInstance().getAllFavoriteNumbers().get(0).getContactName());
        assertEquals(View.GONE, row.findViewById(R.id.button_add_to_favorites).getVisibility());

        // This button places the call for the row's number, as the mapping and dialed number
        // checked below show.
        row.findViewById(R.id.button_view_address).performClick();
        TestSupport.runApiCalls();
        // The server's newest mapping is the last element of its list.
        Map<String, String> mapping = mServer.getMappings().get(mServer.getMappings().size() - 1);
        assertEquals("447700900555", mapping.get("target"));
        // The phone dials the local access number rather than the target. The server mapping links
        // the two.
        assertEquals(LOCAL_ACCESS, lastCalledNumber());
        // Finishing the screen happens through posted work, so the looper is idled before the
        // check.
        shadowOf(getMainLooper()).idle();
        assertTrue(detail.isFinishing());
    }
}
