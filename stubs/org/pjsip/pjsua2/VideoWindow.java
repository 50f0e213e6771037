// pjsua2 stand-in (native SIP stack replacement): a video window (no video here).
package org.pjsip.pjsua2;

public class VideoWindow {
    public VideoWindow(int windowId) {
    }
}
