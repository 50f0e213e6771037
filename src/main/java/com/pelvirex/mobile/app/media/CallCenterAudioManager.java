/*
 * Singleton wrapper around Android's AudioManager for call audio: it mutes and unmutes the
 * microphone, toggles speakerphone and hands Bluetooth routing to a BluetoothManager built and
 * initialised in the constructor. A sorted map records which output types are available. A private
 * routine uses it to pick the next available output after the current one, wrapping round to the
 * earliest available one.
 */
package com.pelvirex.mobile.app.media;

import android.content.Context;
import android.media.AudioManager;

import com.pelvirex.mobile.app.PelviRexApplication;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Android audio manager -> speaker, headset, bluetooth
 */
public enum CallCenterAudioManager implements BluetoothManager.OnBluetoothConnectionChangeListener {

    /**
     * The constructor runs on first use of INSTANCE, so the audio service and Bluetooth setup are
     * fetched through PelviRexApplication.get() at that moment.
     */
    INSTANCE;

    private AudioOutputType currentOutputType, nextAvailableOutputType;
    /**
     * The TreeMap orders keys by enum declaration order, HEADPHONES, SPEAKER, BLUETOOTH, and each
     * value marks whether that output is available.
     */
    private TreeMap<AudioOutputType, Boolean> outputDevices;
    private AudioManager audioManager;
    private BluetoothManager bluetoothManager;

    CallCenterAudioManager() {
        outputDevices = new TreeMap<AudioOutputType, Boolean>();
        audioManager = (AudioManager) PelviRexApplication.get().getSystemService(Context.AUDIO_SERVICE);
        // Passing this as the listener routes Bluetooth connection changes to the two callbacks at
        // the end of this enum.
        bluetoothManager = new BluetoothManager(PelviRexApplication.get(), this);

        bluetoothManager.initBluetooth();
    }

    public void muteMic() {
        audioManager.setMicrophoneMute(true);
    }

    public void unmuteMic() {
        audioManager.setMicrophoneMute(false);
    }

    public boolean isMicMuted() {
        return audioManager.isMicrophoneMute();
    }

    public void enableSpeaker() {
        audioManager.setSpeakerphoneOn(true);
    }

    public void disableSpeaker() {
        audioManager.setSpeakerphoneOn(false);
    }

    public boolean isSpeakerEnabled() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Request to enable bluetooth
     */
    public void enableBluetooth() {
        bluetoothManager.routeAudioToBluetooth();
    }

    /**
     * Disable the request for bluetooth
     */
    public void disableBluetooth() {
        bluetoothManager.disableBluetoothSCO();
    }

    /**
     * @return true if bluetooth device found, false otherwise
     */
    public boolean canUseBluetoothDevice() {
        return bluetoothManager.isBluetoothHeadsetAvailable();
    }

    /**
     * @return true if bluetooth is enabled, false otherwise
     */
    public boolean isBluetoothEnabled() {
        return bluetoothManager.isUsingBluetoothAudioRoute();
    }

    /**
     * Example: with current SPEAKER and HEADPHONES=true, SPEAKER=true, BLUETOOTH=false, nothing
     * after SPEAKER is available, so it returns HEADPHONES. With BLUETOOTH=true it returns
     * BLUETOOTH. The current entry itself is never returned, and null comes back when no other
     * entry is available.
     */
    private AudioOutputType findNextAvailableOutputType() {
        AudioOutputType newCurrentOutputType, potentialAudioOutputType = null;
        Map.Entry<AudioOutputType, Boolean> device;
        boolean currentOutputTypeFound;

        currentOutputTypeFound = false;
        newCurrentOutputType = null; // after current on switch
        for(Iterator<Map.Entry<AudioOutputType, Boolean>> iterator = outputDevices.entrySet().iterator(); iterator.hasNext();) {
            device = iterator.next();

            if(!currentOutputTypeFound) {
                if(currentOutputType.equals(device.getKey())) {
                    currentOutputTypeFound = true;
                } else {
                    // Only the first available entry before the current one is kept, as the
                    // wrap-around choice.
                    if(potentialAudioOutputType == null && device.getValue() == true)
                        potentialAudioOutputType = device.getKey();
                }
                continue;
            }

            // The first available entry after the current one wins and stops the scan.
            if(device.getValue() == true) {
                newCurrentOutputType = device.getKey();
                break;
            }
        }

        // didn't find on the area after current output type, return a potential new audio output type
        return newCurrentOutputType != null ? newCurrentOutputType : potentialAudioOutputType;
    }

    public interface OnAudioOutputChangeListener {
        void onAudioOutputChange(AudioOutputType oldOutputType, AudioOutputType newOutputType);
    }

    public enum AudioOutputType {
        HEADPHONES, SPEAKER, BLUETOOTH
    }

    /**
     * Both callbacks are empty, so connection changes do not update outputDevices.
     */
    @Override
    public void onBluetoothConnected() {
    }

    @Override
    public void onBluetoothDisconnected() {
    }
}
