/*
 * Shows and removes the single ongoing in-call notification through a lazily created singleton.
 * showCallNotification posts, under a fixed id, a notice whose tap reopens SipCallActivity flagged
 * as a restored call. A second post replaces the first instead of adding another, and
 * hideNotification cancels that same id. Both methods use the application context, so they need no
 * screen.
 */
package com.pelvirex.mobile.app.sip.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.ui.SipCallActivity;

/**
 * The ongoing notification shown while a call is up; tapping it brings the call screen back.
 */
public class CallNotificationBuilder {

    /**
     * notify and cancel must use the same value, or hideNotification would not remove the notice;
     * it also serves as the pending intent's request code.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static volatile CallNotificationBuilder instance;

    public static CallNotificationBuilder getInstance() {
        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to threads that skip the lock.
        if (instance == null) {
            synchronized (CallNotificationBuilder.class) {
                if (instance == null) {
                    instance = new CallNotificationBuilder();
                }
            }
        }
        return instance;
    }

    public void showCallNotification(String number) {
        Context context = PelviRexApplication.get();
        Intent intent = new Intent(context, SipCallActivity.class)
                .putExtra(SipCallActivity.KEY_RESTORED_CALL, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.status_in_call))
                .setContentText(number)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        getNotificationManager(context).notify(NOTIFICATION_ID, builder.getNotification());
    }

    public void hideNotification() {
        getNotificationManager(PelviRexApplication.get()).cancel(NOTIFICATION_ID);
    }

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
