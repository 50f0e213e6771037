/*
 * Holds the credentials of one SIP line (username, password, server domain and a device id) and
 * hands the first three to the SIP library through ISipAccount. Every field can be changed through
 * setters; AccountManager builds instances from stored SipDevice rows and converts them back when
 * saving.
 */
package com.pelvirex.mobile.app.sip;

import com.syranix.sip.behavior.ISipAccount;

public class Account implements ISipAccount {
    private String sipUsername;
    private String sipPassword; //pin

    private String sipDomain;

    private String sipDeviceId;

    /**
     * Constructor method
     *
     * @param sipUsername PBX username
     * @param sipPassword PBX password
     * @param sipDomain PBX server
     * @param sipDeviceId device id
     */
    public Account(String sipUsername, String sipPassword, String sipDomain, String sipDeviceId) {
      // Values are stored as given, without null checks; AccountManager.sipDeviceToAccount trims
      // the username before calling this.
      this.sipUsername = sipUsername;
      this.sipPassword = sipPassword;
      this.sipDomain = sipDomain;
      this.sipDeviceId = sipDeviceId;
    }

    @Override
    public String getSipUsername() {
        return sipUsername;
    }

    public void setSipUsername(String sipUsername) {
        this.sipUsername = sipUsername;
    }

    @Override
    public String getSipPassword() {
        return sipPassword;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    @Override
    public String getSipDomain() {
        return sipDomain;
    }

    @Override
    public Integer getSipPort() {
        // The port is not stored, so every account reports 5060, the standard SIP port.
        return 5060;
    }

    public void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    /**
     * Not part of ISipAccount; AccountManager copies the device id to and from SipDevice.
     */
    public String getSipDeviceId() {
        return sipDeviceId;
    }

    public void setSipDeviceId(String sipDeviceId) {
        this.sipDeviceId = sipDeviceId;
    }

    @Override
    public String toString() {
        return "Account{" +
                "sipUsername='" + sipUsername + '\'' +
                ", sipPassword='" + sipPassword + '\'' +
                ", sipDomain='" + sipDomain + '\'' +
                ", sipDeviceId='" + sipDeviceId + '\'' +
                '}';
    }
}
