package com.pelvirex.mobile.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syranix.sip.wrapper.pjsip.SipCoreManager;
import com.pelvirex.mobile.app.sip.AccountManager;
import com.pelvirex.mobile.app.sip.CallManager;

/**
 * Runs the SIP core for the app. On creation it starts the core, creates CallManager and
 * AccountManager so incoming calls and registration changes reach the app, registers the stored
 * VoIP line and schedules the periodic registration check.
 */
public class SipService extends Service {

    private static volatile boolean ready;

    public static boolean isReady() {
        return ready;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SipCoreManager.getInstance().startSip(getFilesDir().getPath());
        ready = SipCoreManager.getInstance().isSipReady();
        CallManager.getInstance();
        AccountManager accountManager = AccountManager.getInstance();
        // A null account (no stored line) is ignored.
        accountManager.registerAccount(accountManager.getCurrentAccount());
        AccountStatusService.scheduleRepeat(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ready = false;
        SipCoreManager.getInstance().stopSip();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
