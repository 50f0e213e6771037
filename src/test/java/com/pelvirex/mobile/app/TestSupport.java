package com.pelvirex.mobile.app;

import android.app.Application;
import android.content.Intent;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.pelvirex.mobile.app.api.APIEndpoint;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.db.PBXSQLiteHelper;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.service.SipService;
import com.pelvirex.mobile.app.sip.AccountManager;
import com.pelvirex.mobile.app.sip.CallManager;
import com.pelvirex.mobile.app.ui.SipCallActivity;
import com.pelvirex.mobile.app.ui.settings.SettingsLocalAccessNumberActivity;
import com.pelvirex.mobile.app.ui.shared.CallerIDSetupDefaultFragment;
import com.pelvirex.mobile.app.ui.shared.CallerIDSetupInternalFragment;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardMyLocalNumberActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.rules.WizardRules;
import com.pelvirex.mobile.app.utils.ThreadUtil;
import com.pelvirex.mobile.app.utils.Utils;
import com.syranix.sip.wrapper.pjsip.SipAccountManager;
import com.syranix.sip.wrapper.pjsip.SipCallManager;
import com.syranix.sip.wrapper.pjsip.SipCoreManager;

import org.pjsip.pjsua2.Endpoint;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pbxserver.PbxServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helpers: the PBX web API replacement (stubs/pbxserver) and a signed-in user.
 * <p>
 * Known data (stubs/pbxserver/pbx-data.json):
 * <ul>
 * <li>Login (QR or PIN) codes: {@value #ACTIVE_CODE} active; {@value #INACTIVE_CODE} known but not active
 * (error "2"); any other code unknown (error "1").</li>
 * <li>Persons (getContacts): "John Smith" Mobile 12125550123, 447700900123, VoIP 101, 1011;
 * "Mary Jones" Mobile 13105550188, VoIP 102, 200; "Front Desk" VoIP 100.</li>
 * <li>Local access numbers (getPhoneNumbers): US 12125550100, 13105550100, 16175550100; UK 442071230000;
 * DE 4930123450. Custom numbers: 18005550199, 442079460000. Balance: "24.75".</li>
 * <li>Extensions (getInternalNumbers), number mapping-id type "data": "My PBX" 100 501 user "Reception",
 * 101 502 user "John Smith", 102 503 user "Mary Jones", 1011 504 user "John Smith softphone",
 * 200 505 queue "Sales", 300 506 ivr "Main Menu", 500 507 voicemail "Voicemail"; with il_filter=1
 * (the InternalNumberList call) also "Branch Office" 100 601 user "Front Desk", 201 602 queue "Support".
 * So 100 matches two extensions (hash keys 10000 "My PBX" and 10001 "Branch Office"), and 101 and 1011 share a start.</li>
 * <li>SIP devices (getDevices/getDeviceStatus): 7001 user 1001jsmith online ("1"), 7002 1002jsmith offline
 * ("0"), 7003 1003mjones online; updatePushToken with status on/off makes that device "1"/"0".</li>
 * <li>updateMapping accepts a known local access number as pelvirex_inbound_did, a mapping id (target_type
 * pbxwwobject) or digits (pstn) as target, and a caller ID among the numbers above (or empty);
 * {@link PbxServer#getMappings()} lists those it kept.</li>
 * </ul>
 */
public final class TestSupport {

    public static final String ACTIVE_CODE = "111111";
    public static final String INACTIVE_CODE = "222222";
    /** The cell and local access numbers of {@link #signedInUser()}, both known to the server. */
    public static final String CELL = "12125550123";
    public static final String LOCAL_ACCESS = "12125550100";

    private TestSupport() {
    }

    /** Starts the server on the port of the pelvirex.api.host setting, with fresh state. */
    public static PbxServer startServer() throws Exception {
        String host = System.getProperty("pelvirex.api.host");
        return PbxServer.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
    }

    /**
     * Signs in with {@link #ACTIVE_CODE} through the app's own login parsing: the user gets a real
     * session of the running server and is saved. Start the server first.
     */
    public static User signIn() throws Exception {
        String body = HttpRequest.post(APIEndpoint.AUTHORIZE.getUrl())
                .form("m", "loginQrCode").form("qr_code", ACTIVE_CODE).body();
        APIEndpoint.AUTHORIZE.parseResult(body);
        return PelviRexApplication.get().getCurrentUser();
    }

    /** From no app state, starts the server and signs in a user who finished the wizard with these numbers. */
    public static PbxServer signedInUser() throws Exception {
        resetSingletons();
        PbxServer server = startServer();
        User user = signIn();
        user.setCLIIdentify(CELL);
        user.setLocalAccessNumber(LOCAL_ACCESS);
        user.setLocalAccessNumberFormatted("+1 212 555 0100");
        PelviRexApplication.get().saveUser();
        Utils.prefUpdateWizardCompletedState(true);
        return server;
    }

    /**
     * Each test gets a new application, but the app's other static state outlives it in this JVM:
     * once the previous test's app threads end, this drops it all. Call it first in every @Before.
     */
    public static void resetSingletons() throws InterruptedException {
        for (int i = 0; i < 1000 && appThreadsRunning(); i++) {
            Thread.sleep(10);
        }
        assertFalse("the previous test's app threads still run", appThreadsRunning());
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, PBXSQLiteHelper.class, WizardRules.class,
                AccountManager.class, CallManager.class, SipCoreManager.class, SipAccountManager.class,
                SipCallManager.class, GcmNetworkManager.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        for (String field : new String[]{"selectedPerson", "localAccessNumbers", "voipLines", "cellNumbers"}) {
            ReflectionHelpers.setStaticField(WizardRules.class, field, null);
        }
        for (Class<?> type : new Class<?>[]{CallerIDSetupDefaultFragment.class, CallerIDSetupInternalFragment.class,
                WizardMyLocalNumberActivity.class, SettingsLocalAccessNumberActivity.class}) {
            ReflectionHelpers.setStaticField(type, "mToastText", null);
        }
        ReflectionHelpers.setStaticField(PelviRexApplication.class, "sBus", null);
        ReflectionHelpers.setStaticField(SipCallManager.class, "activeCalls", new ArrayList<Object>());
        ReflectionHelpers.setStaticField(SipCallManager.class, "callStateChangeListener", null);
        ReflectionHelpers.setStaticField(SipService.class, "ready", false);
        ReflectionHelpers.setStaticField(SipCallActivity.class, "isOnHold", false);
        ReflectionHelpers.setStaticField(Endpoint.class, "lib", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(Typefaces.class, "sCache").clear();
        SipCallActivity.haveActiveCall = false;
        ThreadUtil.finished = false;
    }

    /** Whether another thread runs the app's code (work a screen started on its own thread). */
    public static boolean appThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && (frame.getClassName().startsWith("com.pelvirex.mobile.app.")
                        || frame.getClassName().startsWith("com.syranix."))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Robolectric only records started services: this runs each APIService start the app made (its
     * request inline), delivers the replies on the main looper, and repeats for calls those replies
     * start. Returns the other started-service intents it took from the queue.
     */
    public static List<Intent> runApiCalls() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<Intent>();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            for (int i = 0; i < 100; i++) {
                shadowOf(getMainLooper()).idle();
                Intent intent = shadowOf(app).getNextStartedService();
                if (intent == null) {
                    break;
                }
                if (APIService.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildService(APIService.class, intent).create().startCommand(0, i);
                } else {
                    others.add(intent);
                }
            }
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        shadowOf(getMainLooper()).idle();
        return others;
    }
}
