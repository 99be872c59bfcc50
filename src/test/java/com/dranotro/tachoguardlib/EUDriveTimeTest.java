package com.dranotro.tachoguardlib;

import static com.dranotro.tachoguardlib.EUDriveTime.DriverActivity.DRIVING;
import static com.dranotro.tachoguardlib.EUDriveTime.DriverActivity.OTHER;
import static com.dranotro.tachoguardlib.EUDriveTime.DriverActivity.POA_OTHER;
import static com.dranotro.tachoguardlib.EUDriveTime.DriverActivity.RESTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotro.tachoguardlib.EUDriveTime.DriverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The EU drivers' hours and working time rules of EUDriveTime, run without a context as
 * PlannerTime runs it: time is handed to updateRule038 explicitly, from Monday 1 January 2024 00:00
 * GMT. The getters answer in seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class EUDriveTimeTest {

    private static final long MONDAY = 1704067200000L;
    private static final int H = 3600;

    private final TimeZone defaultZone = TimeZone.getDefault();
    private final Locale defaultLocale = Locale.getDefault();
    private EUDriveTime d;
    private long now;

    @Before
    public void setUp() {
        // Night work is judged by the hour in the default time zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        start(MONDAY);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
        Locale.setDefault(defaultLocale);
    }

    /** A fresh EUDriveTime whose clock starts at the given time, resting. */
    private void start(long at) {
        d = new EUDriveTime(null);
        now = at;
        d.updateRule038(now);
    }

    /** Requests the activity and plays it for the given minutes, as the replay of a stored row does. */
    private void run(DriverActivity activity, int minutes) {
        d.setDriverActivity(activity);
        d.updateRule038(now);
        now += minutes * 60_000L;
        d.updateRule038(now);
    }

    /** Drives, then rests for the rest of the 24 hours. */
    private void day(int drivingMinutes) {
        run(DRIVING, drivingMinutes);
        run(RESTING, 24 * 60 - drivingMinutes);
    }

    /** Filed issue: a reduced weekly rest counts a day of over 9 h driving, as the other rests do. */
    @Test
    public void everyRestAfterALongDrivingDayCountsAnExtendedDay() {
        for (int restHours : new int[] {11, 30, 45}) {
            start(MONDAY);
            d.setReducedWeeklyRestAllowed(true);
            run(DRIVING, 9 * 60 + 30);
            run(RESTING, restHours * 60);
            run(DRIVING, 1);
            assertEquals("after a " + restHours + " h rest", 1, d.getDailyDriveTimeExtCount());
        }
    }

    /** Filed issue: a reduced weekly rest ends a split daily rest, so the next daily rest is 11 h. */
    @Test
    public void weeklyRestEndsASplitDailyRest() {
        for (int restHours : new int[] {30, 45}) {
            start(MONDAY);
            d.setReducedWeeklyRestAllowed(true);
            run(DRIVING, 120);
            run(RESTING, 180);  // the first part of a split daily rest
            run(DRIVING, 120);
            run(RESTING, restHours * 60);
            run(DRIVING, 1);
            assertEquals("after a " + restHours + " h rest", 11 * H, d.getDailyRestRemaining());
        }
    }

    @Test
    public void continuousDrivingOf4h30NeedsA45MinuteBreakOr15Then30() {
        run(DRIVING, 270);
        assertEquals(0, d.getContDriveTimeRemaining());
        run(RESTING, 45);
        run(DRIVING, 60);
        assertEquals(210 * 60, d.getContDriveTimeRemaining());
        run(RESTING, 14);
        run(DRIVING, 10);
        assertEquals(200 * 60, d.getContDriveTimeRemaining());
        run(RESTING, 30);   // after 14 min, which is no part of a break, only a first part
        run(DRIVING, 10);
        assertEquals(190 * 60, d.getContDriveTimeRemaining());
        run(RESTING, 15);   // the second part must be 30 min
        run(DRIVING, 10);
        assertEquals(180 * 60, d.getContDriveTimeRemaining());
        run(RESTING, 30);
        run(DRIVING, 10);
        assertEquals(260 * 60, d.getContDriveTimeRemaining());
        run(RESTING, 15);
        run(DRIVING, 10);
        assertEquals(250 * 60, d.getContDriveTimeRemaining());
        run(RESTING, 30);
        run(DRIVING, 1);
        assertEquals(269 * 60, d.getContDriveTimeRemaining());
    }

    @Test
    public void dailyDrivingOf9HoursExtendsTo10TwiceAWeek() {
        day(9 * 60);        // exactly 9 h is no extended day
        day(10 * 60);
        day(10 * 60);
        run(DRIVING, 9 * 60);
        assertEquals(2, d.getDailyDriveTimeExtCount());
        assertEquals(0, d.getDailyDriveTimeRemaining());
        run(RESTING, 87 * 60);  // to the next Monday
        run(DRIVING, 9 * 60);
        assertEquals(H, d.getDailyDriveTimeRemaining());
    }

    @Test
    public void weeklyDrivingOf56HoursAndFortnightlyOf90() {
        for (int i = 0; i < 6; i++) {
            day(560);
        }
        assertEquals(0, d.getFixedWeeklyDriveTimeRemaining());
        assertEquals(34 * H, d.getFixedFortnightlyDriveTimeRemaining());
        run(RESTING, 24 * 60);
        assertEquals(56 * H, d.getFixedWeeklyDriveTimeRemaining());
        assertEquals(34 * H, d.getFixedFortnightlyDriveTimeRemaining());
        for (int i = 0; i < 4; i++) {
            day(510);
        }
        assertEquals(22 * H, d.getFixedWeeklyDriveTimeRemaining());
        assertEquals(0, d.getFixedFortnightlyDriveTimeRemaining());
        run(RESTING, 3 * 24 * 60);
        assertEquals(56 * H, d.getFixedFortnightlyDriveTimeRemaining());

        // The fixed week starts on Monday 00:00 GMT, also where the locale's week starts on Sunday.
        Locale.setDefault(Locale.US);
        start(MONDAY - 12 * H * 1000L);
        run(DRIVING, 13 * 60);
        // The minute that ends at midnight is counted in the new week.
        assertEquals(55 * H - 60, d.getFixedWeeklyDriveTimeRemaining());
    }

    @Test
    public void dailyRestOf11HoursOrReduced9ThreeTimesOrSplit3Plus9() {
        run(DRIVING, 600);
        run(OTHER, 240);
        run(RESTING, 660);      // started 14 h into the day, so only a reduced rest
        run(DRIVING, 480);
        assertEquals(1, d.getDailyRestReducedCount());
        run(RESTING, 660);
        run(DRIVING, 240);
        run(RESTING, 180);
        run(DRIVING, 240);
        run(RESTING, 540);      // the second part of a split rest
        run(DRIVING, 1);
        assertEquals(1, d.getDailyRestReducedCount());
        assertEquals(10 * H - 60, d.getDailyDriveTimeRemaining());
        run(RESTING, 540);
        run(DRIVING, 480);
        run(RESTING, 540);
        run(DRIVING, 480);
        assertEquals(3, d.getDailyRestReducedCount());
        run(RESTING, 540);      // a fourth 9 h rest does not end the day
        run(DRIVING, 60);
        assertEquals(3, d.getDailyRestReducedCount());
        assertEquals(H, d.getDailyDriveTimeRemaining());
    }

    @Test
    public void weeklyRestOf45HoursOrReduced24WithCompensation() {
        d.setReducedWeeklyRestAllowed(true);
        run(DRIVING, 540);
        run(RESTING, 540);
        run(DRIVING, 300);
        run(RESTING, 30 * 60);  // reduced weekly rest: 15 h owed
        run(DRIVING, 300);
        assertEquals(15 * H, d.getComp1Owed());
        assertEquals(0, d.getDailyRestReducedCount());
        assertEquals(139 * H, d.getWeeklyRestDueTime());
        assertFalse(d.getWeeklyReducedRestAllowed());
        run(RESTING, 30 * 60);  // a second one in the same fixed week is only a daily rest
        run(DRIVING, 300);
        assertEquals(0, d.getComp2Owed());
        assertEquals(104 * H, d.getWeeklyRestDueTime());
        d.setTakeComp1ThisRestPeriod(true);
        assertEquals(26 * H, d.getDailyRestRemaining());
        run(RESTING, 26 * 60);
        run(DRIVING, 1);
        assertEquals(0, d.getComp1Owed());

        start(MONDAY);
        d.setReducedWeeklyRestAllowed(true);
        run(DRIVING, 60);
        run(RESTING, 24 * 60);
        run(DRIVING, 60);
        for (int rest = 0; rest < 3; rest++) {  // unclaimed, it lapses after three weekly rests
            assertEquals(21 * H, d.getComp1Owed());
            run(RESTING, 45 * 60);
            run(DRIVING, 60);
        }
        assertEquals(0, d.getComp1Owed());
    }

    @Test
    public void workingTimeOf6HoursNeedsBreaksOf15And30And45Minutes() {
        d.setWTDEnable(true);
        run(OTHER, 300);
        run(RESTING, 14);
        run(OTHER, 1);
        assertEquals(H - 60, d.getWTDContWorkTimeRemaining());
        run(RESTING, 15);
        run(OTHER, 60);
        assertEquals(5 * H, d.getWTDContWorkTimeRemaining());
        assertFalse(d.getOtherWorkAllowed());   // over 6 h with 15 min of breaks
        run(RESTING, 15);
        run(OTHER, 1);
        assertTrue(d.getOtherWorkAllowed());
        run(OTHER, 177);
        assertTrue(d.getOtherWorkAllowed());
        run(OTHER, 1);
        assertFalse(d.getOtherWorkAllowed());   // 9 h with 30 min of breaks
        run(RESTING, 15);
        run(OTHER, 1);
        assertTrue(d.getOtherWorkAllowed());
    }

    @Test
    public void workingTimeAtNightAndInTheWeek() {
        for (int startHour : new int[] {0, 5}) {
            start(MONDAY + startHour * 3_600_000L);
            d.setWTDEnable(true);
            d.setWTDUseNightShift(true);
            run(OTHER, 240);
            run(RESTING, 45);
            run(OTHER, 240);
            run(RESTING, 15);
            run(OTHER, 119);
            assertTrue(d.getOtherWorkAllowed());
            run(OTHER, 1);      // 10 h of work: the limit once any of it is between 00:00 and 04:00
            assertEquals("starting at " + startHour, startHour >= 4, d.getOtherWorkAllowed());
        }

        start(MONDAY);
        d.setWTDEnable(true);
        for (int i = 0; i < 5; i++) {
            run(OTHER, 720);
            run(RESTING, 720);
        }
        assertFalse(d.getOtherWorkAllowed());   // 60 h in the fixed week
        run(RESTING, 48 * 60);
        assertTrue(d.getOtherWorkAllowed());
    }

    @Test
    public void multiManningAllows21HoursOnDutyAndBreaksAsPassenger() {
        d = new EUDriveTime(RuntimeEnvironment.getApplication());
        d.openDB();
        now = MONDAY;
        d.updateRule038(now);
        run(RESTING, 9 * 60);
        d.setDriverActivity(DRIVING);
        d.enableMultiManning(true);     // chosen at the end of the rest, for the shift it starts
        run(DRIVING, 270);
        run(POA_OTHER, 45);
        run(DRIVING, 1);
        assertTrue(d.isMultiManningEnabled());
        assertEquals(269 * 60, d.getContDriveTimeRemaining());
        assertEquals(21 * H - 316 * 60, d.getDailyRestDueTime());
        d.closeDB();
    }

    /** PlannerTime plays copies forward; a copy must go on exactly as the original, and apart. */
    @Test
    public void copyGoesOnAsTheOriginal() {
        d.setReducedWeeklyRestAllowed(true);
        d.setWTDEnable(true);
        d.setWTDUseNightShift(true);
        run(DRIVING, 600);
        run(RESTING, 30 * 60);
        run(DRIVING, 200);
        run(RESTING, 180);
        run(DRIVING, 100);
        run(RESTING, 15);
        run(DRIVING, 10);
        EUDriveTime original = d;
        long at = now;
        String before = state();
        d = original.copy(new EUDriveTime(null));
        assertEquals(before, state());
        goOn();
        String fromCopy = state();
        d = original;
        now = at;
        assertEquals(before, state());
        goOn();
        assertEquals(fromCopy, state());
    }

    private void goOn() {
        run(RESTING, 30);
        run(DRIVING, 60);
        d.setTakeComp1ThisRestPeriod(true);
        run(RESTING, 24 * 60);
        run(DRIVING, 1);
    }

    private String state() {
        return Arrays.asList(d.getContDriveTimeRemaining(), d.getContRestRemaining(), d.getDailyDriveTimeRemaining(),
                d.getDailyDriveTimeExtCount(), d.getFixedWeeklyDriveTimeRemaining(), d.getFixedFortnightlyDriveTimeRemaining(),
                d.getDailyRestRemaining(), d.getDailyRestReducedCount(), d.getDailyRestDueTime(), d.getWeeklyRestDueTime(),
                d.getComp1Owed(), d.getComp1WeeksToClaim(), d.getWTDContWorkTimeRemaining(), d.getWTDShift9PlusTimeRemaining(),
                d.getWTDWeekWorkTimeRemaining(), d.getWTDNightShiftTimeRemaining(), d.getWTDBreakTime(),
                d.getOtherWorkAllowed(), d.getTimeCurrentMode()).toString();
    }
}
