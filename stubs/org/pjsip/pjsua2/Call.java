// pjsua2 stand-in (native SIP stack replacement): a call, whose far end is played by the stand-in.
package org.pjsip.pjsua2;

import android.os.SystemClock;

public class Call {
    private final Account account;
    private int id;
    private volatile Session session;

    public Call(Account account, int callId) {
        this.account = account;
        this.id = callId;
        Endpoint lib = Endpoint.lib;
        if (callId != pjsua2.INVALID_ID && lib != null) {
            session = lib.calls.get(callId);
            if (session != null) session.call = this;
        }
    }

    public int getId() {
        return id;
    }

    /** The far end rings at once and answers after ANSWER_MS, with audio; without a network the INVITE can't be sent. */
    public void makeCall(final String dstUri, CallOpParam prm) throws Exception {
        final Endpoint lib = Endpoint.lib;
        if (lib == null || !lib.started) throw new Exception("pjsua is not started");
        if (account == null || !lib.accounts.contains(account)) throw new Exception("no account to call from");
        if (!lib.networkUp()) throw new Exception("network is unreachable");
        if (session != null) throw new Exception("call already made");
        final Session s = lib.newSession(dstUri, pjsip_inv_state.PJSIP_INV_STATE_CALLING);
        s.call = this;
        session = s;
        id = s.id;
        lib.log("INVITE " + dstUri);
        lib.handler.post(() -> lib.stateChanged(s));
        lib.handler.postDelayed(() -> {
            if (s.state != pjsip_inv_state.PJSIP_INV_STATE_CALLING) return;
            lib.log("200 OK from " + dstUri);
            lib.mediaChanged(s, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
            // The call goes straight from CALLING to CONFIRMED here, with no EARLY or CONNECTING
            // state reported. pjsua2 reports each INVITE state the call passes through.
            s.state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
            lib.stateChanged(s);
        }, Endpoint.ANSWER_MS);
    }

    public void answer(CallOpParam prm) throws Exception {
        final Session s = live();
        if (s.state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING) throw new Exception("not a ringing call");
        // Any code but 200 throws here. pjsua2 also takes provisional answers such as 180 Ringing,
        // or a final code that rejects the call.
        if (prm.statusCode != pjsip_status_code.PJSIP_SC_OK) throw new Exception("only 200 answers here");
        final Endpoint lib = Endpoint.lib;
        s.state = pjsip_inv_state.PJSIP_INV_STATE_CONNECTING;
        lib.log("200 OK to " + s.remoteUri);
        lib.handler.postDelayed(() -> {
            if (s.state != pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) return;
            lib.mediaChanged(s, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
            s.state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
            lib.stateChanged(s);
        }, Endpoint.REPLY_MS);
    }

    /** Rejects a ringing call with the given code (603 when none), cancels an unanswered one, or ends a call. */
    public void hangup(CallOpParam prm) throws Exception {
        Session s = live();
        Endpoint lib = Endpoint.lib;
        if (s.state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
            lib.log((prm.statusCode != null ? prm.statusCode.code : pjsip_status_code.PJSIP_SC_DECLINE.code) + " to " + s.remoteUri);
        } else {
            lib.log((s.state == pjsip_inv_state.PJSIP_INV_STATE_CALLING ? "CANCEL " : "BYE ") + s.remoteUri);
        }
        lib.end(s, Endpoint.REPLY_MS);
    }

    public void setHold(CallOpParam prm) throws Exception {
        final Session s = confirmed();
        final Endpoint lib = Endpoint.lib;
        lib.log("re-INVITE hold " + s.remoteUri);
        lib.handler.postDelayed(() -> {
            if (s.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                lib.mediaChanged(s, pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD);
            }
        }, Endpoint.REPLY_MS);
    }

    /** With the unhold flag the call's audio becomes active again; otherwise it stays as it is. */
    public void reinvite(CallOpParam prm) throws Exception {
        final Session s = confirmed();
        final Endpoint lib = Endpoint.lib;
        final boolean unhold = (prm.getOpt().flag & CallOpParam.CallSetting.UNHOLD) != 0;
        final pjsua_call_media_status status = unhold ? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE : s.media;
        lib.log("re-INVITE " + (unhold ? "unhold " : "") + s.remoteUri);
        lib.handler.postDelayed(() -> {
            if (s.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) lib.mediaChanged(s, status);
        }, Endpoint.REPLY_MS);
    }

    /** The far end accepts the REFER, calls the target and leaves this call. */
    public void xfer(String dest, CallOpParam prm) throws Exception {
        Session s = confirmed();
        Endpoint lib = Endpoint.lib;
        lib.log("REFER " + s.remoteUri + " to " + dest);
        // No transfer-status callback follows here. In pjsua2 the REFER's progress arrives through
        // onCallTransferStatus.
        lib.end(s, Endpoint.REPLY_MS);
    }

    public void xferReplaces(Call destCall, CallOpParam prm) throws Exception {
        Session s = confirmed();
        Session d = destCall.confirmed();
        Endpoint lib = Endpoint.lib;
        lib.log("REFER " + s.remoteUri + " to " + d.remoteUri + " (Replaces)");
        lib.end(s, Endpoint.REPLY_MS);
        lib.end(d, Endpoint.REPLY_MS);
    }

    public void dialDtmf(String digits) throws Exception {
        Session s = confirmed();
        if (s.media == null) throw new Exception("no audio to send DTMF on");
        Endpoint.lib.log("DTMF " + digits + " to " + s.remoteUri);
    }

    public CallInfo getInfo() throws Exception {
        Session s = session;
        if (s == null) throw new Exception("call not found");
        CallMediaInfoVector media = new CallMediaInfoVector();
        if (s.media != null) media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, s.media));
        return new CallInfo(s.state, s.remoteUri, SystemClock.elapsedRealtime() - s.createdAt, media);
    }

    public Media getMedia(int index) {
        Session s = session;
        return (s != null && s.media != null && index == 0) ? s.audio : null;
    }

    /** Deleting a call that is still up hangs it up, without further callbacks. */
    public void delete() {
        Session s = session;
        session = null;
        if (s != null) {
            s.call = null;
            if (s.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                Endpoint.lib.log("BYE " + s.remoteUri);
                Endpoint.lib.end(s, 0);
            }
        }
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    private Session live() throws Exception {
        Session s = session;
        if (s == null || s.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) throw new Exception("call is not active");
        return s;
    }

    private Session confirmed() throws Exception {
        Session s = live();
        if (s.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) throw new Exception("call is not connected");
        return s;
    }

    /** The library's side of a call, kept by id; the app's Call object is bound to it. */
    static class Session {
        final int id;
        final String remoteUri;
        final long createdAt = SystemClock.elapsedRealtime();
        final AudioMedia audio = new AudioMedia();
        volatile pjsip_inv_state state;
        volatile pjsua_call_media_status media;
        volatile Call call;

        Session(int id, String remoteUri, pjsip_inv_state state) {
            this.id = id;
            this.remoteUri = remoteUri;
            this.state = state;
        }
    }
}
