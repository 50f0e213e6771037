/*
 * Lazily creates one shared AppGlobals and returns it on every call. The tag and debug flags are
 * fixed constants, with every flag off and the level zero.
 */
package com.pelvirex.mobile.app;

public class AppGlobals {
    static final String LOG_TAG = "PELVIREX-AppGlobals";
    private static final boolean DBG = false;
    private static final boolean VDBG = false;
    private static final boolean VVDBG = false;
    public static final int DBG_LEVEL = 0;

    private static AppGlobals sMe;

    private AppGlobals() {
    }

    public static AppGlobals getInstance() {
        if (sMe == null) {
            sMe = new AppGlobals();
        }
        return sMe;
    }

}
