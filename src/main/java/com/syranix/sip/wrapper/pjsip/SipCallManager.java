/*
 * Implements call control over pjsua2 through the SipCallManager singleton. Calls are MyCall
 * objects kept in a static list. callNumber adds outgoing calls, and onIncomingCall adds incoming
 * ones when the account callback passes them in. endCall removes a call on disconnect, after a
 * failed makeCall or after a transfer. Public methods take a SipCall and find the matching MyCall
 * by library call id, and the "active" call is the first listed one that has started and is not on
 * hold. MyCall's state and media callbacks update its flags, connect audio to the sound devices
 * and send the listener fresh SipCall snapshots.
 */
package com.syranix.sip.wrapper.pjsip;

import android.util.Log;

import com.syranix.sip.behavior.CallStateChangeListener;
import com.syranix.sip.behavior.ICallManager;
import com.syranix.sip.model.SipCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class SipCallManager implements ICallManager {

    private static final String LOG_TAG = "SipCallManager";
    private static SipCallManager instance;
    /**
     * Static, so calls created through any instance, including the throwaway ones made for
     * incoming calls, share this list. Copy-on-write, so the SIP callbacks can change it while
     * another thread looks a call up in it.
     */
    private static volatile List<MyCall> activeCalls = new CopyOnWriteArrayList<MyCall>();
    /**
     * Static so that callbacks on calls built by throwaway instances reach the same listener.
     */
    private static volatile CallStateChangeListener callStateChangeListener;
    /**
     * The domain of the last account passed to registerAccount; fromatNumberForCall appends it to
     * dialed numbers.
     */
    private String host;

    /**
     * Same double-checked locking as SipAccountManager; checkThread runs on every call.
     */
    public static SipCallManager getInstance() {
        if (instance == null) {
            synchronized (SipCallManager.class) {
                if (instance == null) {
                    instance = new SipCallManager();
                }
            }
        }
        SipCoreManager.getInstance().checkThread();
        return instance;
    }

    void setHost(String host) {
        this.host = host;
    }

    @Override
    public void callNumber(String number) {
        // Any call that is currently active is put on hold first, so the new call becomes the only
        // active one.
        holdActiveCall();
        Account acc = SipAccountManager.getInstance().getDefaultAccount();
        // INVALID_ID asks the library for a new call instead of binding an existing one.
        MyCall call = new MyCall(acc, pjsua2.INVALID_ID);
        activeCalls.add(call);
        // true loads the library's default call settings into the options.
        CallOpParam prm = new CallOpParam(true);
        try {
            // For example, number 100 with host h dials sip:100@h.
            call.makeCall(fromatNumberForCall(number), prm);
        } catch (Exception e) {
            // Reported as ended, unlisted and deleted, so the caller learns the call failed.
            endCall(call);
        }
    }

    @Override
    public SipCall getActiveCall() {
        // Gives null when no call is active.
        return convertMyCallToSipCall(findActiveCall());
    }

    @Override
    public void setCallStateListener(CallStateChangeListener callStateListener) {
        callStateChangeListener = callStateListener;
    }

    @Override
    public void setCallRecordDirectoryPath(String path) {
    }

    @Override
    public void hangupCall(SipCall sipCall) {
        // A SipCall that matches no listed call is ignored. The call is unlisted later, when its
        // DISCONNECTED state runs endCall.
        MyCall call = findCallFromActiveCalls(sipCall);
        if (call != null) {
            CallOpParam prm = new CallOpParam();
            try {
                call.hangup(prm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void transferCall(SipCall sipCall, String number) {
        MyCall call = findCallFromActiveCalls(sipCall);
        if (call != null) {
            try {
                CallOpParam callOpParam = new CallOpParam();
                // Blind transfer: once the request is sent, the local leg is ended and deleted at
                // once without waiting for the result. If xfer throws, the call stays up.
                call.xfer(fromatNumberForCall(number), callOpParam);
                endCall(call);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void transferCall(SipCall sipCallToTransfer, SipCall destinationSipCall) {
        MyCall callToTransfer = findCallFromActiveCalls(sipCallToTransfer);
        MyCall destination = findCallFromActiveCalls(destinationSipCall);
        // Both calls must be listed; otherwise nothing happens.
        if (callToTransfer != null && destination != null) {
            try {
                CallOpParam callOpParam = new CallOpParam();
                // The transferred leg is ended locally once the replace request is sent; the
                // destination leg stays up until the far end replaces it and hangs it up.
                callToTransfer.xferReplaces(destination, callOpParam);
                endCall(callToTransfer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void declineCall(SipCall incomingCall) {
        MyCall call = findCallFromActiveCalls(incomingCall);
        if (call != null) {
            CallOpParam prm = new CallOpParam();
            // Rejects the call with 603 Decline; the DISCONNECTED callback then unlists it.
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            try {
                call.hangup(prm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void declineBecauseTemporarilyUnavailable(SipCall incomingCall) {
        final MyCall call = findCallFromActiveCalls(incomingCall);
        if (call != null) {
            // Returns at once; a worker thread hangs up with 480 Temporarily Unavailable about
            // half a second later.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // registers this worker thread with the SIP core
                    SipCallManager.getInstance();
                    try {
                        // An interrupt only cuts the wait short; the hangup still goes ahead.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    CallOpParam prm = new CallOpParam();
                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE);
                    try {
                        call.hangup(prm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void acceptCall(SipCall incomingCall) {
        MyCall call = findCallFromActiveCalls(incomingCall);
        if (call != null) {
            CallOpParam prm = new CallOpParam();
            // Answers with 200 OK; failures are only printed.
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
            try {
                call.answer(prm);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    @Override
    public void holdCall(SipCall sipCall) {
        MyCall call = findCallFromActiveCalls(sipCall);
        if (call != null) {
            try {
                // isOnHold is not set here; onCallMediaState sets it once the media reports local
                // hold.
                call.setHold(new CallOpParam(true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void unholdCall(SipCall sipCall) {
        // Any other active call is held first; the call being resumed is itself on hold, so it is
        // never the one held.
        holdActiveCall();
        MyCall call = findCallFromActiveCalls(sipCall);
        if (call != null) {
            try {
                CallOpParam prm = new CallOpParam(true);
                prm.getOpt().setFlag(1L);
                // isOnHold clears only when onCallMediaState later sees ACTIVE media.
                call.reinvite(prm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isCallOnHold(SipCall sipCall) {
        MyCall call = findCallFromActiveCalls(sipCall);
        // Reads the flag kept by the media callback; an unknown call gives false.
        return (call != null) ? call.isOnHold : false;
    }

    @Override
    public void addToConference(SipCall sipCall) {
    }

    @Override
    public void muteMic() {
        // Mute applies only to the active call; with none active, nothing changes.
        MyCall call = findActiveCall();
        if (call != null) {
            call.setMute(true);
        }
    }

    @Override
    public void unmuteMic() {
        MyCall call = findActiveCall();
        if (call != null) {
            call.setMute(false);
        }
    }

    @Override
    public boolean isMicMuted() {
        MyCall call = findActiveCall();
        // Reads the active call's flag, so a muted call that is put on hold makes this return
        // false.
        return (call == null) ? false : call.localMute;
    }

    @Override
    public void startRecordingCall(SipCall sipCall) {
    }

    @Override
    public void stopRecordingCall(SipCall sipCall) {
    }

    @Override
    public void sendDTMF(Character dtmfCharacter) {
        MyCall call = findActiveCall();
        if (call != null) {
            try {
                // The character is sent as a one-character string; with no active call, nothing is
                // sent.
                call.dialDtmf(String.valueOf(dtmfCharacter));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void onIncomingCall(MyCall call) {
        // The call is listed before the listener is told, so the listener can accept or decline it
        // at once through findCallFromActiveCalls.
        activeCalls.add(call);
        if (callStateChangeListener != null) {
            callStateChangeListener.onIncomingCall(convertMyCallToSipCall(call));
        }
    }

    private String fromatNumberForCall(String number) {
        // The number is inserted verbatim, with no escaping or trimming.
        return "sip:" + number + "@" + host;
    }

    /**
     * Only the first active call is held; a failure is printed and the caller carries on.
     */
    private void holdActiveCall() {
        MyCall activeCall = findActiveCall();
        if (activeCall != null) {
            try {
                activeCall.setHold(new CallOpParam(true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * started is set on CALLING or CONFIRMED, so an outgoing call counts from CALLING, but a
     * ringing incoming call does not count until it is answered.
     */
    private MyCall findActiveCall() {
        for (MyCall call : activeCalls) {
            if (call.started && !call.isOnHold) {
                return call;
            }
        }
        return null;
    }

    private MyCall findCallFromActiveCalls(SipCall sipCall) {
        if (sipCall != null) {
            for (MyCall call : activeCalls ) {
                // Matches on the library call id, with the SipCall's id cast to int.
                if (call.getId() == (int) sipCall.getId()) return call;
            }
        }
        return null;
    }

    private SipCall convertMyCallToSipCall(MyCall myCall) {
        if (myCall == null) return null;
        // A new snapshot is built each time, so listeners receive different SipCall objects for
        // one call and must compare ids.
        SipCall sipCall = new SipCall();
        sipCall.setId(myCall.getId());
        CallInfo callInfo = null;
        try {
            callInfo = myCall.getInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (callInfo != null) {
            // Start time is now minus the total duration; for example, now 100000 ms and a
            // duration of 12 s 250 ms give 87750.
            sipCall.setStartTime((System.currentTimeMillis() - (callInfo.getTotalDuration().getSec() * 1000L + callInfo.getTotalDuration().getMsec())));
            // For "Desk" <sip:100@h> the number is 100, taken between the first colon and @, and
            // the name is Desk. Without a display name the name is the number. When the info
            // cannot be read, only the id is set.
            sipCall.setNumber(callInfo.getRemoteUri().split("\\@")[0].split("\\:")[1]);
            if (callInfo.getRemoteUri().split("\\s+").length>1) sipCall.setName(callInfo.getRemoteUri().split("\\s*<")[0].replaceAll("\"",""));
            else sipCall.setName(sipCall.getNumber());
        }
        return sipCall;
    }

    private void endCall(MyCall call) {
        if (callStateChangeListener != null) {
            // The listener is notified before delete because the snapshot reads call info that the
            // deleted call can no longer give.
            callStateChangeListener.onCallEnd(convertMyCallToSipCall(call));
        }
        call.delete();
        activeCalls.remove(call);
    }

    /**
     * A pjsua2 Call whose public flags are written by its own callbacks and read by the manager's
     * lookups.
     */
    public class MyCall extends Call {

        public VideoWindow vidWin = null;
        public VideoPreview vidPrev = null;
        /**
         * Set on CALLING or CONFIRMED and never reset.
         */
        public boolean started;
        /**
         * Mirrors the last successful setMute.
         */
        public boolean localMute;
        /**
         * True from CONFIRMED until DISCONNECTED; onCallResume is reported only while it is true.
         */
        public boolean inConversation;
        public boolean isOnHold;

        MyCall(Account acc, int callId) {
            super(acc, callId);
        }

        @Override
        public void onCallState(OnCallStateParam prm) {
            CallInfo ci = null;
            try {
                ci = getInfo();
            } catch (Exception e) {
                // If the info cannot be read, the event is dropped.
                return;
            }
            Log.d(LOG_TAG, "onCallState " + ci.getState());
            // Only the CALLING, CONFIRMED and DISCONNECTED states are handled; any other state
            // only logs.
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                started = true;
                if (callStateChangeListener != null) {
                    callStateChangeListener.onStartCalling(convertMyCallToSipCall(this));
                }
            } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                started = true;
                inConversation = true;
                if (callStateChangeListener != null) {
                    callStateChangeListener.onCallStart(convertMyCallToSipCall(this));
                }
            } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                inConversation = false;
                // Runs for both local and remote hangups: it reports the end, deletes the call and
                // unlists it.
                endCall(this);
            }
        }

        @Override
        public void onCallMediaState(OnCallMediaStateParam prm) {
            CallInfo ci = null;
            try {
                ci = getInfo();
            } catch (Exception e) {
                return;
            }

            CallMediaInfoVector cmiv = ci.getMedia();
            // Each media stream is checked separately, so a call with two streams on local hold
            // fires onCallHold twice.
            for (int i = 0; i < cmiv.size(); i++) {
                CallMediaInfo cmi = cmiv.get(i);
                if (cmi.getStatus()==pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD) {
                    isOnHold = true;
                    if (callStateChangeListener != null) {
                        callStateChangeListener.onCallHold(convertMyCallToSipCall(this));
                    }
                } else if (cmi.getStatus()==pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                    isOnHold = false;
                    // ACTIVE media that arrives before CONFIRMED, as during call setup, is not
                    // reported as a resume.
                    if (callStateChangeListener != null && inConversation) {
                        callStateChangeListener.onCallResume(convertMyCallToSipCall(this));
                    }
                }
                // Audio stays connected under remote hold: the microphone is sent into the call
                // and the call is played to the speaker, with errors ignored.
                if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
                        || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                    Media m = getMedia(i);
                    AudioMedia am = AudioMedia.typecastFromMedia(m);
                    try {
                        SipCoreManager.getInstance().ep.audDevManager().getCaptureDevMedia().startTransmit(am);
                        am.startTransmit(SipCoreManager.getInstance().ep.audDevManager().getPlaybackDevMedia());
                    } catch (Exception e) {
                    }
                } else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO && cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE && cmi.getVideoIncomingWindowId() != pjsua2.INVALID_ID) {
                    // A video window and preview are kept only when incoming video is active and
                    // has a window id.
                    vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());
                    vidPrev = new VideoPreview(cmi.getVideoCapDev());
                }
            }
        }

        public void setMute(boolean on) {
            // Acts only when the requested state differs. localMute changes only after a start or
            // stop succeeds on an active audio stream, so a call with no active audio keeps its
            // flag.
            if (localMute != on) {
                CallInfo ci;
                try {
                    ci = getInfo();
                } catch (Exception e) {
                    return;
                }
                for (int i = 0; i < ci.getMedia().size(); i++) {
                    Media m = getMedia(i);
                    CallMediaInfo cmi = ci.getMedia().get(i);
                    if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null && cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                        AudioMedia am = AudioMedia.typecastFromMedia(m);
                        AudDevManager mgr = SipCoreManager.getInstance().ep.audDevManager();
                        try {
                            if (on) {
                                mgr.getCaptureDevMedia().stopTransmit(am);
                                localMute = true;
                            } else {
                                mgr.getCaptureDevMedia().startTransmit(am);
                                localMute = false;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }
}
