/*
 * Holds one call-history record. Id, start time and number are fixed at construction, and type,
 * duration and viewed flag are set later. The type is stored as an int, so callers pass
 * Type.getValue(), the matching RecentCallEntry constant, rather than the enum itself.
 */
package com.pelvirex.mobile.app.sip;

import com.pelvirex.mobile.app.model.RecentCallEntry;

/**
 * A call as the call history keeps it: who, when, how long, its type and whether it was seen.
 */
public class Action {

    /**
     * Values match the RecentCallEntry call types.
     */
    public enum Type {
        OUTGOING_CALL(RecentCallEntry.TYPE_OUTGOING_CALL),
        INCOMING_CALL(RecentCallEntry.TYPE_INCOMING_CALL),
        MISSED_CALL(RecentCallEntry.TYPE_MISSED_CALL);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private long id;
    private long startTime;
    private String number;
    /**
     * Stays 0 until setType is called, and setType accepts any int without checking it against the
     * Type values.
     */
    private int type;
    private long duration;
    private boolean isViewed;

    public Action(long id, long startTime, String number) {
        this.id = id;
        this.startTime = startTime;
        this.number = number;
    }

    public long getId() {
        return id;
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

    public void setType(int type) {
        this.type = type;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setIsViewed(boolean isViewed) {
        this.isViewed = isViewed;
    }
}
