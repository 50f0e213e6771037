/*
 * Starts SipCallActivity whenever this receiver gets a broadcast, copying any extras from the
 * received intent onto the activity intent so the call screen receives the same data.
 */
package com.pelvirex.mobile.app.recieves;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.ui.SipCallActivity;

public class IncomingCallReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, SipCallActivity.class);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            i.putExtras(extras);
        }
        Log.d(Constants.INCOMING_CALL_DEBUG_TAG,"onRecieve in IncomingCallReciever");
        // NEW_TASK is needed because a receiver's Context is not an Activity; CLEAR_TOP closes
        // activities above an existing SipCallActivity in its task instead of stacking a second
        // one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }
}
