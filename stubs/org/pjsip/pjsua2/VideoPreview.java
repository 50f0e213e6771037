// pjsua2 stand-in (native SIP stack replacement): a camera preview (no video here).
package org.pjsip.pjsua2;

public class VideoPreview {
    public VideoPreview(int deviceId) {
    }
}
