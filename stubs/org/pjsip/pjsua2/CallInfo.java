// pjsua2 stand-in (native SIP stack replacement): snapshot of a call's state.
package org.pjsip.pjsua2;

public class CallInfo {
    private final pjsip_inv_state state;
    private final String remoteUri;
    private final TimeVal totalDuration;
    private final CallMediaInfoVector media;

    CallInfo(pjsip_inv_state state, String remoteUri, long totalDurationMs, CallMediaInfoVector media) {
        this.state = state;
        this.remoteUri = remoteUri;
        // Only the total duration is kept, whereas pjsua2's CallInfo also reports connectDuration,
        // the time since the call was confirmed.
        this.totalDuration = new TimeVal(totalDurationMs);
        this.media = media;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public TimeVal getTotalDuration() {
        return totalDuration;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }

    /** A pjlib time value: whole seconds and the millisecond part (0-999). */
    public static class TimeVal {
        private final int sec;
        private final int msec;

        TimeVal(long ms) {
            sec = (int) (ms / 1000);
            msec = (int) (ms % 1000);
        }

        public int getSec() {
            return sec;
        }

        public int getMsec() {
            return msec;
        }
    }
}
