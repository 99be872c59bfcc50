/*
 * Starts the app through AppHost under Robolectric and checks what the bound EUTimerService shows
 * and schedules. It covers the title, icon and tap target of the service's last foreground
 * notification, and the reminder alarm set ahead of the driving limit. Each test taps an activity
 * tile on ABActivity and calls AppHost.passMinutes and AppHost.tick before reading anything, so
 * the checks see the state after those calls.
 */
package com.dranotro.tachoguardlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The timer service's ongoing notification and the planner's reminder alarm. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Returns the notification most recently given to startForeground; the tests call it again
     * after every tick instead of holding one, so they always read the newest.
     */
    private static Notification ongoing(EUTimerService service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void ongoingNotificationShowsTheActivityItsTimeAndIcon() {
        ABActivity activity = AppHost.startApp(1).get();
        EUTimerService service = AppHost.clockedService(activity);
        activity.findViewById(R.id.llOther).performClick();
        AppHost.passMinutes(service, 2);
        AppHost.tick(1);
        assertEquals("TachoGuard - Working 00:02", ongoing(service).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.work_notify_24, ongoing(service).getSmallIcon().getResId());
        // Without the ProBilling shadow the app runs lite, and its notification has no tap intent;
        // the pro test below checks the opposite.
        assertNull(ongoing(service).contentIntent);

        activity.findViewById(R.id.llDrive).performClick();
        // 75 minutes are shown as hours and minutes, 75 = 1 h 15 min, so the title reads 01:15 and
        // the icon switches to the drive one.
        AppHost.passMinutes(service, 75);
        AppHost.tick(1);
        assertEquals("TachoGuard - Driving 01:15", ongoing(service).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.drive_notify_24, ongoing(service).getSmallIcon().getResId());
    }

    @Test
    @Config(shadows = ProBilling.class)
    public void proNotificationTapBringsTheAppBack() {
        ABActivity activity = AppHost.startApp(2).get();
        PendingIntent tap = ongoing(activity.getEUTimerServiceHelper().boundService).contentIntent;
        Intent target = shadowOf(tap).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), target.getComponent().getClassName());

        // Built with the tapped intent, NotificationActivity starts ABActivity in a new task and
        // finishes itself at once.
        NotificationActivity notificationActivity = Robolectric.buildActivity(NotificationActivity.class, target).setup().get();
        Intent started = shadowOf(notificationActivity).getNextStartedActivity();
        assertEquals(ABActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(notificationActivity.isFinishing());
    }

    @Test
    public void reminderAlarmIsScheduledBeforeTheDrivingEndsAndAlertsTheDriver() {
        Context app = RuntimeEnvironment.getApplication();
        // Stored before startApp, so the 15-minute lead is already in the preferences when the app
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("drive_time_ending_alarm", 15).commit();
        ABActivity activity = AppHost.startApp(1).get();
        EUTimerService service = AppHost.clockedService(activity);
        // Taken before Driving is tapped; start is the base from which the end of driving is
        // computed below.
        long start = service.euDriveTime.getLastParseTime();
        activity.findViewById(R.id.llDrive).performClick();
        AppHost.passMinutes(service, 2);
        // The planner refreshes its alarm when the last update is past a whole minute, as the
        // real clock's updates are.
        service.euDriveTime.update(service.euDriveTime.getLastParseTime() + 30000);
        AppHost.tick(2);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 4 h 30 min of driving from start is 4 * 3,600,000 + 30 * 60,000 = 16,200,000 ms, and the
        // alarm is expected 15 min (900,000 ms) earlier, at start + 15,300,000.
        long end = start + 4 * 3600000L + 30 * 60000L;
        assertEquals(end - 15 * 60000L, alarm.triggerAtTime);
        assertTrue(ongoing(service).extras.getString(Notification.EXTRA_TEXT).startsWith(activity.getString(R.string.Alarm) + " "));

        // Sends the alarm's own broadcast instead of waiting for its trigger time, then ticks so
        // the alert can be posted.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        AppHost.tick(1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The driver alert is read as notification id 1, and its text gives the computed end time
        // formatted as HH:mm.
        Notification alert = shadowOf(notifications).getNotification(1);
        assertEquals("Drive ends at " + ABActivity.getDate(end, "HH:mm", false), alert.extras.getString(Notification.EXTRA_TEXT));
    }
}
