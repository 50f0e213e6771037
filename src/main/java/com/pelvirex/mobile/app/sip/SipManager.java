package com.pelvirex.mobile.app.sip;

import com.syranix.sip.wrapper.pjsip.SipCoreManager;

/**
 * Tells the screens whether a call can go over VoIP.
 */
public class SipManager {

    private static volatile SipManager instance;

    public static SipManager getInstance() {
        if (instance == null) {
            synchronized (SipManager.class) {
                if (instance == null) {
                    instance = new SipManager();
                }
            }
        }
        return instance;
    }

    /**
     * True when the SIP core runs and the current VoIP line is registered.
     */
    public boolean isSipCallsAvailable() {
        return SipCoreManager.getInstance().isSipReady()
                && AccountManager.getInstance().isCurrentAccountRegistered();
    }
}
