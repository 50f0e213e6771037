/*
 * Describes a failed API call as a Type plus the title and message to show the user. Each Type
 * carries default text and two flags, mTryAgain and mFinishActivity, which this class only stores.
 * getByStatusCode turns an HTTP status into a Type. The one-argument constructor copies that
 * Type's default text, and the three-argument one lets a caller supply its own.
 */
package com.pelvirex.mobile.app.api;

/**
 * What went wrong with an API call, with the title and message shown to the user.
 */
public class APIError {

    public enum Type {
        CONNECTION("No connection", "Check your network connection and try again.", true, false),
        PARSE("Server error", "The server reply could not be read.", true, false),
        UNAUTHORIZED("Not authorized", "Please sign in again.", false, true),
        ERROR_INVALID_QR_CODE("Invalid code", "This code is unknown or not active.", false, false),
        NOT_FOUND("Not found", "The server could not find the request.", false, false),
        SERVER("Server error", "The server could not handle the request.", true, false),
        UNKNOWN("Error", "The request failed.", true, false);

        public final String mTitle;
        public final String mMessage;
        public final boolean mTryAgain;
        /**
         * Only UNAUTHORIZED sets this flag true. Only UNAUTHORIZED, ERROR_INVALID_QR_CODE and
         * NOT_FOUND set mTryAgain false.
         */
        public final boolean mFinishActivity;

        Type(String title, String message, boolean tryAgain, boolean finishActivity) {
            mTitle = title;
            mMessage = message;
            mTryAgain = tryAgain;
            mFinishActivity = finishActivity;
        }
    }

    public Type mType;
    public String mTitle;
    public String mMessage;

    public APIError(Type type) {
        this(type.mTitle, type.mMessage, type);
    }

    public APIError(String title, String message, Type type) {
        mTitle = title;
        mMessage = message;
        mType = type;
    }

    /**
     * Maps 401 to UNAUTHORIZED and 404 to NOT_FOUND. Any other code of 500 or more gives SERVER,
     * and anything lower, including 2xx, 403 or 0, gives UNKNOWN; for example 503 yields SERVER
     * and 400 yields UNKNOWN.
     */
    public static APIError getByStatusCode(int code) {
        if (code == 401) {
            return new APIError(Type.UNAUTHORIZED);
        } else if (code == 404) {
            return new APIError(Type.NOT_FOUND);
        }
        return new APIError(code >= 500 ? Type.SERVER : Type.UNKNOWN);
    }
}
