/*
 * Simulates the driver's coming activities minute by minute on three private copies of an
 * EUDriveTime state, records each predicted change of activity in a shared PlannerInfo, and works
 * out when the activity in progress at the start will end, for an AlarmInfo. Each update call
 * reloads alarm lead times from default shared preferences, copies the input into the three
 * planners, then steps forward one minute at a time, recalculating every copy with updateRule038.
 * One copy follows the planned activities, one keeps the starting activity to judge when rest is
 * complete, and one only tracks whether other work is still allowed. getAlarmInfo and
 * getPlannerInfo hand out the same objects that update rewrites.
 */
package com.dranotro.tachoguardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Class for planning upcoming driver activities
 */
class PlannerTime {
    /**
     * Working copies refilled from the input on every update: created on the first update, then
     * passed to copy() as its target and replaced by its return value.
     */
    private EUDriveTime euDriveTimePlanner, euDriveTimePlannerRest, euDriveTimePlannerWork; /* EU drive time classes */
    /**
     * Used to read default shared preferences and the alarm label strings.
     */
    private final Context context; /* context for current activity */

    // alarm times
    private int alarmTimeDrive; /* driving time limit alarm time */
    /**
     * Each alarm time is reread at the start of every update, 0 when the key is missing, and
     * copied into alarmInfo.alarmTime for the matching starting activity.
     */
    private int alarmTimeBreak; /* break time limit alarm time */
    private int alarmTimeDailyRest; /* daily rest time limit alarm time */
    private int alarmTimeWeeklyRest; /* weekly rest time limit alarm time */
    private int alarmTimeWork; /* work time limit alarm time */
    private int alarmTimePOA; /* POA time limit alarm time */

    /* alarm info */
    private final AlarmInfo alarmInfo;

    /* planner info */
    private final PlannerInfo plannerInfo;


    /**
     * Constructor.
     */
    PlannerTime(Context contextIn) {
        context = contextIn;
        // Planners stay null until the first update, so a new instance costs nothing until it is
        // used.
        euDriveTimePlanner = null;
        euDriveTimePlannerRest = null;
        euDriveTimePlannerWork = null;
        alarmTimeDrive = 0;
        alarmTimeBreak = 0;
        alarmTimeDailyRest = 0;
        alarmTimeWeeklyRest = 0;
        alarmTimeWork = 0;
        alarmTimePOA = 0;
        // Created once and never replaced; update rewrites their fields, so references handed out
        // earlier see the new values.
        alarmInfo = new AlarmInfo();
        plannerInfo = new PlannerInfo();
    }


    /**
     * Update alarm times from preferences
     */
    private void updateAlarmTimes() {
        // Read on every update so a changed preference takes effect at the next planning pass.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        alarmTimeDrive = prefs.getInt("drive_time_ending_alarm", 0);
        alarmTimeWork = prefs.getInt("work_time_ending_alarm", 0);
        alarmTimePOA = prefs.getInt("poa_time_ending_alarm", 0);
        alarmTimeBreak = prefs.getInt("break_time_ending_alarm", 0);
        alarmTimeDailyRest = prefs.getInt("daily_rest_time_ending_alarm", 0);
        alarmTimeWeeklyRest = prefs.getInt("weekly_rest_time_ending_alarm", 0);

    }


    /**
     * Get alarm info
     *
     * @return The alarm info in an AlarmInfo object
     */
    synchronized public AlarmInfo getAlarmInfo() {
        // Returns the live object, not a snapshot; the lock covers only this return, so a caller
        // can read fields while a later update is changing them.
        return alarmInfo;
    }


    /**
     * Get planner info
     *
     * @return The planner info in PlannerInfo object
     */
    synchronized public PlannerInfo getPlannerInfo() {
        // Same live object; its arNextActivity list is cleared and refilled in place by each
        // update.
        return plannerInfo;
    }


    /**
     * Update planned driver activities and alarm info
     *
     * @param euDriveTimeIn input euDriveTime
     */
    synchronized void update(EUDriveTime euDriveTimeIn) {

        // Step of the simulation; every planned change lands on lastTime plus a whole number of
        // minutes.
        final long minute = 60000; /* number of ms in a minute */
        updateAlarmTimes();
        long newTime, lastTime, alarmEndTime = 0;
        EUDriveTime.DriverActivity driverActivity, newDriverActivity, currentActivity;
        boolean otherWorkAllowed, newOtherWorkAllowed;
        int firstActivityState = 0; /* 0 = not yet seen, 1 = current activity continuing, 2 = end of current activity found */
        if (euDriveTimePlanner == null)
            euDriveTimePlanner = new EUDriveTime(null);
        if (euDriveTimePlannerRest == null)
            euDriveTimePlannerRest = new EUDriveTime(null);
        if (euDriveTimePlannerWork == null)
            euDriveTimePlannerWork = new EUDriveTime(null);
        // The list is cleared rather than replaced, so a reader holding it sees it emptied and
        // rebuilt.
        if (plannerInfo.arNextActivity == null)
            plannerInfo.arNextActivity = new ArrayList<>();
        else
            plannerInfo.arNextActivity.clear();
        euDriveTimePlanner = euDriveTimeIn.copy(euDriveTimePlanner);
        euDriveTimePlannerRest = euDriveTimeIn.copy(euDriveTimePlannerRest);
        euDriveTimePlannerWork = euDriveTimeIn.copy(euDriveTimePlannerWork);
        // The rest alarm kind is taken once from the input and used for the whole pass and for the
        // alarm label.
        EUDriveTime.RestAlarm restAlarm = euDriveTimeIn.getRestalarm();
        lastTime = euDriveTimePlanner.getLastParseTime();
        newTime = lastTime;
        // Planning horizon: the simulation covers at least 12 hours past the next parse minute.
        long labelEndTime = euDriveTimePlanner.getNextParseMin() + 12 * 60 * 60 * 1000; // 12 hours beyond next parse
        driverActivity = euDriveTimePlanner.getDriverActivity();
        otherWorkAllowed = euDriveTimePlannerWork.getOtherWorkAllowed();
        // First entry records the activity in progress at the start time.
        plannerInfo.arNextActivity.add(new NextActivity(driverActivity, otherWorkAllowed, newTime));
        currentActivity = driverActivity;
        int iLoop = 0;
        boolean bActivityChange = false;
        // Runs until the horizon is passed, at least one change was recorded and the end of the
        // starting activity was found; the 12000-step cap limits it to 200 hours of simulated
        // time.
        while (newTime < labelEndTime || !bActivityChange || firstActivityState < 2) {
            if (iLoop++ >= 12000)
                break;
            // Drives while daily driving and continuous driving time remain, otherwise works if
            // other work is allowed, otherwise rests.
            if (euDriveTimePlanner.getDailyPlusDriveAllowed())
                newDriverActivity = euDriveTimePlanner.getContDriveTimeRemaining() > 0 ? EUDriveTime.DriverActivity.DRIVING : EUDriveTime.DriverActivity.RESTING;
            else
                newDriverActivity = euDriveTimePlanner.getOtherWorkAllowed() ? EUDriveTime.DriverActivity.OTHER : EUDriveTime.DriverActivity.RESTING;
            newOtherWorkAllowed = euDriveTimePlannerWork.getOtherWorkAllowed();
            if (firstActivityState < 2) {
                // find when the activity in progress at the start ends
                boolean bActivityContinues = false;
                boolean bKnownActivity = true;
                // Asks whether the starting activity would still be running at newTime: driving on
                // the plan copy, other work on the work copy, POA_OTHER while both daily and
                // weekly rest due times are above 0, rests on the rest copy according to
                // restAlarm; any other rest alarm kind counts as not continuing.
                switch (driverActivity) {
                    case DRIVING:
                        bActivityContinues = euDriveTimePlanner.getDailyPlusDriveAllowed() && euDriveTimePlanner.getContDriveTimeRemaining() > 0;
                        break;
                    case OTHER:
                        bActivityContinues = euDriveTimePlannerWork.getOtherWorkAllowed();
                        break;
                    case POA_OTHER:
                        bActivityContinues = euDriveTimePlanner.getDailyRestDueTime() > 0 && euDriveTimePlanner.getWeeklyRestDueTime() > 0;
                        break;
                    case RESTING:
                    case POA_REST:
                        switch (restAlarm) {
                            case Break:
                                bActivityContinues = euDriveTimePlannerRest.getContRestRemaining() > 0;
                                break;
                            case DailyRest:
                                bActivityContinues = !euDriveTimePlannerRest.getAnyDailyRestCompleted();
                                break;
                            case WeeklyRest:
                                bActivityContinues = !euDriveTimePlannerRest.getAnyWeeklyRestCompleted();
                                break;
                            default:
                                break;
                        }
                        break;
                    // For an activity not listed, firstActivityState keeps its value, so the end
                    // condition on it is never met and the loop runs to the iteration cap.
                    default:
                        bKnownActivity = false;
                        break;
                }
                // While the activity continues alarmEndTime follows newTime; the first step where
                // it stops sets alarmEndTime to that step and state 2. If it had already stopped
                // at the first step, alarmEndTime stays 0.
                if (bActivityContinues) {
                    alarmEndTime = newTime;
                    firstActivityState = 1;
                } else if (firstActivityState == 1) {
                    alarmEndTime = newTime;
                    firstActivityState = 2;
                } else if (bKnownActivity)
                    firstActivityState = 2; // activity had already ended at the start
            }
            boolean bNewActivity = true;
            // The plan keeps its current entry unless the driver must switch into rest from a
            // non-rest activity (except multi-manning POA_OTHER with daily rest due), into driving
            // or into other work from something else, or the other-work allowance flips. For
            // example, current POA_REST, new RESTING, allowance unchanged: no entry is added.
            if (newDriverActivity != EUDriveTime.DriverActivity.RESTING || (currentActivity == EUDriveTime.DriverActivity.RESTING ||
                    currentActivity == EUDriveTime.DriverActivity.POA_REST) ||
                    (euDriveTimePlanner.isMultiManningEnabled() && currentActivity == EUDriveTime.DriverActivity.POA_OTHER && euDriveTimePlanner.getDailyRestDueTime() != 0)) {
                if (newDriverActivity != EUDriveTime.DriverActivity.DRIVING || currentActivity == EUDriveTime.DriverActivity.DRIVING) {
                    if (newDriverActivity != EUDriveTime.DriverActivity.OTHER || currentActivity == EUDriveTime.DriverActivity.OTHER) {
                        if (newOtherWorkAllowed == otherWorkAllowed)
                            bNewActivity = false;
                    }
                }
            }
            if (bNewActivity) {
                bActivityChange = true;
                currentActivity = newDriverActivity;
                otherWorkAllowed = newOtherWorkAllowed;
                euDriveTimePlanner.setDriverActivity(currentActivity);
                // The work copy is put into OTHER or POA_REST only, so it just measures how long
                // other work stays allowed.
                euDriveTimePlannerWork.setDriverActivity(otherWorkAllowed ? EUDriveTime.DriverActivity.OTHER : EUDriveTime.DriverActivity.POA_REST);
                // The entry is stamped with the time before this minute's step, i.e. when the new
                // activity begins.
                plannerInfo.arNextActivity.add(new NextActivity(currentActivity, otherWorkAllowed, newTime));
            }
            // Advances one minute, then recalculates all three copies at the new time so the next
            // pass decides from updated counters.
            newTime += minute;
            euDriveTimePlanner.updateRule038(newTime);
            euDriveTimePlannerRest.updateRule038(newTime);
            euDriveTimePlannerWork.updateRule038(newTime);
        }
        // Closing entry with a null activity marks the next parse minute.
        plannerInfo.arNextActivity.add(new NextActivity(null, false, euDriveTimePlanner.getNextParseMin()));
        plannerInfo.timeCurrentMode = euDriveTimeIn.getTimeCurrentMode();
        // Alarm info is only refreshed when lastTime is more than one second past a whole minute:
        // a remainder of 30000 ms refreshes it, 800 ms leaves the previous values in place.
        if (lastTime % minute > 1000) {
            // Reset to 0 so an unlisted activity or rest alarm kind gives no alarm time; strAlarm
            // then keeps its previous text.
            alarmInfo.alarmTime = 0;
            switch (driverActivity) {
                case DRIVING:
                    alarmInfo.strAlarm = context.getResources().getString(R.string.Drive);
                    alarmInfo.alarmTime = alarmTimeDrive;
                    break;
                case OTHER:
                    alarmInfo.strAlarm = context.getResources().getString(R.string.Work);
                    alarmInfo.alarmTime = alarmTimeWork;
                    break;
                case POA_OTHER:
                    alarmInfo.strAlarm = context.getResources().getString(R.string.POA);
                    alarmInfo.alarmTime = alarmTimePOA;
                    break;
                case RESTING:
                case POA_REST:
                    switch (restAlarm) {
                        case Break:
                            alarmInfo.strAlarm = context.getResources().getString(R.string.Break);
                            alarmInfo.alarmTime = alarmTimeBreak;
                            break;
                        case DailyRest:
                            alarmInfo.strAlarm = context.getResources().getString(R.string.Daily_Rest);
                            alarmInfo.alarmTime = alarmTimeDailyRest;
                            break;
                        case WeeklyRest:
                            alarmInfo.strAlarm = context.getResources().getString(R.string.Weekly_Rest);
                            alarmInfo.alarmTime = alarmTimeWeeklyRest;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            alarmInfo.driverActivity = driverActivity;
            // Drops the sub-minute offset that lastTime carries into every step: lastTime 630000
            // with the end three steps later gives 810000, stored as 780000.
            alarmInfo.alarmEndTime = alarmEndTime / minute * minute;
        }
    }


}
