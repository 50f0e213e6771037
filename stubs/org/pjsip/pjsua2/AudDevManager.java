// pjsua2 stand-in (native SIP stack replacement): the sound device's microphone and speaker ports.
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();

    public AudioMedia getCaptureDevMedia() {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() {
        return playback;
    }
}
