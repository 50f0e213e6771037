package com.pelvirex.mobile.app.recieves;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateReciever extends BroadcastReceiver {
    private static MyPhoneStateListener phoneListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // One listener, made on the first broadcast this receiver gets, is registered with
        // TelephonyManager; registering it again on a later broadcast replaces its registration.
        if (phoneListener == null) phoneListener = new MyPhoneStateListener();
        ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        }
    }
}
