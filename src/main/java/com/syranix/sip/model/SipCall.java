package com.syranix.sip.model;

/**
 * A call as the SIP layer reports it: the pjsua call id, when it started and the far end's number
 * and display name.
 */
public class SipCall {
    private long id;
    private long startTime;
    private String number;
    private String name;

    public SipCall() {
    }

    public SipCall(long id, long startTime, String number) {
        this.id = id;
        this.startTime = startTime;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
