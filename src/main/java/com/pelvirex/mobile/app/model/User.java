/*
 * Holds the signed-in user's session and calling-line data, which Gson fills from JSON keys such
 * as session_id and cli_outbound. It is Java-serializable with a fixed serialVersionUID. A user
 * counts as authorized exactly when the session id is non-empty. isEmptySet reads no field and
 * checks only the string passed in.
 */
package com.pelvirex.mobile.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable {

    /**
     * Fixed so serialized copies stay readable across compatible class changes; changing the value
     * makes copies written earlier fail to deserialize.
     */
    private static final long serialVersionUID = 6209686573978334361L;

    @SerializedName("session_id")
    private String mSessionID;

    @SerializedName("person_id")
    private String mPersonID;

    @SerializedName("local_access_number")
    private String mLocalAccessNumber;

    @SerializedName("local_access_number_formatted")
    private String mLocalAccessNumberFormatted;

    @SerializedName("redial_number")
    private String mRedialNumber;

    @SerializedName("cli_identify")
    private String mCLIIdentify;

    @SerializedName("cli_outbound")
    private String mCLIOutbound;

    /**
     * This key holds a JSON array of strings, unlike the other fields, which are single strings.
     * It stays null when the key is absent.
     */
    @SerializedName("cli_outbound_multi")
    private ArrayList<String> mCLIOutboundMulti;

    @SerializedName("cli_internal")
    private String mCLIInternal;

    @SerializedName("cli_identify_country_prefix")
    private String mCLIdentifyCountryPrefix;

    public String getSessionID() {
        return mSessionID;
    }

    public void setSessionID(String sessionID) {
        mSessionID = sessionID;
    }

    public String getPersonID() {
        return mPersonID;
    }

    public void setPersonID(String mPersonID) {
        this.mPersonID = mPersonID;
    }

    public String getLocalAccessNumber() {
        return mLocalAccessNumber;
    }

    public void setLocalAccessNumber(String mLocalAccessNumber) {
        this.mLocalAccessNumber = mLocalAccessNumber;
    }

    public String getLocalAccessNumberFormatted() {
        return mLocalAccessNumberFormatted;
    }

    public void setLocalAccessNumberFormatted(String mLocalAccessNumberFormatted) {
        this.mLocalAccessNumberFormatted = mLocalAccessNumberFormatted;
    }

    public String getRedialNumber() {
        return mRedialNumber;
    }

    public void setRedialNumber(String mRedialNumber) {
        this.mRedialNumber = mRedialNumber;
    }

    public String getCLIIdentify() {
        return mCLIIdentify;
    }

    public void setCLIIdentify(String mCLIIdentify) {
        this.mCLIIdentify = mCLIIdentify;
    }

    public String getCLIOutbound() {
        return mCLIOutbound;
    }

    public void setCLIOutbound(String mCLIOutbound) {
        this.mCLIOutbound = mCLIOutbound;
    }

    public ArrayList<String> getCLIOutboundMulti() {
        return mCLIOutboundMulti;
    }

    public void setCLIOutboundMulti(ArrayList<String> mCLIOutboundMulti) {
        this.mCLIOutboundMulti = mCLIOutboundMulti;
    }

    public String getCLIInternal() {
        return mCLIInternal;
    }

    public void setCLIInternal(String mCLIInternal) {
        this.mCLIInternal = mCLIInternal;
    }

    public String getCLIdentifyCountryPrefix() {
        return mCLIdentifyCountryPrefix;
    }

    public void setCLIdentifyCountryPrefix(String cliIdentifyCountryPrefix) {
        this.mCLIdentifyCountryPrefix = cliIdentifyCountryPrefix;
    }

    /**
     * Check is user authorised or not
     * @return true if authorized and false otherwise
     */
    public boolean isAuthorized() {
        // Only null and length are checked, so null and "" give false, while any other string,
        // even a single space, gives true.
        return !(this.getSessionID() == null || this.getSessionID().length() == 0);
    }

    /**
     * Checks is string is empty or not
     * @param string checked string
     * @return true if string is empty and false otherwise.
     */
    public boolean isEmptySet(String string) {
        // Whitespace counts as content, so " " returns false.
        return string == null || string.length() == 0;
    }

    @Override
    public String toString() {
        return "\n\nUser data: \nsession_id: " + mSessionID + "\nlocal_access_number: " + mLocalAccessNumber +
                "\nlocal_access_number_formatted: " + mLocalAccessNumberFormatted + "\nperson_id: " + mPersonID +
                "\ncli_identify: " + mCLIIdentify + "\ncli_outbound: " + mCLIOutbound + "\ncli_outbound_multi: " +
                mCLIOutboundMulti + "\ncli_internal: " + mCLIInternal + "\ncli_identify_country_prefix: " + mCLIdentifyCountryPrefix + "\n";
    }

}
