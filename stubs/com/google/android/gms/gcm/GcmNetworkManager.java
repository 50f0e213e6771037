// GCM network manager stand-in (Google Play services replacement): runs each scheduled task's onRunTask every period, on its own thread, when the task's network and charging needs are met.
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The pending run of each task, by tag. */
    private final HashMap<String, Runnable> tasks = new HashMap<String, Runnable>();

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager(context);
        }
        return instance;
    }

    /** A task with the tag of a scheduled one replaces it when updateCurrent is set, else is dropped. */
    public synchronized void schedule(final PeriodicTask task) {
        Runnable current = tasks.get(task.tag);
        if (current != null) {
            if (!task.updateCurrent) return;
            handler.removeCallbacks(current);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, task.periodSeconds * 1000);
                if (conditionsMet(task)) {
                    runTask(task);
                }
            }
        };
        tasks.put(task.tag, run);
        // The first run comes exactly one period after scheduling, and later runs follow at fixed
        // intervals. The library may run a periodic task anywhere in the flex window at the end of
        // each period.
        handler.postDelayed(run, task.periodSeconds * 1000);
    }

    private boolean conditionsMet(PeriodicTask task) {
        if (task.requiredNetwork == PeriodicTask.NETWORK_STATE_CONNECTED) {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return false;
        }
        return !task.requiresCharging || ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).isCharging();
    }

    private void runTask(final PeriodicTask task) {
        final GcmTaskService service;
        try {
            service = task.service.newInstance();
        } catch (Exception e) {
            Log.e("GcmNetworkManager", "cannot create " + task.service, e);
            return;
        }
        service.attach(context);
        service.onCreate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                service.onRunTask(new TaskParams(task.tag));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.onDestroy();
                    }
                });
            }
        }, "gcm-task-" + task.tag).start();
    }
}
