package com.pelvirex.mobile.app.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

/**
 * Rings for an incoming call as the ringer mode allows: nothing when silent, vibration only in
 * vibrate mode, and the looping ringtone on the ring stream with vibration otherwise.
 */
public class Ringer {

    private static final String TAG = "Ringer";
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};
    private final Context mContext;
    private MediaPlayer mPlayer;
    private Vibrator mVibrator;
    private boolean isRinging;

    public Ringer(Context context) {
        mContext = context;
    }

    /**
     * @param ringtone the caller's own ringtone URI, or empty for none
     * @param defaultRingtone the ringtone URI used when the caller has none
     */
    public synchronized void ring(String ringtone, String defaultRingtone) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        isRinging = true;
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mVibrator.vibrate(VIBRATE_PATTERN, 1);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
            String uri = TextUtils.isEmpty(ringtone) ? defaultRingtone : ringtone;
            try {
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(mContext, Uri.parse(uri));
                mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mPlayer.setLooping(true);
                mPlayer.prepare();
                mPlayer.start();
            } catch (Exception e) {
                // Without a playable ringtone the phone still vibrates.
                Log.w(TAG, "Cannot play ringtone " + uri, e);
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    public synchronized void stopRing() {
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        isRinging = false;
    }

    public synchronized boolean isRinging() {
        return isRinging;
    }
}
