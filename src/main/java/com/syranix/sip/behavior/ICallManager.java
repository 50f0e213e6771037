/*
 * Declares call control for a SIP client. It covers placing, answering, declining, transferring,
 * holding and ending calls, along with microphone mute, call recording, DTMF and one call-state
 * listener. Calls are passed in and out as SipCall values.
 */
package com.syranix.sip.behavior;

import com.syranix.sip.model.SipCall;

public interface ICallManager {
    void callNumber(String number);
    SipCall getActiveCall();
    void setCallStateListener(CallStateChangeListener callStateListener);
    void setCallRecordDirectoryPath(String path);
    void hangupCall(SipCall sipCall);
    void transferCall(SipCall sipCall, String number);
    void transferCall(SipCall sipCallToTransfer, SipCall destinationSipCall);
    void declineCall(SipCall incomingCall);
    void declineBecauseTemporarilyUnavailable(SipCall incomingCall);
    void acceptCall(SipCall incomingCall);
    void holdCall(SipCall sipCall);
    void unholdCall(SipCall sipCall);
    boolean isCallOnHold(SipCall sipCall);
    void addToConference(SipCall sipCall);
    void muteMic();
    void unmuteMic();
    boolean isMicMuted();
    void startRecordingCall(SipCall sipCall);
    void stopRecordingCall(SipCall sipCall);
    void sendDTMF(Character dtmfCharacter);
}
