// pjsua2 stand-in (native SIP stack replacement): the library, with the registrar and the far end of each call played here; callbacks arrive on the main thread.
package org.pjsip.pjsua2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Endpoint {
    /** The registrar and the far end reply after REPLY_MS; the far end answers a call after
     * ANSWER_MS; a caller gives up after RING_TIMEOUT_MS; a registration lasts REGISTRATION_MS
     * and is refreshed when it runs out. */
    static final long REPLY_MS = 100;
    static final long ANSWER_MS = 3000;
    static final long RING_TIMEOUT_MS = 30000;
    static final long REGISTRATION_MS = 300000;

    /** The one library of the process, as in pjsua2. */
    static volatile Endpoint lib;

    final Handler handler = new Handler(Looper.getMainLooper());
    final CopyOnWriteArrayList<Account> accounts = new CopyOnWriteArrayList<Account>();
    final Map<Integer, Call.Session> calls = new ConcurrentHashMap<Integer, Call.Session>();
    private final AudDevManager audDevManager = new AudDevManager();
    private final ThreadLocal<Boolean> threadRegistered = new ThreadLocal<Boolean>();
    private volatile boolean created;
    volatile boolean started;
    private String logFile;

    public Endpoint() {
        lib = this;
    }

    public void libCreate() {
        created = true;
    }

    public void libInit(EpConfig config) throws Exception {
        if (!created) throw new Exception("libCreate() was not called");
        logFile = config.getLogConfig().filename;
    }

    public void libStart() throws Exception {
        if (!created) throw new Exception("libCreate() was not called");
        started = true;
        log("pjsua started");
    }

    /** Ends every call and account without telling the app, as shutting the stack down does. */
    public void libDestroy() {
        handler.removeCallbacksAndMessages(null);
        for (Call.Session session : calls.values()) {
            session.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        }
        calls.clear();
        accounts.clear();
        started = false;
        created = false;
        log("pjsua destroyed");
    }

    public void libRegisterThread(String name) {
        threadRegistered.set(Boolean.TRUE);
    }

    public boolean libIsThreadRegistered() {
        return threadRegistered.get() != null;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    /**
     * The stand-in's own entry point (not pjsua2): a far end at remoteUri (for example
     * "\"Desk\" <sip:101@pbx>") calls the first registered account. It gives up after
     * RING_TIMEOUT_MS unless answered. Returns the call id, or INVALID_ID when nothing is
     * registered.
     */
    public static int ringIncomingCall(final String remoteUri) {
        final Endpoint endpoint = lib;
        final Account account = endpoint == null || !endpoint.started ? null : endpoint.registeredAccount();
        if (account == null) return pjsua2.INVALID_ID;
        final Call.Session session = endpoint.newSession(remoteUri, pjsip_inv_state.PJSIP_INV_STATE_INCOMING);
        endpoint.log("INVITE from " + remoteUri + " to " + account.config.idUri);
        endpoint.handler.post(() -> {
            if (session.state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING && endpoint.accounts.contains(account)) {
                account.onIncomingCall(new OnIncomingCallParam(session.id));
            }
        });
        endpoint.handler.postDelayed(() -> {
            if (session.state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
                endpoint.log("CANCEL from " + remoteUri);
                endpoint.end(session, 0);
            }
        }, RING_TIMEOUT_MS);
        return session.id;
    }

    private Account registeredAccount() {
        for (Account account : accounts) {
            if (account.getInfo().getRegIsActive()) return account;
        }
        return null;
    }

    /** Call ids are the lowest free slot, as pjsua numbers them. */
    synchronized Call.Session newSession(String remoteUri, pjsip_inv_state state) {
        int id = 0;
        while (calls.containsKey(id)) id++;
        Call.Session session = new Call.Session(id, remoteUri, state);
        calls.put(id, session);
        return session;
    }

    void stateChanged(Call.Session session) {
        Call call = session.call;
        if (call != null) call.onCallState(new OnCallStateParam());
    }

    void mediaChanged(Call.Session session, pjsua_call_media_status status) {
        session.media = status;
        Call call = session.call;
        if (call != null) call.onCallMediaState(new OnCallMediaStateParam());
    }

    /** Disconnects the call after delay; the app still reads its info in onCallState. */
    void end(final Call.Session session, long delay) {
        handler.postDelayed(() -> {
            if (session.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) return;
            session.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
            session.media = null;
            stateChanged(session);
            calls.remove(session.id);
        }, delay);
    }

    /** Requests to the registrar need a connected network; without one they time out. */
    boolean networkUp() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    synchronized void log(String line) {
        Log.i("pjsua", line);
        if (logFile == null) return;
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(line + "\n");
        } catch (Exception e) {
            Log.w("pjsua", "log file " + logFile + ": " + e);
        }
    }
}
