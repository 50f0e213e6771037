/*
 * Each enum constant is one server operation. It pairs a response parser and an empty-event
 * factory with flags for authentication, HTTP method and whether results are posted. getUrl
 * ignores the constant, so every operation targets the same address. parseResult runs the
 * constant's parser on the raw JSON and attaches that JSON to the returned event. getEvent gives
 * an event of the same type with no result set. Because Endpoint is private, behaviour can only
 * come from the constants declared here.
 */
package com.pelvirex.mobile.app.api;

import com.pelvirex.mobile.app.Constants;

import org.json.JSONException;

public enum APIEndpoint {

    /**
     * The only constant whose authenticated flag is false. Every other constant here passes true,
     * and all of them use POST with postResults true.
     */
    AUTHORIZE(new Endpoint() {
        @Override
        public APIEvent<?> parse(String json) throws JSONException {
            // Builds a new event and sets its result from the matching JSONHelper parser. A
            // JSONException from the helper propagates out of parseResult, and no event is
            // returned.
            return new APIEvent.Authorize().setResult(JSONHelper.parseAuthorizeData(json));
        }

        @Override
        public APIEvent<?> getEvent() {
            return new APIEvent.Authorize();
        }
    }, false, "POST", true),
    GET_PERSONS(new Endpoint() {
        @Override
        public APIEvent<?> parse(String json) throws JSONException {
            return new APIEvent.PersonsList().setResult(JSONHelper.parsePersonListData(json));
        }

        @Override
        public APIEvent<?> getEvent() {
            return new APIEvent.PersonsList();
        }
    }, true, "POST", true),
    GET_PHONENUMBERS(new Endpoint() {
        @Override
        public APIEvent<?> parse(String json) throws JSONException {
            return new APIEvent.PhoneNumbers().setResult(JSONHelper.parsePhoneNumbersListData(json));
        }

        @Override
        public APIEvent<?> getEvent() {
            return new APIEvent.PhoneNumbers();
        }
    }, true, "POST", true),
    GET_CONTACTS(new Endpoint() {
        @Override
        public APIEvent<?> parse(String json) throws JSONException {
            return new APIEvent.ContactsList().setResult(JSONHelper.parseContactsListData(json));
        }

        @Override
        public APIEvent<?> getEvent() {
            return new APIEvent.ContactsList();
        }
    }, true, "POST", true),
    GET_INTERNALNUMBERS(new Endpoint() {
        @Override
        public APIEvent<?> parse(String json) throws JSONException {
            return new APIEvent.InternalNumberList().setResult(JSONHelper.parseInternalNumbersListData(json));
        }

        @Override
        public APIEvent<?> getEvent() {
            return new APIEvent.InternalNumberList();
        }
    }, true, "POST", true),
    GET_INTERNALNUMBERS_SIMPLE(new Endpoint() {
        @Override
        public APIEvent<?> parse(String json) throws JSONException {
            return new APIEvent.InternalNumberListSimple().setResult(JSONHelper.parseInternalNumbersListDataSimple(json));
        }

        @Override
        public APIEvent<?> getEvent() {
            return new APIEvent.InternalNumberListSimple();
        }
    }, true, "POST", true),

    GET_CUSTOM_NUMBERS(new Endpoint() {
        @Override
        public APIEvent<?> parse(String json) throws JSONException {
            return new APIEvent.CustomNumbers().setResult(JSONHelper.parseCustomNumbers(json));
        }

        @Override
        public APIEvent<?> getEvent() {
            return new APIEvent.CustomNumbers();
        }
    }, true, "POST", true),
    GET_BALANCE(new Endpoint() {
        @Override
        public APIEvent<?> parse(String json) throws JSONException {
            return new APIEvent.BalanceShow().setResult(JSONHelper.parseBalanceData(json));
        }

        @Override
        public APIEvent<?> getEvent() {
            return new APIEvent.BalanceShow();
        }
        
    }, true, "POST", true),
    UPDATE_MAPPING(new Endpoint() {
        @Override
        public APIEvent<?> parse(String json) throws JSONException {
            return new APIEvent.MappingUpdate().setResult(JSONHelper.parseUpdateMappingData(json));
        }

        @Override
        public APIEvent<?> getEvent() {
            return new APIEvent.MappingUpdate();
        }
    }, true, "POST", true),
    
    GET_SIP_DEVICE_LIST(new Endpoint() {
        @Override
        public APIEvent<?> parse(String json) throws JSONException {
            return new APIEvent.SipDeviceList().setResult(JSONHelper.parseSipDeviceList(json));
        }

        @Override
        public APIEvent<?> getEvent() {
            return new APIEvent.SipDeviceList();
        }
        
    }, true, "POST", true),
    
    GET_SIP_DEVICE_LIST_STATUS(new Endpoint() {
        @Override
        public APIEvent<?> parse(String json) throws JSONException {
            return new APIEvent.SipDeviceListStatus().setResult(JSONHelper.parseSipDeviceListStatus(json));
        }

        @Override
        public APIEvent<?> getEvent() {
            return new APIEvent.SipDeviceListStatus();
        }
        
    }, true, "POST", true),

    /**
     * Wraps the JSONHelper.sendCallBack result in a GCMCallback event. APIHelper issues this call
     * once a registration token is stored.
     */
    SEND_GCM_TOKEN_TO_API(new Endpoint() {
        @Override
        public APIEvent<?> parse(String json) throws JSONException {
            return new APIEvent.GCMCallback().setResult(JSONHelper.sendCallBack(json));
        }

        @Override
        public APIEvent<?> getEvent() {
            return new APIEvent.GCMCallback();
        }

    }, true, "POST", true),

    /**
     * The lone semicolon ends the constant list, so every entry above keeps a trailing comma and
     * new constants go before it.
     */
    ;
    
    private final Endpoint mEndpoint;
    public final boolean mAuthenticated;
    public final String mMethod;
    public final boolean mPostResults;

    APIEndpoint(Endpoint endpoint, boolean authenticated, String method, boolean postResults) {
        mEndpoint = endpoint;
        mAuthenticated = authenticated;
        mMethod = method;
        mPostResults = postResults;
    }

    public String getUrl() {
        return String.format(Constants.API_PATH, System.getProperty("pelvirex.api.protocol", Constants.API_PROTOCOL),
                System.getProperty("pelvirex.api.host", Constants.API_HOST));
    }

    public APIEvent<?> parseResult(String json) throws JSONException {
        // The caller receives whatever setResponse returns on the freshly parsed event, which now
        // also carries the raw JSON.
        return mEndpoint.parse(json).setResponse(json);
    }

    public APIEvent<?> getEvent() {
        return mEndpoint.getEvent();
    }

    /**
     * Prints the flag and the ordinal; for example, GET_PERSONS gives "true | 1". Reordering the
     * constants changes this text.
     */
    @Override
    public String toString() {
        return mAuthenticated + " | " + ordinal();
    }

    /**
     * Each constant implements this anonymously. parse returns a new event with its result set,
     * and getEvent returns an empty one.
     */
    private interface Endpoint {
        APIEvent<?> parse(String json) throws JSONException;
        APIEvent<?> getEvent();
    }
}
