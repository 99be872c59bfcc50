/*
 * Schedules one wake-up alarm through AlarmManager and, when it fires, posts a high-priority
 * notification naming the period and the time it ends. setAlarm packs the end time and label into
 * the broadcast intent, and onReceive reads them back. CancelAlarm rebuilds a matching
 * PendingIntent so the system can find and drop the pending alarm.
 */
package com.dranotro.tachoguardlib;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The planner's "time ending" reminder. One alarm at a time: a fixed request code makes a new
 * setAlarm replace the earlier one and lets CancelAlarm find it. When it fires, the driver is
 * alerted that the period ends at its end time.
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    private static final int REQUEST_CODE = 0;
    /**
     * A fixed id means a new alarm's notification replaces one that is still shown.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Used both as the channel id and as the builder's channel, so both must keep the same value.
     */
    private static final String CHANNEL_ID = "TachoGuard alarm channel";
    private static final String EXTRA_END_TIME = "end_time";
    private static final String EXTRA_LABEL = "label";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The text is the label, the ends_at string and the end time formatted as HH:mm. If the
        // end time extra is missing, the value 0 is formatted.
        String text = intent.getStringExtra(EXTRA_LABEL) + " " + context.getResources().getString(R.string.ends_at) + " " +
                ABActivity.getDate(intent.getLongExtra(EXTRA_END_TIME, 0), "HH:mm", false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26). Creating a channel with an
        // id that already exists does not add a second one, so calling this on every alarm is
        // fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getResources().getString(R.string.Alarm), NotificationManager.IMPORTANCE_HIGH));
        }
        // Before API 26, NotificationCompat ignores the channel id. There, DEFAULT_ALL and
        // PRIORITY_HIGH below provide the sound, vibration and urgency.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.drive_notify_24)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(text)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * alarmTime is the wall-clock moment, in ms, at which to fire. endTime is only carried in the
     * intent for the text. Since API 19, AlarmManager.set is inexact, so delivery may come
     * somewhat later.
     */
    public void setAlarm(Context context, long alarmTime, long endTime, String label) {
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra(EXTRA_END_TIME, endTime);
        intent.putExtra(EXTRA_LABEL, label);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, getPendingIntent(context, intent));
    }

    public void CancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntents match by Intent.filterEquals, which ignores extras. An intent with no
        // extras therefore finds the alarm that setAlarm created with them.
        alarmManager.cancel(getPendingIntent(context, new Intent(context, AlarmManagerBroadcastReceiver.class)));
    }

    private PendingIntent getPendingIntent(Context context, Intent intent) {
        // FLAG_UPDATE_CURRENT puts the newest label and end time into the existing PendingIntent.
        // FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
