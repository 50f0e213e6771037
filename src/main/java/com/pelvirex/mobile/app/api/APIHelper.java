/*
 * Sends the stored push registration token, the selected line's device user and the line's
 * connection state to the server. Nothing is sent without a stored token.
 */
package com.pelvirex.mobile.app.api;

import android.app.Activity;

import com.pelvirex.mobile.app.model.SipDevice;
import com.pelvirex.mobile.app.utils.Preferences;

public class APIHelper {

    public static void updateLineStatusAndTokenOnServer(Activity activity, SipDevice selectedLine, boolean isLineConnected) {

        // A missing key and an empty stored value both read as an empty string, so either one
        // skips the call.
        boolean isTokenReceivedFromGcm = !Preferences.getInstance().getString("registration_id", "").equals("");

        if (isTokenReceivedFromGcm) {
            APICall sendToken = APIService.sendGCMTokenToApi(Preferences.getInstance().getString("registration_id", ""), selectedLine.getDeviceUser(), isLineConnected);
            APIService.call(activity, sendToken);
        }
    }
}
