/*
 * Mirrors the SIP library's calls in an in-memory map keyed by call id, turning its call events
 * into state changes, listener notifications, the ongoing-call notification and an incoming-call
 * broadcast. The constructor makes this object the SIP call listener, so the library's events
 * reach the on... methods below. A call enters the map on an incoming or start-calling event,
 * changes state on the others, and is removed on end after its duration and missed status are set.
 * User actions go back to the library as SipCall objects rebuilt from id, start time and number;
 * speaker and bluetooth routing go to CallCenterAudioManager.
 */
package com.pelvirex.mobile.app.sip;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;

import com.syranix.sip.behavior.CallStateChangeListener;
import com.syranix.sip.behavior.ICallManager;
import com.syranix.sip.model.SipCall;
import com.syranix.sip.wrapper.pjsip.SipCallManager;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.media.CallCenterAudioManager;
import com.pelvirex.mobile.app.sip.utils.CallNotificationBuilder;
import com.pelvirex.mobile.app.ui.SipCallActivity;
import com.pelvirex.mobile.app.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Manage calls and notify subscribers about call state change. 
 */
public class CallManager implements CallStateChangeListener {
  private volatile static CallManager instance;
  /**
   * TreeMap keeps ids in ascending order, so getActiveCall returns the lowest-id call that is in
   * an active state.
   */
  private TreeMap<Long, Call> mCalls;
  private ArrayList<OnCallStateChangeListener> mCallListeners;
  /**
   * Passed to sendBroadcast, so only receivers holding this permission get the incoming-call
   * broadcast.
   */
  public static final String PERMISSION_USE_SIP = "android.permission.USE_SIP";

  /**
   * Changed only by the start and stop recording methods; call events never reset it.
   */
  private boolean isActiveCallRecording;

    private CallManager() {
        mCalls = new TreeMap<>();
        getSipCallManager().setCallStateListener(this);
        // Recordings go to a "records" folder under the external storage root.
        getSipCallManager()
                .setCallRecordDirectoryPath(Environment.getExternalStorageDirectory().getPath() + "/records/");
        mCallListeners = new ArrayList<>();
    }

    public static CallManager getInstance(){
        if(instance == null){
            synchronized (CallManager.class){
                if(instance == null){
                    instance = new CallManager();
                }
            }
        }
        return instance;
    }

    public boolean haveActiveCall() {
        return getActiveCall() != null;
    }

    /**
     * Return active call. Active call is a call inCall, waiting for answer, inHold or incoming.
     * @return active call
     */
    public Call getActiveCall() {
        // Walks calls in ascending id order; FINISHED calls are skipped. With call 3 IN_HOLD and
        // call 5 IN_CALL, call 3 is returned.
        Iterator<Call> it = mCalls.values().iterator();
        while (it.hasNext()) {
            Call call = it.next();
            if (call != null && (
                    call.getState() == Call.State.IN_CALL ||
                            call.getState() == Call.State.WAITING_FOR_ANSWER ||
                            call.getState() == Call.State.IN_HOLD ||
                            call.getState() == Call.State.INCOMING)) {
                return call;
            }
        }
        return null;
    }

    public Call getCallById(Long callId) {
        return getFullCallInfo(callId);
    }

    public void callNumberBySip(String number){
        getSipCallManager().callNumber(number);
    }

    public void hangupCurrentCall(){
        // Only the first active call is affected: an unanswered incoming call is declined, any
        // other is hung up, and with no active call nothing happens.
        if (haveActiveCall()) {
            Call activeCall = getActiveCall();
            if (activeCall.getState() == Call.State.INCOMING) {
                getSipCallManager().declineCall(buildSipCallFromCall(activeCall));
            } else {
                getSipCallManager().hangupCall(buildSipCallFromCall(activeCall));
            }
        }
    }

  /**
   * Transfers a call to the given number
   * @param callToTransfer call to be transferred
   * @param number number to transfer the call to
   */
  public void transferCallToNumber(Call callToTransfer, String number) {
    getSipCallManager().transferCall(buildSipCallFromCall(callToTransfer), number);
  }

  /**
   * Transfers a call to another call
   * @param callToTransfer call to be transferred
   * @param callToTransferTo destination call
   */
  public void transferCallToAnother(Call callToTransfer, Call callToTransferTo){
      getSipCallManager().transferCall(buildSipCallFromCall(callToTransfer), buildSipCallFromCall(callToTransferTo));
  }

  public void acceptIncomingCall(Call call){
      getSipCallManager().acceptCall(buildSipCallFromCall(call));
  }

  public void declineIncomingCall(Call call){
      getSipCallManager().declineCall(buildSipCallFromCall(call));
  }

  public void holdCurrentCall(){
      // Uses the SIP library's own active call rather than getActiveCall from the map; recording
      // below does the same.
      getSipCallManager().holdCall(getSipCallManager().getActiveCall());
  }

  public void unholdCall(Call call){
      getSipCallManager().unholdCall(buildSipCallFromCall(call));
  }

  public void addCallToConference(Call call){
      // A null call is ignored here, while the other actions pass it on as a null SipCall.
      if (call != null) {
          getSipCallManager().addToConference(buildSipCallFromCall(call));
      }
  }

  public void muteMic(){
      getSipCallManager().muteMic();
  }
  public void unmuteMic(){
      getSipCallManager().unmuteMic();
  }

  public boolean isMicMuted(){
      return getSipCallManager().isMicMuted();
  }

  public void subscribeOnCallChangedListener(OnCallStateChangeListener listener){
        mCallListeners.add(listener);
  }
  
   public void unsubscribeOnCallChangedListener(OnCallStateChangeListener listener) {
        mCallListeners.remove(listener);
    }

  public void startRecordingCurrentCall() {
        getSipCallManager().startRecordingCall(getSipCallManager().getActiveCall());
        isActiveCallRecording = true;
  }

    public void stopRecordingCurrentCall() {
        getSipCallManager().stopRecordingCall(getSipCallManager().getActiveCall());
        isActiveCallRecording = false;
    }

    public boolean isActiveCallRecording() {
        return this.isActiveCallRecording;
    }

    /**
     * Sends DTMF signal.
     */
    public void sendDTMFtoCurrentCall(Character dtmf) {
        getSipCallManager().sendDTMF(dtmf);
    }

    public boolean isSpeakerEnabled() {
        return CallCenterAudioManager.INSTANCE.isSpeakerEnabled();
    }

    /**
     * Set speaker on/off
     * @param enabled on/off speaker
     */
    public void enableSpeaker(boolean enabled){
        if(enabled){
            CallCenterAudioManager.INSTANCE.enableSpeaker();
        } else {
            CallCenterAudioManager.INSTANCE.disableSpeaker();
        }
    }

    public boolean canUseBluetoothDevice() {
        return CallCenterAudioManager.INSTANCE.canUseBluetoothDevice();
    }
    public boolean isBluetoothDeviceEnabled() {
        return CallCenterAudioManager.INSTANCE.isBluetoothEnabled();
    }

    /**
     * Set bluetooth on/off
     * @param enabled on/off bluetooth
     */
    public void enableBluetooth(boolean enabled) {
        if (enabled) {
            CallCenterAudioManager.INSTANCE.enableBluetooth();
        } else {
            CallCenterAudioManager.INSTANCE.disableBluetooth();
        }
    }

    @Override public void onIncomingCall(SipCall sipCall) {
        Call call = buildCallFromSipCall(sipCall);
        // An incoming call enters the map as INCOMING before listeners are told, so getCallById
        // finds it during notification.
        addNewCall(call, Action.Type.INCOMING_CALL, Call.State.INCOMING);
        notifySubscribersThatCallStateChanged(CallEventTypes.INCOMING_CALL, getCallById(call.getId()));
        // The extra carries the SIP call id.
        Intent broadcastIntenet = new Intent("android.pelvirex.INCOMING_CALL");
        broadcastIntenet.putExtra(SipCallActivity.EXTRA_CALL_ID, sipCall.getId());
        PelviRexApplication.get().sendBroadcast(broadcastIntenet, PERMISSION_USE_SIP);
    }

    @Override public void onCallStart(SipCall sipCall) {
        // Precondition: the call is already in the map from onIncomingCall or onStartCalling,
        // otherwise mCalls.get returns null and setState throws. State and start time are set
        // before listeners are notified.
        updateCallState(sipCall.getId(), Call.State.IN_CALL);
        updateCallStartTime(sipCall.getId(), System.currentTimeMillis());
        notifySubscribersThatCallStateChanged(CallEventTypes.CALL_START, getCallById(sipCall.getId()));
        CallNotificationBuilder.getInstance().showCallNotification(sipCall.getNumber());
        // The elapsed-realtime stamp of the call start is kept as a string in preferences and
        // reset to "0" in onCallEnd.
        Preferences.getInstance().set("CURRENT_CALL_START",String.valueOf(SystemClock.elapsedRealtime()));
    }

    @Override public void onCallEnd(SipCall sipCall) {
        Call call = getCallById(sipCall.getId());
        // A dial that failed before it started calling was never listed; it ends as the SIP
        // layer reports it.
        if (call == null) call = buildCallFromSipCall(sipCall);
        // Runs before the state becomes FINISHED because it checks for INCOMING to mark an
        // unanswered call as missed.
        saveCompletedCallToHistory(call);
        call.setState(Call.State.FINISHED);
        notifySubscribersThatCallStateChanged(CallEventTypes.CALL_END, call);
        CallNotificationBuilder.getInstance().hideNotification();
        // Removed only after listeners got the FINISHED call, so lookups by id during notification
        // still succeed.
        deleteCall(sipCall.getId());
        Preferences.getInstance().set("CURRENT_CALL_START","0");
    }

    @Override public void onWaitingForAnswer(SipCall sipCall) {
        updateCallState(sipCall.getId(), Call.State.WAITING_FOR_ANSWER);
        notifySubscribersThatCallStateChanged(CallEventTypes.WAITING_FOR_ANSWER, getCallById(sipCall.getId()));
    }

    @Override public void onStartCalling(SipCall sipCall) {
        Call call = buildCallFromSipCall(sipCall);
        // An outgoing call starts at WAITING_FOR_ANSWER, so it already counts as active.
        addNewCall(call, Action.Type.OUTGOING_CALL, Call.State.WAITING_FOR_ANSWER);
        notifySubscribersThatCallStateChanged(CallEventTypes.START_CALLING, getCallById(call.getId()));
    }

    @Override public void onCallHold(SipCall sipCall) {
        updateCallState(sipCall.getId(), Call.State.IN_HOLD);
        notifySubscribersThatCallStateChanged(CallEventTypes.CALL_HOLD, getCallById(sipCall.getId()));
    }

    @Override public void onCallResume(SipCall sipCall) {
        updateCallState(sipCall.getId(), Call.State.IN_CALL);
        notifySubscribersThatCallStateChanged(CallEventTypes.CALL_RESUME, getCallById(sipCall.getId()));
    }

    private void notifySubscribersThatCallStateChanged(CallEventTypes callEventTypes, Call call) {
        // Null listeners are dropped; subscribing or unsubscribing inside a callback would change
        // the list mid-loop and throw ConcurrentModificationException.
        mCallListeners.removeAll(Collections.singleton(null));
        for (OnCallStateChangeListener listener : mCallListeners) {
            listener.onCallStateChange(callEventTypes, call);
        }
    }

    private void addNewCall(Call call, Action.Type type, Call.State state) {
      // The type is stored as its Action.Type value, the same form saveCompletedCallToHistory
      // writes for missed calls.
      call.setType(type.getValue());
      call.setState(state);
      mCalls.put(call.getId(), call);
    }

  private void deleteCall(Long callId) {
    mCalls.remove(callId);
  }

    private void updateCallState(Long callId, Call.State state) {
        mCalls.get(callId).setState(state);
    }

    private void updateCallStartTime(Long callId, Long startTime) {
        mCalls.get(callId).setStartTime(startTime);
    }

  private Call getFullCallInfo(Long callId) {
    return mCalls.get(callId);
  }

    private void saveCompletedCallToHistory(Call call) {
        // Duration is wall-clock time since the start time, e.g. started at 10000 ms and ended at
        // 70000 ms gives 60000 ms. A call still INCOMING at its end was never answered, so it
        // becomes an unviewed missed call.
        call.setDuration(System.currentTimeMillis() - call.getStartTime());
        if (call.getState() == Call.State.INCOMING) {
            call.setType(Action.Type.MISSED_CALL.getValue());
            call.setIsViewed(false);
        }
    }

    public enum CallEventTypes{
        INCOMING_CALL, CALL_START, CALL_END, WAITING_FOR_ANSWER, START_CALLING, CALL_HOLD, CALL_RESUME
    }

    public interface OnCallStateChangeListener{
        void onCallStateChange(CallEventTypes callEventTypes, Call call);
    }

    private ICallManager getSipCallManager(){
        return SipCallManager.getInstance();
    }

    //converters
    private SipCall buildSipCallFromCall(Call call){
        // Only id, start time and number are carried over; a null call gives a null SipCall.
        return call == null ? null : new SipCall(call.getId(), call.getStartTime(), call.getNumber());
    }

    private Call buildCallFromSipCall(SipCall sipCall){
        // No null check, so sipCall must be non-null.
        return new Call(sipCall.getId(),sipCall.getStartTime(), sipCall.getNumber());
    }
}
