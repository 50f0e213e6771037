// pjsua2 stand-in (native SIP stack replacement): media types.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_AUDIO,
    PJMEDIA_TYPE_VIDEO
}
