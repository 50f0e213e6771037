/*
 * Describes a SIP device account: id, user, server, refname, port, pincode, name, caller-ID fields
 * and a status, all stored as strings. equals and hashCode rest on deviceId alone, so the id must
 * be set before a device is compared, hashed or put in a hash collection. compareTo reads the
 * currently selected device id from Preferences on every call. It puts that device ahead of all
 * others and orders the rest by refname.
 */
package com.pelvirex.mobile.app.model;

import com.pelvirex.mobile.app.utils.Preferences;

public class SipDevice implements Comparable {

    private String deviceId;
    private String deviceUser;
    private String deviceServer;
    private String deviceRefname;
    private String devicePort;
    private String devicePincode;
    private String deviceName;
    private String deviceCalleridNumber;
    private String deviceCalleridName;
    private String deviceCallerIdInternal;
    /**
     * Status starts as "-1", while every other field starts null.
     */
    private String deviceStatus = "-1";

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceUser() {
        return deviceUser;
    }

    public void setDeviceUser(String deviceUser) {
        this.deviceUser = deviceUser;
    }

    public String getDeviceServer() {
        return deviceServer;
    }

    public void setDeviceServer(String deviceServer) {
        this.deviceServer = deviceServer;
    }

    public String getDeviceRefname() {
        return deviceRefname;
    }

    public void setDeviceRefname(String deviceRefname) {
        this.deviceRefname = deviceRefname;
    }

    public String getDevicePort() {
        return devicePort;
    }

    public void setDevicePort(String devicePort) {
        this.devicePort = devicePort;
    }

    public String getDevicePincode() {
        return devicePincode;
    }

    public void setDevicePincode(String devicePincode) {
        this.devicePincode = devicePincode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceCalleridNumber() {
        return deviceCalleridNumber;
    }

    public void setDeviceCalleridNumber(String deviceCalleridNumber) {
        this.deviceCalleridNumber = deviceCalleridNumber;
    }

    public String getDeviceCalleridName() {
        return deviceCalleridName;
    }

    public void setDeviceCalleridName(String deviceCalleridName) {
        this.deviceCalleridName = deviceCalleridName;
    }

    public String getDeviceCallerIdInternal() {
        return deviceCallerIdInternal;
    }

    public void setDeviceCallerIdInternal(String deviceCallerIdInternal) {
        this.deviceCallerIdInternal = deviceCallerIdInternal;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    @Override
    public String toString() {
        return "SipDevice{" +
                "deviceId=" + deviceId +
                ", deviceUser='" + deviceUser + '\'' +
                ", deviceServer='" + deviceServer + '\'' +
                ", deviceRefname='" + deviceRefname + '\'' +
                ", devicePort=" + devicePort +
                ", devicePincode='" + devicePincode + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceCalleridNumber=" + deviceCalleridNumber +
                ", deviceCalleridName='" + deviceCalleridName + '\'' +
                ", deviceCallerIdInternal='" + deviceCallerIdInternal + '\'' +
                ", deviceStatus=" + deviceStatus +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a plain SipDevice, which
        // an instanceof check would allow.
        if (o == null || getClass() != o.getClass()) return false;

        SipDevice sipDevice = (SipDevice) o;

        // Only the id decides equality, so two objects with the same id but different servers or
        // names are equal.
        return deviceId.equals(sipDevice.deviceId);

    }

    @Override
    public int hashCode() {
        // Built from deviceId alone so that equal devices share a hash code.
        return deviceId.hashCode();
    }

    @Override
    public int compareTo(Object another) {
        // An object that is not a SipDevice compares as 0, not as a ClassCastException.
        if (!(another instanceof SipDevice)) {
            return 0;
        }

        // Looked up on every comparison, so a sort reads Preferences once per comparison; "0" is
        // used when no current id is stored.
        final String currentDeviceId = Preferences.getInstance().getString("CURRENT_SIP_DEVICE_ID", "0");

        // The currently selected device always sorts first
        if (deviceId.equals(currentDeviceId)) {
            // For example, with current id "7", devices 3 "b", 7 "z" and 5 "a" sort as 7, 5, 3.
            // Two devices that both carry the current id compare as equal.
            return ((SipDevice) another).getDeviceId().equals(currentDeviceId) ? 0 : -1;
        } else if (((SipDevice) another).getDeviceId().equals(currentDeviceId)) {
            // Mirror of the first branch: the other device is the current one, so this device
            // sorts after it.
            return 1;
        } else {
            // Neither device is the current one, so case-sensitive String order on refname
            // decides. For example, "a" before "b" gives a negative result, and this device's
            // refname must be non-null.
            return deviceRefname.compareTo(((SipDevice) another).getDeviceRefname());
        }
    }
}
