package com.pelvirex.mobile.app.sip;

/**
 * A call CallManager tracks, keyed by its SIP call id, with the state it is in.
 */
public class Call extends Action {

    public enum State {
        INCOMING, WAITING_FOR_ANSWER, IN_CALL, IN_HOLD, FINISHED
    }

    private State state;

    public Call(long id, long startTime, String number) {
        super(id, startTime, number);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
