/*
 * Declares the callbacks that report the stages of a call's life, each given the affected call as
 * a SipCall.
 */
package com.syranix.sip.behavior;

import com.syranix.sip.model.SipCall;

public interface CallStateChangeListener {
    void onIncomingCall(SipCall call);
    void onStartCalling(SipCall call);
    void onWaitingForAnswer(SipCall call);
    void onCallStart(SipCall call);
    void onCallEnd(SipCall call);
    void onCallHold(SipCall call);
    void onCallResume(SipCall call);
}
