/*
 * Holds a phone-book entry: name, number, image, target number and an optional hash key.
 * getUniversalNumber prefers the hash key over the number. Equality and hashCode depend on the
 * number alone, while natural ordering sorts by name.
 */
package com.pelvirex.mobile.app.model;

public class Contact implements Comparable<Contact> {

    /**
     * Each string field starts as an empty string rather than null, so a getter returns "" until
     * its setter runs.
     */
    private String contactName = "";
    private String contactNumber = "";
    private String contactImage = "";
    private String targetNumber = "";

    private String hashKey = "";

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getTargetNumber() {
        return targetNumber;
    }

    public void setTargetNumber(String targetNumber) {
        this.targetNumber = targetNumber;
    }

    public String getHashKey() {
        return hashKey;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }

    public String getContactImage() {
        return contactImage;
    }

    public void setContactImage(String contactImage) {
        this.contactImage = contactImage;
    }

    /**
     * Returns hash if it exists or number otherwise.
     * @return hash or number value
     */
    public String getUniversalNumber() {
        // A null or empty hash key falls back to the number. For example, hashKey "" with number
        // "555" gives "555", and hashKey "abc" gives "abc".
        return (hashKey == null || hashKey.length() <= 0) ? contactNumber : hashKey;
    }

    @Override
    public String toString() {
        return "Contact{" + "contactName='" + contactName + '\'' + ", contactNumber='" + contactNumber + '\'' +
                ", contactImage='" + contactImage + '\'' + ", targetNumber='" + targetNumber + '\'' +
                ", hashKey='" + hashKey + '\'' + '}';
    }

    @Override
    public int compareTo(Contact another) {
        // Case-sensitive String order on names only, so two contacts with the same name and
        // different numbers compare as 0.
        return this.getContactName().compareTo(another.getContactName());
    }

    @Override
    public boolean equals(Object obj) {
        // A Contact matches when its number equals this one's, whatever its name, image or hash
        // key; for any other object the super.equals branch falls back to reference identity.
        return (obj instanceof Contact && (((Contact) obj).getContactNumber()).equals(this.getContactNumber())) ||
                super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals, which compares the numbers alone.
        return contactNumber == null ? 0 : contactNumber.hashCode();
    }

}
