/*
 * Runs five speed alarms while the host activity is alive. A handler tick at each whole second of
 * uptime reads the speed from the bound timer service, shows it on the alarm view and moves each
 * enabled alarm through a reset, active and done cycle. The alarm left active after a tick, with
 * the highest index winning, shows the view and plays its ringtone; when none is active, the sound
 * stops and the view hides. Settings are read from shared preferences and read again when an alarm
 * or units key changes. onDestroy must be called to stop the ticks and unregister.
 */
package com.dranotro.tachoguardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

class SpeedAlarms implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * RESET waits for the speed to cross the threshold, ACTIVE is sounding, and DONE has timed out
     * or was cancelled. A DONE alarm waits for the speed to drop back before it can fire again.
     */
    private static class AlarmState {
        static final int RESET = 0;
        static final int ACTIVE = 1;
        static final int DONE = 2;
    }

    /**
     * On load, over is always set true, so an alarm fires above its speed. A duration of 61 means
     * no time limit, and startTime holds the wall-clock milliseconds at activation.
     */
    private static class SpeedAlarmInfo {
        boolean over, enabled, cancelled;
        int speed, duration, alarmState;
        long startTime;
        String ringtone;
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final EUTimerServiceHelper euTimerServiceHelper;
    private final SpeedAlarmView speedAlarmView;

    private Ringtone ringtone;

    private SpeedAlarmInfo[] alarmInfo;
    /**
     * Index into alarmInfo of the alarm being shown, or -1 when none; isInAlarm and the click
     * listener read it.
     */
    private int curAlarm;

    private final Handler handler;
    private Runnable runnable;

    SpeedAlarms(Context context) {
        this.context = context;
        // Get a handle to the default shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // The context must be an ABActivity that is also a FragmentActivity whose layout holds the
        // alarm view, or the casts and lookups here fail.
        euTimerServiceHelper = ((ABActivity)context).getEUTimerServiceHelper();

        curAlarm = -1;

        // Handler to update the speed and check the alarms every second
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                update();

                // Reschedule the next update
                handler.postAtTime(runnable,
                        SystemClock.uptimeMillis()/1000*1000 +1000);
            }
        };
        // Rounds uptime down to a whole second and adds one, so ticks land on second boundaries:
        // at uptime 12345 ms the first run is at 13000.
        handler.postAtTime(runnable,
                SystemClock.uptimeMillis()/1000*1000 +1000);

        loadAlarmPrefs();

        speedAlarmView = ((FragmentActivity) context).findViewById(android.R.id.content).findViewById(R.id.svSpeedAlarm);
        // Hidden until an alarm fires.
        speedAlarmView.setVisibility(View.GONE);
        // Clicking the speed alarm view cancels the alarm
        speedAlarmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the alarm cancelled makes the next tick move it to DONE instead of
                // sounding again, while the view hides at once.
                if (curAlarm >= 0)
                    alarmInfo[curAlarm].cancelled = true;
                stopCurrentAlarm();
            }
        });

    }

    /**
     * Any playing ringtone is stopped first, so only one ever plays. The view is shown even when
     * no ringtone is set or found.
     */
    private void alarm(SpeedAlarmInfo info) {
        stopCurrentAlarm();
        speedAlarmView.setVisibility(View.VISIBLE);

        if (info != null && !TextUtils.isEmpty(info.ringtone)) {
            Uri uri;
            // A stored value containing the sentinel plays the system default alarm sound instead
            // of a parsed URI.
            if (info.ringtone.contains("default ringtone"))
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            else
                uri = Uri.parse(info.ringtone);
            ringtone = RingtoneManager.getRingtone(context, uri);
            // A ringtone that no longer resolves plays nothing.
            if (ringtone != null)
                ringtone.play();
        }
    }

    /**
     * A speed of -2 means no reading. It never exceeds a threshold of 0 or more, so no alarm fires
     * without GPS.
     */
    private void checkAlarms(float speed) {
        // Current alarm
        int alarm = -1;

        // Later indices overwrite alarm, so when several are active the highest index is the one
        // shown.
        for (int i = 0; i < 5; i++) {
            try {
                if (alarmInfo[i].enabled) {
                    // With over always true, this reduces to speed above the threshold; a speed
                    // equal to it does not trigger.
                    boolean inAlarm = (alarmInfo[i].over && (speed > alarmInfo[i].speed)) || (!alarmInfo[i].over && (speed < alarmInfo[i].speed));
                    switch (alarmInfo[i].alarmState) {
                        case SpeedAlarms.AlarmState.RESET:
                            if (inAlarm) {
                                alarmInfo[i].alarmState = SpeedAlarms.AlarmState.ACTIVE;
                                alarmInfo[i].startTime = System.currentTimeMillis();
                                alarmInfo[i].cancelled = false;
                                alarm = i;
                            }
                            break;
                        case SpeedAlarms.AlarmState.ACTIVE:
                        {
                            if (inAlarm) {
                                if (alarmInfo[i].cancelled) {
                                    alarmInfo[i].alarmState = SpeedAlarms.AlarmState.DONE;
                                } else {
                                    if (alarmInfo[i].duration != 61) {
                                        long now = System.currentTimeMillis();
                                        // With duration 5 and start T, the alarm stays selected
                                        // through T+5000 ms and turns DONE on the first tick after
                                        // that.
                                        if (now > (alarmInfo[i].startTime + alarmInfo[i].duration * 1000L))
                                            alarmInfo[i].alarmState = SpeedAlarms.AlarmState.DONE;
                                        else
                                            alarm = i;
                                    }
                                    else
                                        alarm = i;
                                }
                            } else {
                                alarmInfo[i].alarmState = SpeedAlarms.AlarmState.RESET;
                            }
                            break;
                        }
                        case SpeedAlarms.AlarmState.DONE:
                            if (!inAlarm) {
                                alarmInfo[i].alarmState = SpeedAlarms.AlarmState.RESET;
                            }
                            break;
                    }
                }
            } catch (Exception e) {}
        }

        // If an alarm has been triggered
        if (alarm >= 0) {
            // Is this a different alarm?
            if (alarm != curAlarm)
                alarm(alarmInfo[alarm]);
        } else {
            // With no active alarm, each tick stops any sound and hides the view.
            stopCurrentAlarm();
        }

        // Stored after the comparison above, so an alarm still active on the next tick is not
        // started over.
        curAlarm = alarm;
    }

    private void loadAlarmPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        alarmInfo = new SpeedAlarmInfo[5];

        // A stored "kph", or no value, selects the KPH resource text; anything else selects MPH.
        String stringUnits = prefs.getString("speed_selection", "kph").matches("kph") ? context.getResources().getString(R.string.KPH) : context.getResources().getString(R.string.MPH);

        // The array is 0-based, while the key suffix is i+1.
        for (int i = 0; i < 5; i++) {
            alarmInfo[i] = new SpeedAlarmInfo();

            try {
                alarmInfo[i].enabled = prefs.getBoolean("Prefs_AlarmEnable" + stringUnits + (i + 1), false);
                if (alarmInfo[i].enabled) {
                    alarmInfo[i].over = true;
                    alarmInfo[i].ringtone = prefs.getString("Prefs_AlarmRingtone" + stringUnits + (i + 1), "");
                    alarmInfo[i].speed = prefs.getInt("Prefs_AlarmSpeed" + stringUnits + (i + 1), 0);
                    // A missing duration reads as 0.
                    alarmInfo[i].duration = prefs.getInt("Prefs_AlarmDuration" + stringUnits + (i + 1), 0);
                }
            } catch (Exception e) {
                // A stored value of the wrong type throws on read, and that alarm is then treated
                // as disabled.
                alarmInfo[i].enabled = false;
            }
        }
    }

    private void stopCurrentAlarm() {
        try {
            // Before the first alarm plays, ringtone is null; the resulting exception goes to the
            // catch, and the view still hides.
            if (ringtone.isPlaying())
                ringtone.stop();
        } catch (Exception e) {}

        speedAlarmView.setVisibility(View.GONE);
    }

    private void update() {
        // -2 marks "no reading" and stays if the service is unbound, GPS is off or the read
        // throws.
        float curSpeed = -2.0f;

        try {
            if (euTimerServiceHelper.isBound && euTimerServiceHelper.boundService.gpsReader.enabled())
                curSpeed = euTimerServiceHelper.boundService.euDriveTime.getSpeed();
        } catch (Exception e) {}

        // The cast truncates toward zero, so 57.9 shows as 57 and no reading shows as -2.
        speedAlarmView.setSpeed((int)curSpeed);

        checkAlarms(curSpeed);
    }

    public boolean isInAlarm() {
        return curAlarm >= 0;
    }

    public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Stops the once-per-second ticks, which otherwise keep rescheduling themselves.
        handler.removeCallbacks(runnable);
        stopCurrentAlarm();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloading builds new entries for all five alarms, so every one returns to RESET with
        // cancelled cleared.
        if (key.contains("Prefs_Alarm") || key.contains("speed_selection")) {
            stopCurrentAlarm();
            loadAlarmPrefs();
        }
    }
}
