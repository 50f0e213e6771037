package com.pelvirex.mobile.app.utils;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the default handler that was in place before.
 */
public class ExceptionsHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "PELVIREX-EXCEPTION";

    private final Thread.UncaughtExceptionHandler mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }
}
