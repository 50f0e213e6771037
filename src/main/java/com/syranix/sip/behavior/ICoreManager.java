/*
 * Declares starting and stopping the SIP core, given a log directory, and checking readiness.
 */
package com.syranix.sip.behavior;

public interface ICoreManager {
    void startSip(String logDirectoryPath);
    void stopSip();
    boolean isSipReady();
}
