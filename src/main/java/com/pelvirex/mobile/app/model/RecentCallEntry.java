/*
 * Holds one call-log entry (timestamp, target and caller-ID numbers, hash key, contact name and
 * image, and a call type) and lets it pass between Android components as a Parcelable.
 * writeToParcel flattens all seven fields into one string array in a fixed order. The Parcel
 * constructor, reached through CREATOR, reads the array back by the same positions and parses the
 * date and type into numbers. Each longer constructor fills more of the fields, and any field it
 * skips keeps its default.
 */
package com.pelvirex.mobile.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RecentCallEntry implements Parcelable {

    // Empty call type
    // Used if we have no idea about received call type
    public static final int TYPE_UNKNOWNL = -1;
    /**
     * These codes are stored in callType; an entry whose type is never set keeps TYPE_UNKNOWNL,
     * -1.
     */
    public static final int TYPE_OUTGOING_CALL = 0;
    public static final int TYPE_INCOMING_CALL = 1;
    public static final int TYPE_MISSED_CALL = 2;

    private long date = 0;

    /**
     * Strings start empty, so an entry built with the short constructor carries "" rather than
     * null for hash key, name and image.
     */
    private String targetNumber = "";
    private String callerIDNumber = "";
    private String hashKey = "";

    private String contactName = "";
    private String contactImage = "";

    private int callType = TYPE_UNKNOWNL;

    public RecentCallEntry() {

    }

    public RecentCallEntry(long date, String targetNumber, String callerIDNumber) {
        this.date = date;
        this.targetNumber = targetNumber;
        this.callerIDNumber = callerIDNumber;
    }

    public RecentCallEntry(long date, String targetNumber, String callerIDNumber, String hashKey, String contactName) {
        this.date = date;
        this.targetNumber = targetNumber;
        this.callerIDNumber = callerIDNumber;
        this.hashKey = hashKey;
        this.contactName = contactName;
    }

    public RecentCallEntry(long date, String targetNumber, String callerIDNumber, String hashKey, String contactName, String contactImage) {
        this.date = date;
        this.targetNumber = targetNumber;
        this.callerIDNumber = callerIDNumber;
        this.hashKey = hashKey;
        this.contactName = contactName;
        this.contactImage = contactImage;
    }

    public RecentCallEntry(long date, String targetNumber, String callerIDNumber, String hashKey, String contactName, String contactImage, int callType) {
        this.date = date;
        this.targetNumber = targetNumber;
        this.callerIDNumber = callerIDNumber;
        this.hashKey = hashKey;
        this.contactName = contactName;
        this.contactImage = contactImage;
        this.callType = callType;
    }

    public long getDate() {
        return date;
    }

    public String getTargetNumber() {
        return targetNumber;
    }

    public String getCallerIDNumber() {
        return callerIDNumber;
    }

    public String getHashKey() {
        return hashKey;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setTargetNumber(String targetNumber) {
        this.targetNumber = targetNumber;
    }

    public void setCallerIDNumber(String callerIDNumber) {
        this.callerIDNumber = callerIDNumber;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactImage() {
        return contactImage;
    }

    public void setContactImage(String contactImage) {
        this.contactImage = contactImage;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public RecentCallEntry(Parcel in) {
        // The size must match the seven elements that writeToParcel writes, because
        // Parcel.readStringArray fills a preallocated array and fails when the lengths differ.
        String[] data = new String[7];

        in.readStringArray(data);
        // Positions mirror writeToParcel: 0 date, 1 target, 2 caller ID, 3 hash key, 4 name, 5
        // image, 6 type. Changing the order on only one side mixes up the fields.
        this.date = Long.parseLong(data[0]);
        this.targetNumber = data[1];
        this.callerIDNumber = data[2];
        this.hashKey = data[3];
        this.contactName = data[4];
        this.contactImage = data[5];
        // An unset type travels as "-1" and parses back to TYPE_UNKNOWNL.
        this.callType = Integer.parseInt(data[6]);
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The date and type are sent as decimal strings, so the whole entry travels as one string
        // array; for example, date 12345 becomes "12345" and parses back to 12345.
        dest.writeStringArray(new String[]{
                String.valueOf(this.date),
                this.targetNumber,
                this.callerIDNumber,
                this.hashKey,
                this.contactName,
                this.contactImage,
                String.valueOf(this.callType)
        });
    }

    /**
     * Android calls this to rebuild entries from a Parcel; newArray supplies typed arrays for
     * parcelled lists.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {

        public RecentCallEntry createFromParcel(Parcel in) {
            return new RecentCallEntry(in);
        }

        public RecentCallEntry[] newArray(int size) {
            return new RecentCallEntry[size];
        }
    };
}
