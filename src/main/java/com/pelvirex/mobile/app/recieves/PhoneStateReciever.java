package com.pelvirex.mobile.app.recieves;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A new listener is created and registered with TelephonyManager on every broadcast this
        // receiver gets.
        MyPhoneStateListener phoneListener = new MyPhoneStateListener();
        ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Every call state reaches the default branch and returns without action.
            switch (state) {
                default:
                    return;
            }
        }
    }
}
