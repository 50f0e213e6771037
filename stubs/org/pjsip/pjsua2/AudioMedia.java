// pjsua2 stand-in (native SIP stack replacement): an audio port of the conference bridge.
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

public class AudioMedia extends Media {
    /** Ports this one sends its audio to. */
    final Set<AudioMedia> sinks = new HashSet<AudioMedia>();

    public static AudioMedia typecastFromMedia(Media media) {
        return (media instanceof AudioMedia) ? (AudioMedia) media : null;
    }

    public synchronized void startTransmit(AudioMedia sink) {
        sinks.add(sink);
    }

    public synchronized void stopTransmit(AudioMedia sink) {
        sinks.remove(sink);
    }
}
