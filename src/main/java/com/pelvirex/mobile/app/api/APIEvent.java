/*
 * Wraps one API reply: the typed result or an APIError, plus the HTTP status, the APICall that
 * produced it and the raw response text. Every setter returns the same object, so a reply can be
 * built in one chained expression. hasError tells a subscriber whether to read the error or the
 * result. Each nested subclass fixes the result type for one kind of call, so subscribers can pick
 * out each call's reply by its class; ActivityProxy wraps any of them for a second post.
 */
package com.pelvirex.mobile.app.api;

import com.pelvirex.mobile.app.model.InternalNumber;
import com.pelvirex.mobile.app.model.Person;
import com.pelvirex.mobile.app.model.SipDevice;
import com.pelvirex.mobile.app.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The reply to one API call, posted on the bus: its typed result, or an error, with the HTTP code,
 * the call and the raw response.
 */
public class APIEvent<T> {

    /**
     * Stays 0 unless setCode is called.
     */
    public int mCode;
    public APICall mApiCall;
    public String mResponse;
    public APIError mError;
    private T mResult;

    public APIEvent<T> setResult(T result) {
        mResult = result;
        return this;
    }

    public APIEvent<T> setError(APIError error) {
        mError = error;
        return this;
    }

    public APIEvent<T> setCode(int code) {
        mCode = code;
        return this;
    }

    public APIEvent<T> setApiCall(APICall apiCall) {
        mApiCall = apiCall;
        return this;
    }

    public APIEvent<T> setResponse(String response) {
        mResponse = response;
        return this;
    }

    public T getResult() {
        return mResult;
    }

    public String getResponse() {
        return mResponse;
    }

    /**
     * Failure is judged only by the error being set. setError does not clear mResult, so an event
     * with an error may still carry a result or a code.
     */
    public boolean hasError() {
        return mError != null;
    }

    public APIError getError() {
        return mError;
    }

    public static class Authorize extends APIEvent<User> {}

    public static class PersonsList extends APIEvent<ArrayList<Person>> {}

    public static class PhoneNumbers extends APIEvent<ArrayList<String>> {}

    public static class ContactsList extends APIEvent<ArrayList<String>> {}

    public static class InternalNumberList extends APIEvent<Map<String, InternalNumber>> {}

    public static class InternalNumberListSimple extends APIEvent<ArrayList<String>> {}

    public static class CustomNumbers extends APIEvent<ArrayList<String>> {}

    public static class BalanceShow extends APIEvent<String> {}

    public static class MappingUpdate extends APIEvent<Boolean> {}

    public static class SipDeviceList extends APIEvent<ArrayList<SipDevice>> {}

    public static class SipDeviceListStatus extends APIEvent<HashMap<String, String>> {}

    public static class GCMCallback extends APIEvent<String> {}

    /**
     * Its result type is Void, so getResult can only return null.
     */
    public static class Unauthorized extends APIEvent<Void> {}

    /**
     * Carries a reply from the service to the screens; the screen base class unwraps it and posts
     * the event inside.
     */
    public static class ActivityProxy {
        /**
         * Typed with a wildcard so one proxy class can carry a reply of any of the subclasses
         * above.
         */
        public final APIEvent<?> mEvent;

        public ActivityProxy(APIEvent<?> event) {
            mEvent = event;
        }
    }
}
