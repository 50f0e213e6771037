/*
 * Supplies the credentials and server address used to register one SIP account.
 */
package com.syranix.sip.behavior;

public interface ISipAccount {
    String getSipUsername();
    String getSipPassword();
    String getSipDomain();
    Integer getSipPort();
}
