/*
 * Declares registering and unregistering SIP accounts by username, checking their state, and
 * setting the state listener.
 */
package com.syranix.sip.behavior;

public interface IAccountManager {
    void registerAccount(ISipAccount sipAccount);
    void unregisterAccount(String username);
    boolean isAccountRegistered(String username);
    void setOnAccountRegistrationStateChangeListener(AccountRegistrationStateChangeListener accountManagerListener);
}
