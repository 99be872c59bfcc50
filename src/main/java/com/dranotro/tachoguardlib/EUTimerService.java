/*
 * Runs a foreground service that ticks once a second on a Handler, feeding the current time and,
 * while GPS is enabled, the GPS speed into an EUDriveTime tracker, then refreshing planner alarms
 * and the ongoing notification. A four-state GPS machine turns speed above or below a preference
 * threshold into driving or stopped activity changes after configurable delays, reporting progress
 * as a switch percentage. Preferences are read in onCreate and then kept current through the
 * change listener. Bound clients reach the instance through LocalBinder to pause updates, set pro
 * mode and back up or restore the database.
 */
package com.dranotro.tachoguardlib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class EUTimerService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Central tracker; its database is opened in onCreate and closed in onDestroy, and every tick
     * reads and updates it.
     */
    EUDriveTime euDriveTime;
    PlannerTime plannerTime;
    GPSReader gpsReader;

    /**
     * Created by the first onStartCommand only, so the one-second loop is started once however
     * many start commands arrive.
     */
    private Handler serviceHandler;
    private final Task myTask = new Task();
    private final IBinder mBinder = new LocalBinder();
    private PowerManager.WakeLock wakeLockPartial;
    private SharedPreferences sharedPrefs;

    private boolean bPro;
    private boolean paused;

    /**
     * Wall-clock millis one second past the next whole minute after the last full update; while
     * the tracker is idle it limits full updates to about once a minute.
     */
    private long lNextTime;

    /**
     * Values last shown in the notification, compared on each tick so the notification is only
     * rebuilt when something changed.
     */
    private EUDriveTime.DriverActivity lastDriverActivity;
    private int lastTimeInMode;

    private AlarmManagerBroadcastReceiver alarm;
    private AlarmInfo alarmInfo;

    /**
     * updateActivityInfo asks for a rebuild in this pass; updateAlarmInfo is raised by
     * updateAlarmInfo() when the alarm changed. Both are cleared at the end of updateNotification.
     */
    private boolean updateActivityInfo;
    private boolean updateAlarmInfo;

    /**
     * GPS control
     */
    private int stoppedSpeed;
    /**
     * Millis when the GPS machine entered its current wait state; zero means the machine is
     * reseeded from the tracker's activity on the next tick with GPS enabled, and it is reset to
     * zero whenever GPS is disabled.
     */
    private long timeStateChanged;
    /**
     * Delays in millis that speed must stay past the threshold before the activity switches; zero
     * switches on the same tick.
     */
    private long gpsStoppedDelay;
    private long gpsMovingDelay;
    /**
     * Activity used when the vehicle stops: OTHER when the preference is "work", otherwise
     * RESTING.
     */
    private EUDriveTime.DriverActivity driverActivityStopped;
    private boolean speedUnitsKPH;

    /**
     * Stopped and Moving are settled states; WaitMoving and WaitStopped count towards the
     * configured delay before the activity is changed.
     */
    private enum GPSState {
        Stopped(0),
        WaitMoving(1),
        Moving(2),
        WaitStopped(3);

        final int value;

        GPSState(int value) {
            this.value = value;
        }
    }

    /**
     * Stays null until the first tick with GPS enabled seeds it.
     */
    private GPSState gpsState;

    /**
     * Gives in-process clients the service object itself, so they call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        EUTimerService getService() {
            // Return this service instance so clients can call public methods.
            return EUTimerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands leave the running loop alone; START_STICKY asks the system to
        // recreate the service if it is killed.
        if (serviceHandler == null) {
            serviceHandler = new Handler();
            serviceHandler.postDelayed(myTask, 1000);
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {

        // Zero is always in the past, so the first initialised tick cannot take the idle skip and
        // runs a full update.
        lNextTime = 0;
        euDriveTime = new EUDriveTime(this);
        euDriveTime.openDB();
        euDriveTime.setReset(true);

        plannerTime = new PlannerTime(this);

        gpsReader = new GPSReader(this);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock keeps the CPU running with the screen off; the tick acquires it while
        // GPS is enabled or the tracker is not idle.
        wakeLockPartial = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TachoGuard:TimerServiceWakeLock");

        bPro = false;

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        stoppedSpeed = sharedPrefs.getInt("gps_speed_threshold", 0);
        gpsStoppedDelay = getStoppedDelay();
        gpsMovingDelay = getMovingDelay();
        // matches() compares the whole string as a regex, so only exactly "work" (the default)
        // selects OTHER.
        driverActivityStopped = sharedPrefs.getString("gps_stopped_activity", "work").matches("work") ? EUDriveTime.DriverActivity.OTHER :
                EUDriveTime.DriverActivity.RESTING;
        timeStateChanged = 0;
        speedUnitsKPH = sharedPrefs.getString("speed_selection", "kph").matches("kph");
        sharedPrefs.getBoolean("keep_screen_on", true);
        // Registered here and unregistered in onDestroy so no callbacks reach a destroyed service.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        paused = false;
        lastDriverActivity = EUDriveTime.DriverActivity.DRIVING;
        lastTimeInMode = 0;

        updateAlarmInfo = updateActivityInfo = false;
        alarm = new AlarmManagerBroadcastReceiver();
        alarmInfo = new AlarmInfo();

        // If the tracker is not yet initialised this returns before building anything; the tick
        // retries every second.
        updateNotification();
    }

    @Override
    public void onDestroy() {

        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

        if (serviceHandler != null) {
            // Removing the pending tick stops Task from touching the tracker after its database is
            // closed below.
            serviceHandler.removeCallbacks(myTask);
            serviceHandler = null;
        }

        euDriveTime.closeDB();

        // The wake lock is reference counted by default, and releasing one that isn't held throws,
        // hence the check.
        if (wakeLockPartial.isHeld()) {
            wakeLockPartial.release();
        }

        stopForeground(true);

    }

    /**
     * Drops seconds and zero-pads hours and minutes, e.g. 3725 gives 1 hour, 125 seconds left, 2
     * minutes, so "01:02"; hours over 99 print with more digits.
     */
    private String formatTime(int timeInSecs) {

        int hours = timeInSecs / 3600;
        int secondsLeft = timeInSecs - hours * 3600;
        int minutes = secondsLeft / 60;
        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * Formats epoch millis with the pattern, in GMT when utc is true and otherwise in the device's
     * default zone.
     */
    private static String getDate(long milliSeconds, String dateFormat,boolean utc)
    {
        DateFormat formatter = new SimpleDateFormat(dateFormat);

        if(utc)
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    private synchronized void updateNotification() {

        String result = getResources().getString(R.string.app_name);
        String remindDate="";

        int notificationIcon = R.drawable.drive_notify_24;

        // No initialised tracker means nothing to show, and the flags below are left as they are
        // for the next tick.
        if (!euDriveTime.getInitialised())
            return;

        // A pending alarm change forces a rebuild even when activity and time in mode are
        // unchanged.
        if (lastDriverActivity != euDriveTime.getDriverActivity() ||
                lastTimeInMode != euDriveTime.getTimeCurrentMode() ||
                updateAlarmInfo) {
            lastDriverActivity = euDriveTime.getDriverActivity();
            lastTimeInMode = euDriveTime.getTimeCurrentMode();

            // Resting for at least 300 seconds (five minutes) with GPS off drops the service out
            // of the foreground and removes its notification instead of updating it.
            if (euDriveTime.getDriverActivity() == EUDriveTime.DriverActivity.RESTING &&
                    lastTimeInMode >= 300 && !getGPSEnabled()) {
                Log.d("EUT", "************* remove notification");
                stopForeground(true);
            } else {
                updateActivityInfo = true;

                // The title becomes the app name, the activity label and the formatted time in
                // mode; driving keeps the default icon.
                switch (lastDriverActivity) {
                    case DRIVING:
                        result = result + " - " + getResources().getString(R.string.Driving);
                        break;
                    case RESTING:
                        result = result + " - " + getResources().getString(R.string.Resting);
                        notificationIcon = R.drawable.rest_notify_24;
                        break;
                    case OTHER:
                        result = result + " - " + getResources().getString(R.string.Working);
                        notificationIcon = R.drawable.work_notify_24;
                        break;
                    case POA_REST:
                    case POA_OTHER:
                        result = result + " - " + getResources().getString(R.string.POA);
                        notificationIcon = R.drawable.poa_notify_24;
                        break;
                }
                result = result + " " + formatTime(lastTimeInMode);


                if(alarmInfo.alarmTime != 0) {

                    long currentTimeMillis = System.currentTimeMillis();

                    // The reminder moment is the end time minus alarmTime minutes, and it is shown
                    // only while still ahead, e.g. alarmTime 15 with an end of 10:30 shows "10:15"
                    // until 10:15 is reached.
                    if((currentTimeMillis+alarmInfo.alarmTime*60000L)<alarmInfo.alarmEndTime) {
                        remindDate = getResources().getString(R.string.Alarm) + " " + getDate(alarmInfo.alarmEndTime - alarmInfo.alarmTime*60000L, "dd/MM/yyyy HH:mm:ss", false);
                    }
                }
            }
        }

        if (updateActivityInfo) {
            Log.d("EUT", "************* Update notification");
            try {
                String NOTIFICATION_CHANNEL_ID = "";
                // Channels only exist from Android O on; below it the empty id is ignored by
                // NotificationCompat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NOTIFICATION_CHANNEL_ID = createChannel();
                }

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                notificationBuilder.setSmallIcon(notificationIcon)
                        .setTicker(result)
                        .setShowWhen(false)
                        .setContentTitle(result)
                        .setContentText(remindDate)
                        .setPriority(NotificationCompat.PRIORITY_LOW);

                // In pro mode, tapping the notification opens NotificationActivity.
                if (bPro) {
                    Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);

                    PendingIntent pendingIntent;

                    // From Android S a mutability flag is required on a PendingIntent, so
                    // FLAG_IMMUTABLE is added there.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    notificationBuilder.setContentIntent(pendingIntent);
                }
                // The fixed id means each call replaces the same foreground notification; any
                // failure is only logged so the tick loop keeps running.
                startForeground(-1059128626, notificationBuilder.build());
            } catch (Exception e) {
                Log.d("EUT","Notification error "+e.getMessage());
            }
        }
        // Cleared together so an alarm change triggers exactly one rebuild.
        updateActivityInfo = updateAlarmInfo = false;
    }

    // O and above method to create notifications
    private synchronized String createChannel() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        String name = getResources().getString(R.string.app_name);

        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel notificationChannel = new NotificationChannel("TachoGuard channel", name, importance);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            stopSelf();
        }
        return "TachoGuard channel";
    }

    /**
     * While paused the GPS machine and the notification still run, but the tracker and planner
     * receive no full update.
     */
    public synchronized boolean getPaused() {
        return paused;
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized void setPro(boolean bPro) {
        this.bPro = bPro;
    }

    public boolean backupDB() {
        return euDriveTime.backupDB();
    }

    public boolean restoreDBFromURI(Uri sourceUri) {
        return euDriveTime.restoreDBFromURI(sourceUri);
    }

    public boolean backupDBToURI(Uri destinationUri) {
        return euDriveTime.backupDBToURI(destinationUri);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.matches("gps_speed_threshold")) {
            stoppedSpeed = sharedPreferences.getInt("gps_speed_threshold", 0);
        } else if (key.matches("enable_reduced_weekly_rest")) {
            euDriveTime.setReducedWeeklyRestAllowed(sharedPreferences.getBoolean("enable_reduced_weekly_rest", true));
        } else if (key.matches("extended_day_threshold")) {
            euDriveTime.setExtendedDayThreshold(sharedPreferences.getInt("extended_day_threshold", 0));
        } else if (key.matches("speed_selection")) {
            speedUnitsKPH = sharedPreferences.getString("speed_selection", "kph").matches("kph");
        } else if (key.matches("max_log_size")) {
            euDriveTime.setMaxLogSize(sharedPrefs.getString("max_log_size", "never"));
        } else if (key.matches("enable_wtd")) {
            euDriveTime.setWTDEnable(sharedPrefs.getBoolean("enable_wtd", true));
        } else if (key.matches("wtd_reference_period")) {
            // "weeks_17" gives a 17-week reference period; any other value gives 26.
            euDriveTime.setWTDReferencePeriod(sharedPrefs.getString("wtd_reference_period", "weeks_17").matches("weeks_17") ? 17 : 26);
        } else if (key.matches("wtd_use_average_working_week")) {
            euDriveTime.setWTDUseAverageWeek(sharedPrefs.getBoolean("wtd_use_average_working_week", true));
        } else if (key.matches("wtd_use_night_shift")) {
            euDriveTime.setWTDUseNightShift(sharedPrefs.getBoolean("wtd_use_night_shift", true));
        } else if (key.matches("wtd_current_average_working_week_hours") ||
                key.matches("wtd_current_average_working_week_mins")) {
            // Both parts are reread when either changes so the tracker always gets a matching
            // hours and minutes pair, defaulting to 40:00.
            euDriveTime.setWTDCurrentAverageWeek(sharedPrefs.getInt("wtd_current_average_working_week_hours", 40),
                    sharedPrefs.getInt("wtd_current_average_working_week_mins", 0));
        } else if (key.matches("gps_stopped_delay_mins") || key.matches("gps_stopped_delay_secs")) {
            gpsStoppedDelay = getStoppedDelay();
        } else if (key.matches("gps_moving_delay_mins") || key.matches("gps_moving_delay_secs")) {
            gpsMovingDelay = getMovingDelay();
        } else if (key.matches("gps_stopped_activity")) {
            driverActivityStopped = sharedPrefs.getString("gps_stopped_activity", "work").matches("work") ? EUDriveTime.DriverActivity.OTHER :
                    EUDriveTime.DriverActivity.RESTING;
        }
    }

    /**
     * Defaults of 2 minutes and 0 seconds give (120 + 0) × 1000 = 120000 ms.
     */
    private long getStoppedDelay() {
        int mins = sharedPrefs.getInt("gps_stopped_delay_mins", 2);
        int secs = sharedPrefs.getInt("gps_stopped_delay_secs", 0);

        return (mins * 60L + secs) * 1000L;
    }

    /**
     * Defaults of zero make the switch to driving immediate.
     */
    private long getMovingDelay() {
        int mins = sharedPrefs.getInt("gps_moving_delay_mins", 0);
        int secs = sharedPrefs.getInt("gps_moving_delay_secs", 0);

        return (mins * 60L + secs) * 1000L;
    }

    private boolean getGPSEnabled() {
        return gpsReader.enabled();
    }

    /**
     * Copies any change from the planner into the existing alarmInfo, then schedules or cancels
     * the system alarm and raises updateAlarmInfo for the notification. E.g. alarmTime 10 and an
     * end of 12:00: at 11:45 the alarm is set for 11:50; at 11:55 it is cancelled because 11:50
     * has passed. Any exception leaves the previous alarm state untouched.
     */
    private void updateAlarmInfo() {
        try {
            if (euDriveTime.getInitialised()) {
                AlarmInfo alarmInfoNew = plannerTime.getAlarmInfo();

                if (alarmInfoNew.driverActivity != alarmInfo.driverActivity ||
                        alarmInfoNew.alarmEndTime != alarmInfo.alarmEndTime ||
                        alarmInfoNew.alarmTime != alarmInfo.alarmTime ||
                        !alarmInfoNew.strAlarm.equals(alarmInfo.strAlarm)) {

                    alarmInfo.driverActivity = alarmInfoNew.driverActivity;
                    alarmInfo.alarmEndTime = alarmInfoNew.alarmEndTime;
                    alarmInfo.alarmTime = alarmInfoNew.alarmTime;
                    alarmInfo.strAlarm = alarmInfoNew.strAlarm;

                    if (alarmInfo.alarmTime != 0) {
                        long currentTimeMillis = System.currentTimeMillis();

                        if ((currentTimeMillis + alarmInfo.alarmTime * 60000L) < alarmInfo.alarmEndTime) {
                            alarm.setAlarm(this, alarmInfo.alarmEndTime - alarmInfo.alarmTime * 60000L, alarmInfo.alarmEndTime, alarmInfo.strAlarm);
                        } else {
                            alarm.CancelAlarm(this);
                        }
                    } else {
                        alarm.CancelAlarm(this);
                    }
                    updateAlarmInfo = true;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * One tick of the loop: seed or advance the GPS machine, manage the wake lock, run the full
     * update when allowed, then alarms and notification.
     */
    class Task implements Runnable {

        @Override
        public void run() {

            // Rescheduling first keeps the loop alive through the early return below.
            serviceHandler.postDelayed(this, 1000);

            if (!euDriveTime.getInitialised()) {
                // Until initialised only the time, floored to a whole second, is passed in, e.g.
                // 1234567 becomes 1234000.
                euDriveTime.update(System.currentTimeMillis() / 1000 * 1000);
                return;
            }

            float newSpeed;
            long now = System.currentTimeMillis()/1000*1000;

            if (gpsReader.enabled()) {

                if (!wakeLockPartial.isHeld()) {
                    wakeLockPartial.acquire();
                }

                // Speed is read in the same units as the threshold it is compared with; negative
                // values get their own handling in the states below.
                newSpeed = speedUnitsKPH?gpsReader.getSpeedKPH():gpsReader.getSpeedMPH();

                euDriveTime.setSpeed((int) newSpeed);

                // First tick with GPS: take the state from the tracker's current activity with no
                // delay.
                if (timeStateChanged == 0) {

                    gpsState = (euDriveTime.getDriverActivity() == EUDriveTime.DriverActivity.DRIVING) ? GPSState.Moving : GPSState.Stopped;

                    timeStateChanged = now;
                    euDriveTime.setGPSSwitchPercent(0f);
                } else {

                    switch (gpsState) {

                        case Stopped:

                            // A negative speed while the tracker already shows driving adopts
                            // Moving without waiting.
                            if(newSpeed<0 && euDriveTime.getDriverActivity() == EUDriveTime.DriverActivity.DRIVING) {
                                gpsState = GPSState.Moving;
                                break;
                            }

                            // E.g. threshold 5: a speed of 6 starts the wait, or switches to
                            // driving at once when the moving delay is zero.
                            if (newSpeed > stoppedSpeed) {

                                if (gpsMovingDelay > 0) {
                                    timeStateChanged = now;
                                    euDriveTime.setGPSSwitchActivity(EUDriveTime.DriverActivity.DRIVING);
                                    euDriveTime.setGPSSwitchPercent(0f);

                                    gpsState = GPSState.WaitMoving;
                                } else {
                                    euDriveTime.setGPSSwitchPercent(0f);
                                    euDriveTime.setDriverActivity(EUDriveTime.DriverActivity.DRIVING);
                                    gpsState = GPSState.Moving;
                                }
                            }
                            break;

                        case WaitMoving:

                            if(newSpeed < 0 && euDriveTime.getDriverActivity() == EUDriveTime.DriverActivity.DRIVING) {
                                gpsState = GPSState.Moving;
                                break;
                            }

                            // During the wait a negative speed also keeps the countdown going; a
                            // speed at or below the threshold cancels it.
                            if(newSpeed<0 || newSpeed>stoppedSpeed) {

                                if ((timeStateChanged + gpsMovingDelay) > now) {
                                    euDriveTime.setGPSSwitchActivity(EUDriveTime.DriverActivity.DRIVING);
                                    // Float percentage, e.g. a 30000 ms delay with 12000 ms
                                    // elapsed gives 40.
                                    euDriveTime.setGPSSwitchPercent(100f * (now - timeStateChanged) / gpsMovingDelay);
                                } else {
                                    euDriveTime.setGPSSwitchPercent(0f);
                                    euDriveTime.setDriverActivity(EUDriveTime.DriverActivity.DRIVING);
                                    gpsState = GPSState.Moving;
                                }
                            } else {
                                euDriveTime.setGPSSwitchPercent(0f);
                                gpsState = GPSState.Stopped;
                            }
                            break;

                        case Moving:

                            // A negative speed when the tracker already shows the stopped activity
                            // settles into Stopped.
                            if(newSpeed < 0 && euDriveTime.getDriverActivity() == driverActivityStopped) {
                                gpsState = GPSState.Stopped;
                                break;
                            }

                            // Only a real reading at or under the threshold starts stopping; a
                            // negative speed leaves Moving unchanged.
                            if(newSpeed>=0 && newSpeed<=stoppedSpeed) {

                                if (gpsStoppedDelay > 0) {
                                    timeStateChanged = now;
                                    euDriveTime.setGPSSwitchActivity(driverActivityStopped);
                                    euDriveTime.setGPSSwitchPercent(0f);
                                    gpsState = GPSState.WaitStopped;
                                } else {
                                    euDriveTime.setGPSSwitchPercent(0f);
                                    euDriveTime.setDriverActivity(driverActivityStopped);
                                    gpsState = GPSState.Stopped;
                                }
                            }
                            break;

                        case WaitStopped:

                            if(newSpeed < 0 && euDriveTime.getDriverActivity() == driverActivityStopped) {
                                gpsState = GPSState.Stopped;
                                break;
                            }

                            // A negative speed is also at or under the threshold here, so it keeps
                            // the stop countdown running; e.g. 120000 ms delay and 45000 ms
                            // elapsed gives 4500000 / 120000 = 37.
                            if (newSpeed<=stoppedSpeed) {

                                if ((timeStateChanged + gpsStoppedDelay) > now) {
                                    euDriveTime.setGPSSwitchActivity(driverActivityStopped);
                                    // Whole percent steps (integer division)
                                    euDriveTime.setGPSSwitchPercent((now - timeStateChanged) * 100L / gpsStoppedDelay);
                                } else {
                                    euDriveTime.setGPSSwitchPercent(0f);
                                    euDriveTime.setDriverActivity(driverActivityStopped);
                                    gpsState = GPSState.Stopped;
                                }
                            } else {
                                euDriveTime.setGPSSwitchPercent(0f);
                                gpsState = GPSState.Moving;
                            }

                            break;
                    }
                }
            } else {

                // With GPS off the wake lock is held only while the tracker is not idle.
                if (euDriveTime.getIdle()) {
                    if (wakeLockPartial.isHeld()) {
                        wakeLockPartial.release();
                    }
                } else {
                    if (!wakeLockPartial.isHeld()) {
                        wakeLockPartial.acquire();
                    }
                }
                // Reset timeStateChanged so that re-enabling GPS reseeds the machine from the
                // current activity.
                euDriveTime.setSpeed(-2);
                euDriveTime.setGPSSwitchPercent(0f);
                timeStateChanged = 0;
            }

            // Skipped while the tracker is idle, initialised and lNextTime lies within the next
            // two minutes; the upper bound lets an lNextTime more than two minutes ahead, e.g.
            // after the clock is set back, no longer block updates. Also skipped while paused, and
            // while GPS is in WaitMoving or WaitStopped.
            if (!(euDriveTime.getIdle() && euDriveTime.getInitialised() &&
                    (lNextTime >= System.currentTimeMillis()) && (lNextTime <= (System.currentTimeMillis() + 120000))) &&
                    !paused && (!gpsReader.enabled() || (gpsState == GPSState.Moving) || (gpsState == GPSState.Stopped))) {
                euDriveTime.update(System.currentTimeMillis() / 1000 * 1000);
                if (euDriveTime.getInitialised()) {
                    plannerTime.update(euDriveTime);
                }
                // E.g. 10:15:42.3 floors to 10:15:00, plus 61 s gives 10:16:01.
                lNextTime = System.currentTimeMillis()/60000*60000+61000;
            }

            // Alarms come first because they set updateAlarmInfo, which updateNotification reads
            // in the same tick.
            updateAlarmInfo();
            updateNotification();
        }
    }
}
