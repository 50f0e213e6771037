/*
 * Serializable pairing of an endpoint with its request parameters, such as the one returned by
 * APIService.sendGCMTokenToApi and passed to APIService.call. toString leaves out mActivityid,
 * which defaults to -1.
 */
package com.pelvirex.mobile.app.api;

import java.io.Serializable;
import java.util.Map;

public class APICall implements Serializable {

    protected APIEndpoint mEndpoint;
    protected Map<String, String> mRequestData;
    public int mActivityid = -1;

    public APICall(APIEndpoint endpoint, Map<String, String> requestData) {
        this.mEndpoint = endpoint;
        this.mRequestData = requestData;
    }

    @Override
    public String toString() {
        return "APICall{" +
                "mEndpoint=" + mEndpoint +
                ", mRequestData=" + mRequestData +
                '}';
    }
}
