/*
 * Reads and writes string settings in one private shared preferences file, through a single lazily
 * created instance. Each call looks the file up again from the application context, so getInstance
 * may run before that context exists as long as no value is read or set.
 */
package com.pelvirex.mobile.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;

/**
 * The user's string settings, kept in the USER_PREFERENCE_FILE shared preferences.
 */
public class Preferences {

    private static Preferences sInstance;

    /**
     * Synchronized so two threads starting together still get the same instance.
     */
    public static synchronized Preferences getInstance() {
        if (sInstance == null) {
            sInstance = new Preferences();
        }
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return PelviRexApplication.mContext.getSharedPreferences(Constants.USER_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public void set(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a getString right
        // after sees the new value.
        getPreferences().edit().putString(key, value).apply();
    }
}
