/*
 * Drives each API method through APIService.call, with HomeAboutActivity as the calling context
 * and the server replacement answering. Setup resets static app state, starts a fresh server,
 * builds the screen and registers this test on the app bus. onEvent then collects every APIEvent
 * posted. The call helper clears those events, issues the calls and runs them with
 * TestSupport.runApiCalls. It returns the single event of the wanted type. The tests then check
 * the event's result or error and the server's recorded state.
 */
package com.pelvirex.mobile.app.api;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.TestSupport;
import com.pelvirex.mobile.app.model.DataCache;
import com.pelvirex.mobile.app.model.InternalNumber;
import com.pelvirex.mobile.app.model.Person;
import com.pelvirex.mobile.app.model.SipDevice;
import com.pelvirex.mobile.app.ui.home.HomeAboutActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;
import com.pelvirex.mobile.app.utils.Preferences;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pbxserver.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each API method through APIService.call from a real screen, with the server replacement running. */
@RunWith(RobolectricTestRunner.class)
public class APIServiceTest {

    /**
     * Filled by onEvent and cleared at the start of each call helper run, so it holds only the
     * events of the latest calls.
     */
    private final List<APIEvent<?>> mEvents = new ArrayList<APIEvent<?>>();
    private PbxServer mServer;
    private HomeAboutActivity mActivity;

    /**
     * Otto delivers an event to handlers of its own class and its supertypes, so this one receives
     * every APIEvent subclass.
     */
    @Subscribe
    public void onEvent(APIEvent<?> event) {
        mEvents.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // Must come before anything else, so no static left over from the previous test reaches
        // this screen or bus.
        TestSupport.resetSingletons();
        mServer = TestSupport.startServer();
        // setup() takes the activity through create, start and resume. It then serves as the
        // Context for every APIService.call below.
        mActivity = Robolectric.buildActivity(HomeAboutActivity.class).setup().get();
        PelviRexApplication.getBus().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering before the server stops means no late reply is recorded into a finished
        // test.
        PelviRexApplication.getBus().unregister(this);
        mServer.stop();
    }

    /** Makes the calls from the screen, lets them run, and returns the one event of the type. */
    @SuppressWarnings("unchecked")
    private <E extends APIEvent<?>> E call(Class<E> type, APICall... calls) {
        mEvents.clear();
        for (APICall call : calls) {
            APIService.call(mActivity, call);
        }
        // Runs each started APIService request inline and delivers the replies on the main looper.
        // This repeats for the calls those replies start, so all events are posted once it
        // returns.
        TestSupport.runApiCalls();
        E found = null;
        for (APIEvent<?> event : mEvents) {
            if (type.isInstance(event)) {
                // A second event of the same type fails here, so the helper proves there was
                // exactly one.
                assertNull("one " + type.getSimpleName(), found);
                found = (E) event;
            }
        }
        assertTrue("no " + type.getSimpleName() + " in " + mEvents, found != null);
        return found;
    }

    @Test
    public void signInWithActiveCodeSavesSessionAndResetsCache() {
        DataCache cache = PelviRexApplication.getDataCache();
        // Seeds a cached value so the assertion at the end shows that a successful sign-in empties
        // the cache.
        cache.setPhoneNumbers(new ArrayList<String>(Arrays.asList("19995550000")));

        APIEvent.Authorize event = call(APIEvent.Authorize.class, APIService.getAuthorizeAPICall(TestSupport.ACTIVE_CODE));

        assertFalse(event.hasError());
        assertTrue(PelviRexApplication.get().isUserLoggedIn());
        String session = event.getResult().getSessionID();
        assertEquals(32, session.length());
        assertEquals(session, PelviRexApplication.get().loadSerializedUser().getSessionID());
        assertTrue(cache.getPhoneNumbers().isEmpty());
    }

    @Test
    public void signInWithUnknownOrInactiveCodeIsAnInvalidCodeError() {
        // "999999" is unknown to the server (error "1"), and INACTIVE_CODE is known but inactive
        // (error "2"). Both must surface as ERROR_INVALID_QR_CODE and leave nobody signed in.
        for (String code : new String[]{"999999", TestSupport.INACTIVE_CODE}) {
            APIEvent.Authorize event = call(APIEvent.Authorize.class, APIService.getAuthorizeAPICall(code));

            assertEquals(APIError.Type.ERROR_INVALID_QR_CODE, event.getError().mType);
            assertFalse(PelviRexApplication.get().isUserLoggedIn());
        }
    }

    @Test
    public void listMethodsReturnTheAccountData() throws Exception {
        TestSupport.signIn();
        // Selects John Smith, whose two mobile numbers are the expected ContactsList result below.
        Preferences.getInstance().set("SELECTED_PERSON", "John Smith");

        ArrayList<Person> persons = call(APIEvent.PersonsList.class, APIService.getPersonsListAPICall()).getResult();
        assertEquals(3, persons.size());
        assertEquals("John Smith", persons.get(0).getName());
        assertEquals("447700900123", persons.get(0).getMobileContacts().get(1).getNumber());
        // The third person is Front Desk, who has only a VoIP number, so the mobile list is empty.
        assertTrue(persons.get(2).getMobileContacts().isEmpty());

        assertEquals(Arrays.asList("12125550123", "447700900123"),
                call(APIEvent.ContactsList.class, APIService.getContactsListAPICall()).getResult());
        assertEquals(Arrays.asList("12125550100", "13105550100", "16175550100", "442071230000", "4930123450"),
                call(APIEvent.PhoneNumbers.class, APIService.getPhoneNumbersListAPICall()).getResult());
        assertEquals(Arrays.asList("18005550199", "442079460000"),
                call(APIEvent.CustomNumbers.class, APIService.getCustomPhoneNumbers()).getResult());
        // The simple list holds only the seven extensions of My PBX, in the server's order,
        // without the Branch Office ones.
        assertEquals(Arrays.asList("100", "101", "102", "1011", "200", "300", "500"),
                call(APIEvent.InternalNumberListSimple.class, APIService.getInternalNumbersListSimpleAPICall()).getResult());
        assertEquals("24.75", call(APIEvent.BalanceShow.class, APIService.getBalanceAPICall()).getResult());

        Map<String, InternalNumber> internal =
                call(APIEvent.InternalNumberList.class, APIService.getInternalNumbersListAPICall()).getResult();
        // 9 is the seven My PBX extensions plus the two Branch Office ones that the il_filter call
        // adds.
        assertEquals(9, internal.size());
        assertEquals("Reception", internal.get("10000").getName());
        // Extension 100 appears twice. Hash key 10000 is My PBX's "Reception", and 10001 is the
        // Branch Office one, whose name is its user followed by the interlink in parentheses.
        assertEquals("Front Desk (Branch Office)", internal.get("10001").getName());
        // Key 20000 is extension 200, the Sales queue, whose mapping id is 505.
        assertEquals("505", internal.get("20000").getMappingID());

        ArrayList<SipDevice> devices = call(APIEvent.SipDeviceList.class, APIService.getSipDeviceList()).getResult();
        assertEquals(3, devices.size());
        assertEquals("1002jsmith", devices.get(1).getDeviceUser());
        assertEquals("7390", devices.get(1).getDevicePincode());
        assertEquals("John Smith", devices.get(1).getDeviceCalleridName());
        Map<String, String> statuses = new HashMap<String, String>();
        statuses.put("7001", "1");
        statuses.put("7002", "0");
        statuses.put("7003", "1");
        // The status call maps device id to status, where "1" means online and "0" offline.
        assertEquals(statuses, call(APIEvent.SipDeviceListStatus.class, APIService.getSipDeviceListStatus()).getResult());
    }

    @Test
    public void updateMappingIsTrueWhenAcceptedAndFalseWhenRefused() throws Exception {
        TestSupport.signIn();
        Map<String, String> mapping = new HashMap<String, String>();
        mapping.put("source_number", "12125550123");
        mapping.put("clid_number", "12125550100");
        mapping.put("pelvirex_inbound_did", "12125550100");
        mapping.put("target", "505");
        mapping.put("target_type", "pbxwwobject");

        assertTrue(call(APIEvent.MappingUpdate.class, APIService.updateMappingAPICall(mapping)).getResult());
        // The kept mapping is copied into a HashMap, so equality does not depend on the map type
        // the server stores.
        assertEquals(mapping, new HashMap<String, String>(mServer.getMappings().get(0)));

        // An unknown local access number makes the server refuse. This arrives as a normal reply
        // with result false rather than an error, and nothing new is kept.
        mapping.put("pelvirex_inbound_did", "19995550000");
        APIEvent.MappingUpdate refused = call(APIEvent.MappingUpdate.class, APIService.updateMappingAPICall(mapping));
        assertFalse(refused.hasError());
        assertFalse(refused.getResult());
        assertEquals(1, mServer.getMappings().size());
    }

    @Test
    public void pushTokenReplyIsAGcmCallbackAndSetsTheLineStatus() throws Exception {
        TestSupport.signIn();

        // Status true is sent as "on". The server then switches device 7002 (user 1002jsmith) from
        // "0" to "1", which the status call below shows.
        assertEquals("success", call(APIEvent.GCMCallback.class, APIService.sendGCMTokenToApi("token-1", "1002jsmith", true)).getResult());
        assertEquals("on", mServer.getPushTokens().get("1002jsmith").get("push_token_status"));
        assertEquals("1", call(APIEvent.SipDeviceListStatus.class, APIService.getSipDeviceListStatus()).getResult().get("7002"));
    }

    @Test
    public void callWithoutSessionIsUnauthorizedAndSendsNoRequest() {
        // Without a session, the call fails before any request. The result is one Unauthorized
        // event, no started service, and a jump to the intro walkthrough.
        APIEvent.Unauthorized event = call(APIEvent.Unauthorized.class, APIService.getBalanceAPICall());

        assertEquals(APIError.Type.UNAUTHORIZED, event.getError().mType);
        assertEquals(1, mEvents.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(WizardIntroWalkthrough.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredSessionIsUnauthorizedUntilSignedInAgain() throws Exception {
        TestSupport.signIn();
        // Restarting the server drops its sessions, so the saved session is rejected with 401. The
        // user is then signed out until a new Authorize succeeds.
        mServer = TestSupport.startServer();

        APIEvent.Unauthorized event = call(APIEvent.Unauthorized.class, APIService.getBalanceAPICall());
        assertEquals(401, event.mCode);
        assertFalse(PelviRexApplication.get().isUserLoggedIn());
        assertEquals(WizardIntroWalkthrough.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        call(APIEvent.Authorize.class, APIService.getAuthorizeAPICall(TestSupport.ACTIVE_CODE));
        assertEquals("24.75", call(APIEvent.BalanceShow.class, APIService.getBalanceAPICall()).getResult());
    }

    @Test
    public void noNetworkIsAConnectionErrorOfTheCallsOwnType() throws Exception {
        TestSupport.signIn();
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees no connectivity. Each call must then report
        // CONNECTION in an event of its own type.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals(APIError.Type.CONNECTION, call(APIEvent.BalanceShow.class, APIService.getBalanceAPICall()).getError().mType);
        assertEquals(APIError.Type.CONNECTION,
                call(APIEvent.GCMCallback.class, APIService.sendGCMTokenToApi("token-1", "1002jsmith", false)).getError().mType);
        // The failed token call never reached the server.
        assertTrue(mServer.getPushTokens().isEmpty());
    }

    @Test
    public void statusOutside2xxIsTheErrorForThatStatus() throws Exception {
        TestSupport.signIn();
        Map<String, String> params = new HashMap<String, String>();
        params.put("m", "getBalanceHistory");
        params.put("session_code", PelviRexApplication.get().getCurrentUser().getSessionID());

        // A hand-built call that sends an unsupported method to the balance endpoint makes the
        // server answer 400. The event's error must match what getByStatusCode gives for that
        // status.
        APIEvent.BalanceShow event = call(APIEvent.BalanceShow.class, new APICall(APIEndpoint.GET_BALANCE, params));

        assertEquals(400, event.mCode);
        assertEquals(APIError.getByStatusCode(400).mType, event.getError().mType);
        assertEquals(APIError.Type.SERVER, APIError.getByStatusCode(503).mType);
    }
}
