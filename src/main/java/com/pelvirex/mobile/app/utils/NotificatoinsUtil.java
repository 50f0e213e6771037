package com.pelvirex.mobile.app.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.ui.home.HomeMainTabActivity;

/**
 * Notifications about calls the user did not take.
 */
public class NotificatoinsUtil {

    private static final int MISSED_CALL_NOTIFICATION_ID = 1002;
    /**
     * The recents tab of the home screen.
     */
    private static final int RECENTS_PAGE = 3;

    /**
     * Shows "Missed call" with the caller's name; tapping it opens the recents tab. A newer missed
     * call replaces the notification.
     */
    public void createMissedCallNotification(Context context, String name) {
        Intent intent = new Intent(context, HomeMainTabActivity.class)
                .putExtra(HomeMainTabActivity.SELECTED_PAGE_KEY, RECENTS_PAGE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.missed_call))
                .setContentText(name)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, MISSED_CALL_NOTIFICATION_ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(MISSED_CALL_NOTIFICATION_ID, builder.getNotification());
    }
}
