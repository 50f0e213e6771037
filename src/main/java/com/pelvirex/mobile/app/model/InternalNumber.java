/*
 * Plain holder for an internal extension entry: extension id, number and mapping, interlink name,
 * mapping id, type and data, and a hash key. No field has a default, so any field not set stays
 * null. getName builds a display label from the mapping data and the interlink name.
 */
package com.pelvirex.mobile.app.model;

public class InternalNumber {
    /**
     * getName treats this interlink name as the user's own and shows it without a suffix.
     */
    public final static String MY_INTERLINK_NAME = "My PBX";
    
    /**
     * These fields are package-private, so code in this package can read and write them without
     * the accessors.
     */
    String extensionID;
    String extensionNumber;
    String extensionMapping;
    String interlinkName;
    String mappingID;
    String mappingType;
    String mappingData;
    String hashKey;

    public String getExtensionID() {
        return extensionID;
    }

    public void setExtensionID(String extensionID) {
        this.extensionID = extensionID;
    }

    public String getExtensionNumber() {
        return extensionNumber;
    }

    public void setExtensionNumber(String extensionNumber) {
        this.extensionNumber = extensionNumber;
    }

    public String getExtensionMapping() {
        return extensionMapping;
    }

    public void setExtensionMapping(String extensionMapping) {
        this.extensionMapping = extensionMapping;
    }

    public String getInterlinkName() {
        return interlinkName;
    }

    public void setInterlinkName(String interlinkName) {
        this.interlinkName = interlinkName;
    }

    public String getMappingID() {
        return mappingID;
    }

    public void setMappingID(String mappingID) {
        this.mappingID = mappingID;
    }
    public String getMappingType() {
        return mappingType;
    }

    public void setMappingType(String mappingType) {
        this.mappingType = mappingType;
    }

    public String getMappingData() {
        return mappingData;
    }

    public void setMappingData(String mappingData) {
        this.mappingData = mappingData;
    }

    public String getHashKey() {
        return hashKey;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }

    public String getName() {
        // interlinkName must be set before this call, because equals is invoked on it. For
        // example, mapping data "Reception" with interlink "Branch" gives "Reception (Branch)",
        // and with interlink "My PBX" it gives "Reception".
        return getMappingData() + (getInterlinkName().equals(MY_INTERLINK_NAME) ? "" : " (" + getInterlinkName() + ")");
    }

    @Override
    public String toString() {
        return "InternalNumbers{" +
                "extensionID='" + extensionID + '\'' +
                ", extensionNumber='" + extensionNumber + '\'' +
                ", interlinkName='" + interlinkName + '\'' +
                ", extensionMapping='" + extensionMapping + '\'' +
                ", mappingID='" + mappingID + '\'' +
                ", mappingType='" + mappingType + '\'' +
                ", mappingData='" + mappingData + '\'' +
                ", hashKey='" + hashKey + '\'' +
                '}';
    }
}
