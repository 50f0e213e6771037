/*
 * Routes call audio to a Bluetooth headset over SCO and reports link changes to a listener.
 * initBluetooth registers a receiver for SCO audio state broadcasts. routeAudioToBluetooth starts
 * SCO, and disableBluetoothSCO undoes those steps in reverse order. The resulting link state
 * arrives later through that receiver, not from these calls. isBluetoothHeadsetAvailable tells
 * whether routing is possible before it is tried.
 */
package com.pelvirex.mobile.app.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Call audio over a Bluetooth headset, through the headset's SCO audio link.
 */
public class BluetoothManager {

    public interface OnBluetoothConnectionChangeListener {
        void onBluetoothConnected();
        void onBluetoothDisconnected();
    }

    private final Context mContext;
    private final OnBluetoothConnectionChangeListener mListener;
    private final AudioManager mAudioManager;

    public BluetoothManager(Context context, OnBluetoothConnectionChangeListener listener) {
        mContext = context;
        mListener = listener;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Tells the listener whenever the SCO audio link comes up or goes down.
     */
    public void initBluetooth() {
        // Each call registers a new receiver, so calling this twice makes the listener hear every
        // change twice.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as SCO_AUDIO_STATE_ERROR, which matches neither branch and
                // is ignored, as is the connecting state.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    mListener.onBluetoothConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    mListener.onBluetoothDisconnected();
                }
            }
        }, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }

    public void routeAudioToBluetooth() {
        // startBluetoothSco only begins bringing up the link; the connected broadcast to the
        // receiver follows later.
        mAudioManager.startBluetoothSco();
        mAudioManager.setBluetoothScoOn(true);
    }

    public void disableBluetoothSCO() {
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
    }

    /**
     * True when a headset is connected over Bluetooth and SCO audio can be used outside phone
     * calls.
     */
    public boolean isBluetoothHeadsetAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Short-circuits, so the profile state is never queried when there is no adapter (null) or
        // Bluetooth is off.
        return adapter != null && adapter.isEnabled()
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                && mAudioManager.isBluetoothScoAvailableOffCall();
    }

    public boolean isUsingBluetoothAudioRoute() {
        return mAudioManager.isBluetoothScoOn();
    }
}
