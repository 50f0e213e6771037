/*
 * Plain holder for one person's id, name and two contact lists; both lists start empty rather than
 * null, so getMobileContacts returns an empty list until a setter replaces it.
 */
package com.pelvirex.mobile.app.model;

import java.util.ArrayList;

/**
 * A person of the PBX account with their mobile and VoIP contacts.
 */
public class Person {

    private String id;
    private String name;
    private ArrayList<PersonContact> mobileContacts = new ArrayList<PersonContact>();
    private ArrayList<PersonContact> voipContacts = new ArrayList<PersonContact>();

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<PersonContact> getMobileContacts() {
        return mobileContacts;
    }

    public void setMobileContacts(ArrayList<PersonContact> mobileContacts) {
        this.mobileContacts = mobileContacts;
    }

    public void setVoipContacts(ArrayList<PersonContact> voipContacts) {
        this.voipContacts = voipContacts;
    }
}
