/*
 * Checks PlannerTime's plan and alarm against an EUDriveTime fed explicit timestamps, with no
 * running service. plan(...) drives for 30 minutes from T0, switches to the given activity and
 * rest alarm, advances to 60.5 minutes and runs the planner. plan() and alarm() turn the planner's
 * output into short strings in minutes after T0. The alarm preferences committed before each test
 * supply the minutes-before numbers in those strings. An EUDriveTime built with the application
 * gives the plan with working-time rules; one built with null gives the plan without them.
 */
package com.dranotro.tachoguardlib;

import static com.dranotro.tachoguardlib.EUDriveTime.DriverActivity.DRIVING;
import static com.dranotro.tachoguardlib.EUDriveTime.DriverActivity.OTHER;
import static com.dranotro.tachoguardlib.EUDriveTime.DriverActivity.POA_OTHER;
import static com.dranotro.tachoguardlib.EUDriveTime.DriverActivity.POA_REST;
import static com.dranotro.tachoguardlib.EUDriveTime.DriverActivity.RESTING;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlannerTimeTest {

    private static final long T0 = 1_704_693_600_000L; // Monday 2024-01-08 06:00 GMT
    private static final long MIN = 60_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One planner per test instance, reused by every plan(...) call within a test, so its alarm
     * can carry state from one call to the next.
     */
    private final PlannerTime planner = new PlannerTime(app);

    @Before
    public void alarmPreferences() {
        // Committed before the planner runs. Each number reappears as the alarm's minutes-before
        // value, for example 15 for a drive alarm.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("drive_time_ending_alarm", 15).putInt("work_time_ending_alarm", 10)
                .putInt("poa_time_ending_alarm", 7).putInt("break_time_ending_alarm", 5)
                .putInt("daily_rest_time_ending_alarm", 20).putInt("weekly_rest_time_ending_alarm", 30)
                .commit();
    }

    /** Drives from T0 for 30 min, then does activity until T0 + 60.5 min, and plans from there. */
    private EUDriveTime plan(EUDriveTime euDriveTime, EUDriveTime.DriverActivity activity, EUDriveTime.RestAlarm restAlarm) {
        euDriveTime.update(T0);
        euDriveTime.setDriverActivity(DRIVING);
        euDriveTime.update(T0 + 30 * MIN);
        euDriveTime.setDriverActivity(activity);
        euDriveTime.setRestAlarm(restAlarm);
        // The service ticks every second: this tick starts rule 038's two-minute hold on a
        // switch from driving to other work, which the next one, past it, releases.
        euDriveTime.update(T0 + 30 * MIN);
        // Half a minute past the minute is more than one second into it, which the alarm needs in
        // order to refresh.
        euDriveTime.update(T0 + 60 * MIN + 30_000);
        planner.update(euDriveTime);
        return euDriveTime;
    }

    /** The plan as "ACTIVITY[+work]@minutes after T0". */
    private String plan() {
        StringBuilder s = new StringBuilder();
        // Steps in plan order, each time printed as fractional minutes, such as 60.5.
        for (NextActivity next : planner.getPlannerInfo().arNextActivity) {
            s.append(next.driverActivity).append(next.workAllowed ? "+work" : "")
                    .append('@').append((next.time - T0) / (double) MIN).append(' ');
        }
        return s.toString().trim();
    }

    /** The alarm as "name minutes-before activity @end in minutes after T0". */
    private String alarm() {
        AlarmInfo alarm = planner.getAlarmInfo();
        return alarm.strAlarm + " " + alarm.alarmTime + " " + alarm.driverActivity + " @" + (alarm.alarmEndTime - T0) / (double) MIN;
    }

    @Test
    public void drivingIsPlannedUpToEachLimitWithBreaksBetween() {
        // Worked: the first break runs from 270.5 to 315.5, which is 45 minutes. The second drive,
        // 315.5 to 585.5, is another 270 minutes, and after a break to 630.5 the last hour ends at
        // 690.5.
        plan(new EUDriveTime(null), DRIVING, EUDriveTime.RestAlarm.None);
        // 4.5 h driving, 45 min break, 4.5 h, 45 min, 1 h to the 10 h day, then other work.
        assertEquals("DRIVING+work@60.5 RESTING+work@270.5 DRIVING+work@315.5 RESTING+work@585.5"
                + " DRIVING+work@630.5 OTHER+work@690.5 null@782.0", plan());
    }

    @Test
    public void withWorkingTimeRulesThePlanMarksWhenOtherWorkMustWaitForABreak() {
        plan(new EUDriveTime(app), DRIVING, EUDriveTime.RestAlarm.None);
        // Other work stops after 6 h until 30 min of breaks, and after 9 h until 45 min.
        assertEquals("DRIVING+work@60.5 RESTING+work@270.5 DRIVING+work@315.5 DRIVING@360.5"
                + " DRIVING+work@390.5 DRIVING@570.5 RESTING+work@585.5 DRIVING+work@630.5"
                + " OTHER+work@690.5 null@782.0", plan());
        plan(new EUDriveTime(app), OTHER, EUDriveTime.RestAlarm.None);
        // A fresh EUDriveTime but the same planner. Work must stop at minute 360, six hours after
        // T0, and 10 is the work_time_ending_alarm value.
        assertEquals(app.getString(R.string.Work) + " 10 OTHER @360.0", alarm());
    }

    @Test
    public void alarmNamesWhatEndsNextWithItsPreferenceAndEndTime() {
        plan(new EUDriveTime(null), DRIVING, EUDriveTime.RestAlarm.None);
        // Worked: 4 h 30 min after T0 is minute 270, and 15 is the drive_time_ending_alarm value.
        assertEquals(app.getString(R.string.Drive) + " 15 DRIVING @270.0", alarm());
        plan(new EUDriveTime(null), OTHER, EUDriveTime.RestAlarm.None);
        // Work and POA both end at minute 900, 15 hours after T0, each with its own preference
        // value.
        assertEquals(app.getString(R.string.Work) + " 10 OTHER @900.0", alarm());
        plan(new EUDriveTime(null), POA_OTHER, EUDriveTime.RestAlarm.None);
        assertEquals(app.getString(R.string.POA) + " 7 POA_OTHER @900.0", alarm());

        plan(new EUDriveTime(null), RESTING, EUDriveTime.RestAlarm.Break);
        // Worked: the rest begins at minute 30, so a 45-minute break ends at minute 75.
        assertEquals(app.getString(R.string.Break) + " 5 RESTING @75.0", alarm());
        plan(new EUDriveTime(null), POA_REST, EUDriveTime.RestAlarm.DailyRest);
        // Worked: starting from minute 30, 9 hours of daily rest end at minute 570.
        assertEquals(app.getString(R.string.Daily_Rest) + " 20 POA_REST @570.0", alarm());
        plan(new EUDriveTime(null), RESTING, EUDriveTime.RestAlarm.WeeklyRest);
        // Worked: starting from minute 30, 45 hours of weekly rest end at minute 2730.
        assertEquals(app.getString(R.string.Weekly_Rest) + " 30 RESTING @2730.0", alarm());
        plan(new EUDriveTime(null), RESTING, EUDriveTime.RestAlarm.None);
        // With no rest alarm chosen, the alarm's time and its end time are both 0.
        assertEquals(0, planner.getAlarmInfo().alarmTime);
        assertEquals(0, planner.getAlarmInfo().alarmEndTime);
    }

    @Test
    public void alarmIsRefreshedOnlyMoreThanASecondIntoAMinute() {
        // The service's idle update lands one second past the minute; only the updates after a
        // change, a second apart, refresh the alarm.
        EUDriveTime euDriveTime = plan(new EUDriveTime(null), DRIVING, EUDriveTime.RestAlarm.None);
        euDriveTime.setDriverActivity(RESTING);
        euDriveTime.setRestAlarm(EUDriveTime.RestAlarm.Break);
        // Exactly one second past minute 62, so the plan takes the change but the alarm keeps the
        // earlier drive alarm.
        euDriveTime.update(T0 + 62 * MIN + 1000);
        planner.update(euDriveTime);
        assertEquals(RESTING, planner.getPlannerInfo().arNextActivity.get(0).driverActivity);
        assertEquals(app.getString(R.string.Drive) + " 15 DRIVING @270.0", alarm());

        euDriveTime.update(T0 + 62 * MIN + 2000);
        planner.update(euDriveTime);
        // Two seconds into the minute, the alarm refreshes to the break alarm.
        assertEquals(app.getString(R.string.Break) + " 5 RESTING @105.0", alarm());
    }
}
