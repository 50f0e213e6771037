/*
 * Declares the callbacks that report changes in SIP account registration.
 */
package com.syranix.sip.behavior;

public interface AccountRegistrationStateChangeListener {

    void onAccountRegistered();
    void onAccountUnregistered();
    void onRegistrationFailed();
    void onRegistrationProgress();

}
