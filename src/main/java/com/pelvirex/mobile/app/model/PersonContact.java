package com.pelvirex.mobile.app.model;

/**
 * One contact of a person: a name, a method ("Mobile" or VoIP) and a number.
 */
public class PersonContact {

    public static final String CONTACT_METHOD_MOBILE = "Mobile";
    public static final String CONTACT_METHOD_VOIP = "VoIP";

    private String name;
    private String method;
    private String number;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
