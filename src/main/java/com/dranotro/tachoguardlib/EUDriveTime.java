/*
 * Tracks one driver's remaining driving, rest and working-time allowances by counting time one
 * minute at a time, and stores activity changes through a DataBackup so the state can be rebuilt
 * later. Callers request an activity with setDriverActivity and call update with the current time.
 * update passes through updateRule038, which can hold time back after a switch from driving to
 * other work, and updateTimeSteps, which cuts time into slices of at most a minute and marks GMT
 * minute, day and week boundaries. At each minute boundary updateRule042 picks that minute's
 * activity, updateActivity handles rest start and end and stores rows, and updateCounters takes
 * the minute off every counter. The getters turn the millisecond counters into seconds, clamped at
 * 0. setReset flags a rebuild that the next update carries out by re-initialising and replaying
 * stored rows, which needs openDB to have been called first.
 */
package com.dranotro.tachoguardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds every counter for one driver in a single mutable object. The public methods synchronize on
 * the instance; the private helpers are called from methods that already hold that lock.
 */
public class EUDriveTime
{
    /**
     * The integer value is what stored rows carry in their Activity column. restoreFromDatabase
     * compares it with RESTING.value and maps it back with fromInteger. isResting treats POA_REST
     * as rest, and isOnPOABreak treats POA_OTHER as a break only under multi-manning and only for
     * its first 45 minutes.
     */
    public enum DriverActivity
    {
        RESTING (0),
        DRIVING (1),
        OTHER (2),
        POA_REST (3),
        POA_OTHER (4);

        final int value;
        DriverActivity(int value)    { this.value = value; }

        // Get the enum for the given integer
        public static DriverActivity fromInteger(int value)
        {
            // Returns null for any integer outside 0 to 4.
            switch (value)
            {
                case 0:
                    return RESTING;
                case 1:
                    return DRIVING;
                case 2:
                    return OTHER;
                case 3:
                    return POA_REST;
                case 4:
                    return POA_OTHER;
            }
            return null;
        }
    }

    /**
     * Stored by setRestAlarm and returned by getRestalarm. Setting it also restarts the planner
     * settle count.
     */
    public enum RestAlarm
    {
        None    (0),
        Break   (1),
        DailyRest (2),
        WeeklyRest (3);

        final int value;
        RestAlarm(int value)    { this.value = value; }

        // Get the enum for the given integer
        public static RestAlarm fromInteger(int value)
        {
            // Returns null for any integer outside 0 to 3.
            switch (value)
            {
                case 0:
                    return None;
                case 1:
                    return Break;
                case 2:
                    return DailyRest;
                case 3:
                    return WeeklyRest;
            }
            return null;
        }
    }

    /**
     * Divisor applied to the time constants below. At 1 it leaves every value in real
     * milliseconds.
     */
    private static final int debugReduce = 1;
	
	// Used to convert milliseconds to a more useful value
	public static class TimeDefs
	{
	    /**
	     * Every TimeDefs value is an int number of milliseconds. FORTNIGHT is 1,209,600,000, which
	     * still fits in an int, but larger multiples do not, so callers write 26L * TimeDefs.WEEK
	     * to keep the product in long arithmetic.
	     */
	    static final int SEC = 1000 / debugReduce;
	    public static final int MIN = 60 * SEC;
	    public static final int HOUR = 60 * MIN;
	    public static final int DAY = 24 * HOUR;
	    public static final int WEEK = 7 * DAY;
	    public static final int FORTNIGHT = 2 * WEEK;
	}

    // Rest reset times
    class RestResetTimes
	{
		/**
		 * Rest amounts, in milliseconds, that reset counters. initialise and restEnded load the
		 * rest counters from these, and the getters add any claimed compensation on top. For
		 * example, 45 h is 162,000,000 ms.
		 */
		static final int WEEKLY_SINGLE_BREAK 				= (45 * TimeDefs.HOUR) / debugReduce;
	    static final int DAILY_SINGLE_BREAK 				= (11 * TimeDefs.HOUR) / debugReduce;
	    static final int REDUCED_DAILY_SINGLE_BREAK         = (9 * TimeDefs.HOUR) / debugReduce;
		/**
		 * DAILY_SPLIT_BREAK_1 is the first part of a split daily rest. Once a break of that length
		 * ends, restEnded sets dailyRestTime to DAILY_SPLIT_BREAK_2 for the second part.
		 */
		static final int DAILY_SPLIT_BREAK_1 				= (3 * TimeDefs.HOUR) / debugReduce;
		static final int DAILY_SPLIT_BREAK_2 				= (9 * TimeDefs.HOUR) / debugReduce;
	    /**
	     * CONT_SPLIT_BREAK_2 also serves as the threshold in updateBreak: a remaining break of 30
	     * minutes or less means at least 15 of the required 45 have been taken.
	     */
	    static final int CONT_SPLIT_BREAK_2                 = (30 * TimeDefs.MIN) / debugReduce;
	    static final int CONT_SINGLE_BREAK                	= (45 * TimeDefs.MIN) / debugReduce;
		static final int WEEKLY_REDUCED_BREAK				= (24 * TimeDefs.HOUR) / debugReduce;
	}

    // Rest due times
    class RestDueTimes
    {
	    /**
	     * Time from the start of the shift (timeOfDay) by which a daily rest must begin. The _MM
	     * variants apply while isMultiManningEnabled is true. The REDUCED variants apply while
	     * reduced rests remain or a split rest is complete.
	     */
	    static final int REDUCED_DAILY_REST_DUE_TIME		= (15 * TimeDefs.HOUR + 0 * TimeDefs.MIN) / debugReduce;
	    static final int REDUCED_DAILY_REST_DUE_TIME_MM     = (21 * TimeDefs.HOUR + 0 * TimeDefs.MIN) / debugReduce;
	    static final int DAILY_REST_DUE_TIME				= (13 * TimeDefs.HOUR + 0 * TimeDefs.MIN) / debugReduce;
        static final int DAILY_REST_DUE_TIME_MM             = (19 * TimeDefs.HOUR + 0 * TimeDefs.MIN) / debugReduce;
	    /**
	     * Loaded into weeklyRestDueTime after each weekly rest. It counts down every minute, rest
	     * minutes included; 144 h is 518,400,000 ms.
	     */
	    static final int WEEKLY_REST_DUE_TIME				= (144 * TimeDefs.HOUR) / debugReduce;
    }

    // Maximum times for drive time
    class MaxDriveTimes
    {
	    /**
	     * Upper limits in milliseconds. The drive counters start at these values, and
	     * updateCounters subtracts one minute for each driving minute.
	     */
	    static final int CONT_DRIVING 						= (4 * TimeDefs.HOUR + 30 * TimeDefs.MIN) / debugReduce;
		static final int DAILY_DRIVING 						= (9 * TimeDefs.HOUR + 0 * TimeDefs.MIN) / debugReduce;
	    static final int DAILY_DRIVING_EXT                  = (10 * TimeDefs.HOUR + 0 * TimeDefs.MIN) / debugReduce;
        public static final int GB_DAILY_DRIVING                   = (10 * TimeDefs.HOUR + 0 * TimeDefs.MIN) / debugReduce;
		/**
		 * At each week boundary, updateCounters combines these two values so the fortnight counter
		 * becomes 90 h minus the driving of the week just ended.
		 */
		static final int FIXED_WEEKLY_DRIVING 				= (56 * TimeDefs.HOUR) / debugReduce;
		static final int FIXED_FORTNIGHTLY_DRIVING 			= (90 * TimeDefs.HOUR) / debugReduce;
    }

    // Maximum times for work time
    class MaxWTDTimes
    {
        /**
         * Limits in milliseconds. SHIFT_6_TO_9 and SHIFT_9_PLUS start the shift counters, which
         * restEnded restores after any daily or weekly rest. NIGHT_WORKING is set against work in
         * a rolling 14 hour window by getWTDNightShiftTimeRemaining. FIXED_WEEKLY_AVERAGE caps
         * WTDAverageWeek.getAverage.
         */
        static final int CONT_WORKING                       = (6 * TimeDefs.HOUR) / debugReduce;
        static final int SHIFT_6_TO_9                      = (9 * TimeDefs.HOUR) / debugReduce;
        static final int SHIFT_9_PLUS                       = (15 * TimeDefs.HOUR) / debugReduce;
        static final int NIGHT_WORKING                      = (10 * TimeDefs.HOUR) / debugReduce;
        static final int FIXED_WEEKLY_WORKING               = (60 * TimeDefs.HOUR) / debugReduce;
        static final int FIXED_WEEKLY_AVERAGE               = (48 * TimeDefs.HOUR) / debugReduce;
    }

    class WTDBreakTimes
    {
        /**
         * Break requirements. Rest is credited in whole CONT_BREAK blocks, and
         * getWTDShift6To9Allowed and getWTDShift9PlusAllowed compare the credited total against
         * the two shift values.
         */
        static final int CONT_BREAK                         = (15 * TimeDefs.MIN) / debugReduce;
        static final int SHIFT_6_TO_9                      = (30 * TimeDefs.MIN) / debugReduce;
        static final int SHIFT_9_PLUS                       = (45 * TimeDefs.MIN) / debugReduce;

        /**
         * MIN_BREAK is the block size. A 44 minute break adds 30 minutes to wdtTotalRestTime, and
         * any break of at least 15 minutes resets continuous working.
         */
        static final int MIN_BREAK = CONT_BREAK;
    }

    /**
     * State for Rule038, which holds back time counting after a change from DRIVING to OTHER until
     * updateRule038 decides how the held time counts.
     */
    static class Rule038
    {
        /**
         * bRuleActive means time is being held. timeChangedToOther is the curTime at which the
         * hold began. lastUpdateTime is the latest curTime seen during the hold, and is the point
         * up to which time is counted as OTHER if driving resumes.
         */
        private boolean bRuleActive = false;
        private long timeChangedToOther = 0;
        private long lastUpdateTime = 0;
    }

    /**
     * Per-minute sampler for Rule042. updateRule042 stores, for each activity, the longest single
     * slice seen in the current minute. At the minute boundary the winner becomes the applied
     * activity, and then the fields are zeroed.
     */
    private static class Rule042
    {
        private int timeDriving = 0;
        private int timeRest = 0;
        private int timeOther = 0;
        private int timePOA = 0;
        /**
         * POA_REST and POA_OTHER share timePOA. daPOA records which of the two was seen last, and
         * that is the activity reported if timePOA wins.
         */
        private EUDriveTime.DriverActivity daPOA = EUDriveTime.DriverActivity.POA_REST;

        Rule042()
        {

        }
        DriverActivity getLongestActivity()
        {
            // Comparisons are strict, so on a tie the earlier candidate wins, in the order
            // DRIVING, RESTING, OTHER, POA. For example, 30,000 ms of driving and 30,000 ms of
            // rest gives DRIVING. Returns null when every field is 0, meaning no slice has been
            // recorded since the last reset.
            DriverActivity result = DriverActivity.DRIVING;
            int longestTime = timeDriving;
            if (timeRest > longestTime) {
                longestTime = timeRest;
                result = DriverActivity.RESTING;
            }
            if (timeOther > longestTime) {
                longestTime = timeOther;
                result = DriverActivity.OTHER;
            }
            if (timePOA > longestTime) {
                longestTime = timePOA;
                result = daPOA;
            }
            if (longestTime > 0) {
                return result;
            } else {
                return null;
            }
        }
    }

    /**
     * Holds up to two owed compensations, in milliseconds, that arise from reduced weekly rests. A
     * slot is cleared when it is claimed, or once it has seen WEEKS_TO_CLAIM completed weekly
     * rests.
     */
    private static class Compensation
    {
        static final int WEEKS_TO_CLAIM = 3;
        private int comp1Owed = 0;
        private int comp1EndCount = 0;
        private int comp2Owed = 0;
        private int comp2EndCount = 0;
        private boolean compAddedThisFixedWeek = false;
        Compensation()
        {

        }
        /**
         * Copies field by field into ob, the target's existing instance, and returns it so
         * EUDriveTime.copy can assign it back.
         */
        Compensation copy(Compensation ob)
        {
            ob.comp1Owed = this.comp1Owed;
            ob.comp1EndCount = this.comp1EndCount;
            ob.comp2Owed = this.comp2Owed;
            ob.comp2EndCount = this.comp2EndCount;
            ob.compAddedThisFixedWeek = this.compAddedThisFixedWeek;
            return ob;
        }
        int getComp1Owed()
        {
            return comp1Owed;
        }
        int getComp2Owed()
        {
            return comp2Owed;
        }
        void remove1()
        {
            comp1Owed = 0;
            comp1EndCount = 0;
        }
        void remove2()
        {
            comp2Owed = 0;
            comp2EndCount = 0;
        }

        // To be called at the end of a weekly rest
        void weeklyRestComplete()
        {
            // The two slots count independently. A slot filled with endCount 0 is cleared at the
            // third weekly rest that completes after it.
            if (comp2Owed > 0) {
                comp2EndCount++;
                if (comp2EndCount >= WEEKS_TO_CLAIM) {
                    remove2();
                }
            }
            if (comp1Owed > 0) {
                comp1EndCount++;
                if (comp1EndCount >= WEEKS_TO_CLAIM) {
                    remove1();
                }
            }
        }

        // To be called at the end of the fixed week
        void fixedWeekComplete()
        {
            compAddedThisFixedWeek = false;
        }

        // Call to add reduced weekly rest entitlement to compensation store
        void add(int compReduction)
        {
            // Slot 1 is used when it is empty, otherwise slot 2. If both hold a value, or
            // compReduction is 0 or negative, nothing changes. A successful add blocks further
            // reduced weekly rests until fixedWeekComplete runs.
            if (compReduction > 0) {
                if (comp1Owed == 0) {
                    comp1Owed = compReduction;
                    comp1EndCount = 0;
                    compAddedThisFixedWeek = true;
                } else if (comp2Owed == 0) {
                    comp2Owed = compReduction;
                    comp2EndCount = 0;
                    compAddedThisFixedWeek = true;
                }
            }
        }

        // Returns true if compensation is allowed (i.e: no compensation booked already this fixed week)
        boolean allowed()
        {
            // Used by getWeeklyReducedRestAllowed. Once compensation has been added in a fixed
            // week, another reduced weekly rest is refused until the next week boundary.
            return !compAddedThisFixedWeek;
        }
    }

    // Weekly working time directive calculations
    private class WTDAverageWeek
    {
        /**
         * Ring of 182 day slots. Each slot holds the seconds worked that day or one of these three
         * negative markers, and day indexes the current slot, which advances at each GMT day
         * boundary.
         */
        private final int UNINITIALISED_DAY = -1;
        private final int UNASSIGNED_REST_DAY = -2;
        private final int HOLIDAY_DAY = -3;
        final int[] workingDays = new int[182];          // 26 weeks
        int day = 0;
        /**
         * Number of weeks averaged. reloadPrefs sets 17 or 26, and 26 weeks spans the whole ring.
         */
        int referencePeriod = 17;
        boolean initialised = false;
        /**
         * Seconds per week assumed for days with no record yet. getAverage uses a fifth of it for
         * each uninitialised day.
         */
        int startAverage = 0;
        /**
         * When a rest ends, holidayPeriod decides whether days without work become HOLIDAY_DAY or
         * 0. In getAverage it also decides whether UNASSIGNED_REST_DAY slots count as owed
         * holidays.
         */
        boolean holidayPeriod;


        WTDAverageWeek()
        {
            // initialise working/rest days
            for (int i = 0; i < workingDays.length; i++) {
                // Five of every seven slots, counted from slot 0 and not by weekday, start
                // uninitialised. The other two stay 0, so they count as rest days with no hours.
                if (i % 7 < 5) {
                    workingDays[i] = UNINITIALISED_DAY;
                }
            }
            holidayPeriod = false;
        }

        void restEnded()
        {
            // Mark all unassigned rest days as 0 hours as default
            // If holiday period, mark as holidays
            for (int i = 0; i < workingDays.length; i++) {
                // Called from restEnded for every rest that ends, not only weekly ones. Each day
                // without work is settled as 0 hours or as a holiday, according to holidayPeriod
                // at that moment.
                if (workingDays[i] == UNASSIGNED_REST_DAY) {
                    if (holidayPeriod) {
                        workingDays[i] = HOLIDAY_DAY;
                    } else {
                        workingDays[i] = 0;
                    }
                }
            }
        }

        void setReferencePeriod(int referencePeriod)
        {
            this.referencePeriod = referencePeriod;
            // This writes the enclosing EUDriveTime's planner counter, which the non-static inner
            // class can reach.
            updatePlanner = PLANNER_UPDATE_COUNT;
        }

        void newDay()
        {
            // The day being left becomes UNASSIGNED_REST_DAY only if no working minute was added
            // to it. The next slot is then overwritten with 0, discarding whatever it held from 26
            // weeks earlier.
            if (workingDays[day] == 0) {
                workingDays[day] = UNASSIGNED_REST_DAY;      // Days without work stay unassigned until the weekly rest is complete
            }
            day++;
            if (day >= workingDays.length) {
                day = 0;
            }
            workingDays[day] = 0;
        }

        void newMinute(boolean working)
        {
            // The first minute ever recorded zeroes the current slot, which may still hold
            // UNINITIALISED_DAY. Later days rely on newDay having zeroed each new slot.
            if (!initialised) {
                workingDays[day] = 0;
                initialised = true;
            }
            if (working) {
                // Stored in seconds, 60 per working minute, so 8 hours of work adds 28,800.
                workingDays[day] += 60;
            }
        }

        int getReferencePeriod()
        {
            return referencePeriod;
        }

        int getAverage()
        {
            int startDay;
            int count = 0;
            int total = 0;
            int value;
            int holidaysOwed = 0;

            // The window covers 7 * referencePeriod days ending with the current day. For
            // referencePeriod 17 and day 10, startDay is 10 - 118 = -108, which wraps to 74. The
            // loop then reads slots 74 to 181 and 0 to 10, 119 slots in all.
            startDay = day - ((7 * referencePeriod) - 1);
            if (startDay < 0) startDay  += workingDays.length;
            try {

                while (count < 7 * referencePeriod) {
                    value = workingDays[startDay];
                    switch (value)
                    {
                        case UNINITIALISED_DAY:
                            value = startAverage / 5;   // Assume a five day week, only consider working days as the reference
                            break;
                        case HOLIDAY_DAY:
                            // Must make up one day, since we don't know the hours worked
                            // no need to add to the total
                            holidaysOwed++;
                            value = 0;
                            break;
                        case UNASSIGNED_REST_DAY:
                            if (holidayPeriod) {
                                // Must make up one day, since we don't know the hours worked
                                // no need to add to the total
                                holidaysOwed++;
                            }
                            value = 0;
                            break;
                        // Every non-negative slot lands here, including 0, so a zero-hour day also
                        // uses up an owed holiday while adding nothing. For example, a holiday
                        // followed by an 8 hour day adds 57,600 seconds.
                        default:
                            if (holidaysOwed > 0) {
                                // A day must be made up for this holiday - add 2 days instead of one
                                value *= 2;
                                holidaysOwed--;
                            }
                            break;
                    }
                    total += value;
                    // Move to next day
                    startDay++;
                    if (startDay >= workingDays.length) {
                        startDay = 0;
                    }
                    count++;
                }
            }
            catch(Exception e)
            {

            }

            // Total seconds divided by weeks gives seconds per week. For example, 2,448,000 s over
            // 17 weeks gives 144,000 s (40 h), which getWTDWorkingAllowed compares with
            // FIXED_WEEKLY_AVERAGE / 1000.
            return total / referencePeriod;
        }

        void setStartAverage(int secs)
        {
            // Value is in seconds per week. setWTDCurrentAverageWeek converts hours and minutes,
            // so the 40 h default gives 144,000, which is 28,800 for each uninitialised day.
            this.startAverage = secs;
            updatePlanner = PLANNER_UPDATE_COUNT;
        }
    }

    // Used for calculating night working for work time directive calculations
    private static class WTDNightShift
    {
        /**
         * One flag per minute of a 24 hour ring. minute is the slot the next newMinute call
         * writes.
         */
        final boolean[] working24Hrs = new boolean[1440];
        int minute = 0;                 // Current minute being recorded
        /**
         * Set to 1440 by any working minute whose local hour is 00 to 03, and decremented on every
         * recorded minute. The night shift therefore stays active for about 24 hours after the
         * last such minute.
         */
        int countdown = 0;              // Used to keep track when a night shift has completed

        WTDNightShift()
        {

        }

        boolean getNightShiftActive()
        {
            return countdown > 0;
        }

        int getTimeWorking() {
            int twoShiftMins = 14 * 60;     // 14 hours
            int workingMins = 0;

            // Starts at minute, the slot cleared at the end of the last newMinute, and walks back
            // 840 slots. The result is in seconds, so 600 working minutes gives 36,000.
            int getMin = minute;
            // Scan back over the last 14 rolling hours and count the working minutes
            for (int i = 0; i < twoShiftMins; i++) {
                if (working24Hrs[getMin]) {
                    workingMins++;
                }
                getMin--;
                if (getMin < 0) {
                    getMin = working24Hrs.length - 1;
                }
            }
            return workingMins * 60;
        }

        void newMinute(boolean working, long nowInMillis)
        {
            // Work between 00:00 and 04:00 marks a night shift for the next 24 hours
            if (working) {
                // Calendar.getInstance uses the device's default time zone, unlike the GMT
                // calendars used for the day and week boundaries.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(nowInMillis);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                if (hour >= 0 && hour < 4) {
                    countdown = 24 * 60;
                }
            }
            // Writes the current slot, advances, and then clears the next slot so it holds no flag
            // from 24 hours earlier until it is written.
            working24Hrs[minute] = working;
            minute++;
            if (minute >= working24Hrs.length) {
                minute = 0;
            }
            working24Hrs[minute] = false;
            // The countdown keeps decrementing past 0 and can go negative; getNightShiftActive
            // only tests for a value above 0.
            countdown--;
        }
    }

	private WTDAverageWeek wtdAverageWeek;
    private WTDNightShift wtdNightShift;
    private boolean wtdEnable;
    private boolean wtdUseNightShift;
    private boolean wtdUseAverageWeek;

    /**
     * Each setter loads updatePlanner with this count, and getIdle takes one off per non-idle
     * call, so three calls must pass before getIdle can report idle.
     */
    private final int PLANNER_UPDATE_COUNT = 3;     // For adjusting update planner at initialisation
    private int updatePlanner;                      // adjusted to allow for calculations to settle



    // Properties

	private int timeOfDay;                          // Milliseconds since the last daily or weekly rest
	/**
	 * lastParseTime is the epoch time in milliseconds up to which time has been counted;
	 * updateTimeSteps advances it in slices of at most a minute. lastParseMin is the start of the
	 * minute being applied: updateCounters advances it, and rows are stored with it.
	 */
	private long lastParseTime;                     // Time of last parse
	private long lastParseMin;
	/**
	 * Times of the next GMT minute, day and week boundaries. The week boundary is Monday 00:00
	 * GMT.
	 */
	private long nextParseMin;						// Once Minute passes, repeat for additional minutes
	private long nextParseDay;						// Once Day passes, repeat for additional days
	private long nextParseWeek;						// Once Week passes, repeat for additional weeks
	
	/**
	 * The counters below hold remaining milliseconds and can go below zero. The getters divide by
	 * 1000 and clamp at 0.
	 */
	private long contDriveTime;                     // Milliseconds remaining before continuous drive time is used up
	/**
	 * contRestTime accumulates break minutes, from rest and from POA breaks, since work last
	 * resumed. updateBreak or restEnded zeroes it.
	 */
	private long contRestTime;						// Milliseconds when continuous rest was taken
	private boolean contSplitBreakComplete;			// Denotes if the first part of a split continuous rest break is complete
	
	/**
	 * dailyDriveTimeExt tracks the 10 hour allowance alongside the 9 hour dailyDriveTime.
	 * getDailyDriveTimeRemaining chooses between them using dailyDriveTimeExtCount.
	 */
	private int dailyDriveTimeExt;                  // Milliseconds remaining of the extended daily driving time
    private long dailyDriveTime;                    // Milliseconds remaining before daily driving time is used up
	private int dailyDriveTimeExtCount;				// Count of extended daily drive time
    private long fixedWeeklyDriveTime;				// Milliseconds of driving remaining in the fixed week
    private long fixedFortnightlyDriveTime;			// Milliseconds of driving remaining in the fixed fortnight
    private int extendedDayThreshold;		        // Counts Days rather than milliseconds
	
	/**
	 * dailyRestTime is 11 h, or 9 h once the first part of a split rest is done.
	 */
	private long dailyRestTime;						// Milliseconds remaining to take daily rest
	private int dailyRestReducedCount;			    // Count of reduced daily rests
	/**
	 * An int is enough here: 144 h is 518,400,000 ms.
	 */
	private int weeklyRestDueTime;  					// Milliseconds before weekly rest required
    private long dailyReducedRestTime;             // Milliseconds remaining to take reduced daily rest
    private boolean dailySplitBreakComplete;		// Denotes if the first part of a split daily rest is complete

    private long weeklyRestTime;					// Milliseconds remaining to take full weekly rest
	private long weeklyReducedRestTime;				// Milliseconds remaining to take reduced weekly rest
    /**
     * restStartedTime is the timeOfDay at which the current rest began. The validity and
     * split-rest checks use it to judge whether the rest started in time.
     */
    private int restStartedTime;					// Time of day when the current rest started
	private RestAlarm restAlarm;
	/**
	 * reducedWeeklyRestAllowed comes from the preference, and also from the stored rest flags
	 * during replay.
	 */
	private boolean reducedWeeklyRestAllowed;

    /**
     * These counters are in milliseconds, and restEnded restores them after daily and weekly
     * rests.
     */
    private long wtdContWorkTime;                   // Continuous work time remaining before a break required
    private long wtdShift6To9Time;				    // Daily working time 6 to 9 hours
    private long wtdShift9PlusTime;					// Daily working time  > 9 hours
    private long wtdWeekWorkTime;					// Working time remaining in the fixed week
    /**
     * wdtTotalRestTime is the rest credited in whole MIN_BREAK blocks since the last daily or
     * weekly rest.
     */
    private long wdtTotalRestTime;                  // Rolling total of rest time for work time calculations

    /**
     * multiManningEnabled applies to the current shift. multiManningEnabledNextShift is staged
     * during a long rest and moved across at the first activity of the next shift.
     */
    private boolean multiManningEnabled;
    private boolean multiManningEnabledNextShift;
    private Compensation compensation;
    /**
     * Claim choices for the current rest. The getters add the owed amounts to the rest
     * requirements, and the choices are cleared when the rest ends.
     */
    private boolean takeComp1ThisRestPeriod;
    private boolean takeComp2ThisRestPeriod;

	/**
	 * driverActivity is the activity applied to counted minutes; newDriverActivity is the latest
	 * one requested. They differ until Rule038 and Rule042 let the change through at a minute
	 * boundary.
	 */
	private DriverActivity driverActivity;
	private DriverActivity newDriverActivity;
	/**
	 * Reset to 0 on every applied change, including POA_REST to RESTING, and grows by a minute for
	 * each counted minute.
	 */
	private long driverActivityDuration;            // Amount of time in the current activity

    private float gpsSwitchPercent;
    private DriverActivity gpsSwitchActivity;

    /**
     * lastRowID is the rowId of the last row replayed. rowIDAtStartOfShift is the rowId of the
     * current shift's first non-rest row, or -1 until one is known; enableMultiManning rewrites
     * its flags.
     */
    private int lastRowID;                          // rowid for most recent action
    private int rowIDAtStartOfShift;                // rowid for activity at start of shift. Used to update for multi manning

    /**
     * updatingFromDB is set while stored rows are replayed, and bringingUpToDate during the
     * catch-up to now. While either is set, no rows are written or deleted.
     */
    private boolean updatingFromDB;
    private boolean bringingUpToDate;
    private boolean initialised;

	/**
	 * setReset sets these, and the next update acts on them.
	 */
	private boolean softReset;
	private boolean hardReset;
    private int speed;

	private final Context context;
	/**
	 * maxLogSize is the length of history kept, in milliseconds, or -1 to keep every row.
	 */
	private long maxLogSize;

    private Rule038 rule038;
    private Rule042 rule042;


    /**
     * Bit flags stored with rows. Rest rows carry the first four, and a shift's first non-rest row
     * carries MULTI_MANNING_ENABLED. Flags combine with |, so reduced weekly rest allowed plus
     * claim 1 gives 0x3.
     */
    public static class ActivityFlags
    {
        public final static int REST_WEEKLY_REDUCED_ENABLED = 0x1;
        public final static int CLAIM_COMP1 = 0x2;
        public final static int CLAIM_COMP2 = 0x4;
        public final static int REST_HOLIDAY_PERIOD = 0x8;
        public final static int MULTI_MANNING_ENABLED = 0x10;
    }
	
	
	/**
	 * Set by openDB and cleared by closeDB. While it is null nothing is stored, pruned or
	 * replayed.
	 */
	private DataBackup dataBackup = null;
	
	// Constructor
	EUDriveTime(Context c)
	{
		// context may be null, in which case no preferences are read and openDB creates no store.
		context = c;
		initialise();
	}

	
	private synchronized void initialise()
	{
		// Resets every counter to its full allowance, as if a weekly rest had just ended. The
		// constructor calls it, and so does update at the start of each reset.
		lastParseTime = 0;
		lastParseMin = 0;
		nextParseMin = 0;
		nextParseDay = 0;
		nextParseWeek = 0;

        driverActivity = DriverActivity.RESTING;
        newDriverActivity = driverActivity;
        driverActivityDuration = 0L;
		gpsSwitchPercent = 0;
		gpsSwitchActivity = DriverActivity.OTHER;

        contDriveTime = MaxDriveTimes.CONT_DRIVING;
		contRestTime = 0;
		contSplitBreakComplete = false;

		dailyDriveTime = MaxDriveTimes.DAILY_DRIVING;
		dailyDriveTimeExt = MaxDriveTimes.DAILY_DRIVING_EXT;
		dailyDriveTimeExtCount = 0;
		extendedDayThreshold = 0;
		
		// For 11 hr daily rests
		dailyRestTime = RestResetTimes.DAILY_SINGLE_BREAK;
		dailyReducedRestTime = RestResetTimes.REDUCED_DAILY_SINGLE_BREAK;
		dailySplitBreakComplete = false;
		
		weeklyRestTime = RestResetTimes.WEEKLY_SINGLE_BREAK;
		weeklyReducedRestTime = RestResetTimes.WEEKLY_REDUCED_BREAK;
		fixedWeeklyDriveTime = MaxDriveTimes.FIXED_WEEKLY_DRIVING;
		fixedFortnightlyDriveTime = MaxDriveTimes.FIXED_FORTNIGHTLY_DRIVING;
		
		dailyRestReducedCount = 0;
		weeklyRestDueTime = RestDueTimes.WEEKLY_REST_DUE_TIME; // Effectively last weekly rest was 6 days * 24 hours ago
		timeOfDay = 0;
		restStartedTime = 0;
		
		restAlarm = RestAlarm.None;
		reducedWeeklyRestAllowed = false;

        compensation = new Compensation();
        takeComp1ThisRestPeriod = false;
        takeComp2ThisRestPeriod = false;

        multiManningEnabled = false;
        multiManningEnabledNextShift = false;
        rowIDAtStartOfShift = -1;
        lastRowID = 0;

        rule038 = new Rule038();
        rule042 = new Rule042();

        speed = -2;                         // N/A

        maxLogSize = -1;			// default to never delete
		updatingFromDB = false;
        bringingUpToDate = false;
		initialised = false;
        hardReset = false;
        softReset = false;

        wtdContWorkTime = MaxWTDTimes.CONT_WORKING;
        wtdShift6To9Time = MaxWTDTimes.SHIFT_6_TO_9;
        wtdShift9PlusTime = MaxWTDTimes.SHIFT_9_PLUS;
        wtdWeekWorkTime = MaxWTDTimes.FIXED_WEEKLY_WORKING;
        wtdNightShift = new WTDNightShift();
        wtdAverageWeek = new WTDAverageWeek();
        wtdEnable = false;
        wtdUseNightShift = false;
        wtdUseAverageWeek = false;
        wdtTotalRestTime = 0;

        // Starts with a settle count so getIdle reports busy for the first few calls.
        updatePlanner = PLANNER_UPDATE_COUNT;

        // Runs last so preference values override the defaults above; its setters also reload
        // updatePlanner.
        reloadPrefs();

    }

    private boolean isInSameWeek(long currentTime, long previousTime)
    {
        // Truncates both times to Monday 00:00 GMT of their own week and compares the results.
        // Sunday 23:59 and the following Monday 00:01 GMT are therefore in different weeks.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        long currentWeek = calendar.getTimeInMillis();

        calendar.setTimeInMillis(previousTime);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        return (currentWeek == calendar.getTimeInMillis());
    }

	private void restoreFromDatabase()
	{
		Cursor rows = null;
		long limit;
		long now;
		long startFrom;
		boolean updated = false;
		
		// Rounded down to a whole second.
		now = System.currentTimeMillis() / 1000 * 1000;
		// Replay at most the last 26 weeks of stored activities
		limit = now - 26L * TimeDefs.WEEK;
		// If getDateBefore returns a positive time, reading starts after it; otherwise every
		// stored row is read.
		startFrom = dataBackup.getDateBefore(limit);
		if (startFrom > 0) {
			rows = dataBackup.getRowsAfter(startFrom);
		} else {
			rows = dataBackup.getAllRows();
		}
		
		try
		{
			if (rows.moveToFirst()) {
				updatingFromDB = true;
		        
		        while (rows.isAfterLast() == false) {
		            try {
		                int activity = rows.getInt(rows.getColumnIndexOrThrow("Activity"));
		                long time = rows.getLong(rows.getColumnIndexOrThrow("StartDate"));
		                // Rows older than the limit are applied as if they started at the limit,
		                // so replay never begins more than 26 weeks back.
		                if (time < limit) {
		                	time = limit;
		                }
		                int flags = rows.getInt(rows.getColumnIndexOrThrow("Flags"));
		                // The first non-rest row is taken as the shift start until updateActivity
		                // replaces it.
		                if (rowIDAtStartOfShift == -1) {     // haven't yet been on duty
                            if (activity != DriverActivity.RESTING.value) {
                                this.rowIDAtStartOfShift = rows.getInt(rows.getColumnIndexOrThrow("rowId"));
                            }
                        }
                        // The first call counts the previous activity up to this row's start.
                        // setDriverActivity then requests the row's activity, and the second call
                        // at the same time counts nothing but lets Rule038 see the change, as it
                        // would live.
                        updateRule038(time);
                        setDriverActivity(DriverActivity.fromInteger(activity));
                        updateRule038(time);
                        this.lastRowID = rows.getInt(rows.getColumnIndexOrThrow("rowId"));
                        // Flags on a rest row restore that rest's choices before time runs through
                        // it, so restEnded sees them when the next row ends the rest.
                        if (activity == DriverActivity.RESTING.value) {
                            reducedWeeklyRestAllowed = ((flags & ActivityFlags.REST_WEEKLY_REDUCED_ENABLED) != 0);
                            takeComp1ThisRestPeriod = ((flags & ActivityFlags.CLAIM_COMP1) != 0);
                            takeComp2ThisRestPeriod = ((flags & ActivityFlags.CLAIM_COMP2) != 0);
                            wtdAverageWeek.holidayPeriod = ((flags & ActivityFlags.REST_HOLIDAY_PERIOD) != 0);
                        }
                        updated = true;
                    } catch (Exception e) {
                        // Skip rows that can't be read
                    }
                    rows.moveToNext();
                }
                // After replay, time is advanced to the current second with bringingUpToDate set,
                // so storage is still left untouched.
                updatingFromDB = false;
				bringingUpToDate = true;
		        updateRule038(System.currentTimeMillis() / 1000 * 1000);		// bring up to now
                bringingUpToDate = false;
            }
            if (context != null) {
                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The preference replaces the value restored from the last replayed rest row.
                setReducedWeeklyRestAllowed(sharedPrefs.getBoolean("enable_reduced_weekly_rest", true));
            }
		} catch (Exception e) {
			// Database error, ignore
		}
        if (rows != null) {
	        rows.close();
	    }

        // If no row was applied, the state starts resting at now, and one RESTING row is stored at
        // lastParseTime so later replays have a starting point.
        if (!updated) {
			// Force to 'resting'. 
			updatingFromDB = true;
			setDriverActivity(DriverActivity.RESTING);
			updateRule038(System.currentTimeMillis() / 1000 * 1000);		// bring up to now
			dataBackup.storeAtTime(driverActivity, lastParseTime, 0);
			updatingFromDB = false;
		}
	}
	
	// Adjust continuous break times once a break has ended
	private void updateBreak()
	{
		// Skip while still on a break, or if no break time has been recorded
        if (isResting(driverActivity) || isOnPOABreak(driverActivity, driverActivityDuration) || contRestTime <= 0) {
            return;
        }
        // Runs on every counted minute and returns early while a break is still running or no
        // break has been recorded. When work resumes after a break and either continuous counter
        // has been used, a full break resets driving. A partial break can complete the first part
        // of a split: 20 minutes of rest leaves 1,500 s of the 2,700 s required, which is at most
        // 1,800, so the next break needs only 30 minutes.
        if (contDriveTime != MaxDriveTimes.CONT_DRIVING || wtdContWorkTime != MaxWTDTimes.CONT_WORKING) {
            if (getContRestRemaining() <= 0) {
                contDriveTime = MaxDriveTimes.CONT_DRIVING;
                contSplitBreakComplete = false;
            } else {
                if (getContRestRemaining() <= RestResetTimes.CONT_SPLIT_BREAK_2 / 1000) {
                    contSplitBreakComplete = true;
                }
            }
            if (contRestTime >= WTDBreakTimes.MIN_BREAK) {
                wtdContWorkTime = MaxWTDTimes.CONT_WORKING;        // Any break of at least MIN_BREAK resets continuous working
            }
            // Credits whole MIN_BREAK blocks only, so a 44 minute break adds 30 minutes.
            wdtTotalRestTime += ((contRestTime / WTDBreakTimes.MIN_BREAK) * WTDBreakTimes.MIN_BREAK);
        }
        // Zeroed even when neither counter was used, so a break taken before any work is credited
        // nothing.
        contRestTime = 0;
	}

    // Steps the time forward a minute at a time and marks the minute, day and week boundaries
    private void updateTimeSteps(DriverActivity activity, long curTime)
    {
        // The first call only sets markers: seconds are zeroed, the next minute is one minute on,
        // the next day is the following midnight GMT and the next week is the following Monday
        // 00:00 GMT. No time is counted on this call.
        if (lastParseTime == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.setTimeInMillis(curTime);
            calendar.set(Calendar.SECOND, 0);
            lastParseTime = calendar.getTimeInMillis();
            lastParseMin = lastParseTime;               // Marks the last occured minute
            nextParseMin = lastParseTime + TimeDefs.MIN;
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            nextParseDay = calendar.getTimeInMillis() + TimeDefs.DAY;
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            nextParseWeek = calendar.getTimeInMillis() + TimeDefs.WEEK;
        } else {
            while (lastParseTime < curTime) {
                int span;

                boolean minuteBoundary = false;
                boolean dayBoundary = false;
                boolean weekBoundary = false;

                // Each pass covers at most one minute. From 10:00:00 to 10:02:30 the slices are
                // 60,000, 60,000 and 30,000 ms, and only the first two cross a minute boundary.
                span = (int) Math.min(curTime - lastParseTime, TimeDefs.MIN);
                lastParseTime += span;
                if (lastParseTime >= nextParseMin) {
                    nextParseMin += TimeDefs.MIN;
                    minuteBoundary = true;
                }
                if (lastParseTime >= nextParseDay) {
                    nextParseDay += TimeDefs.DAY;
                    dayBoundary = true;
                }
                if (lastParseTime >= nextParseWeek) {
                    nextParseWeek += TimeDefs.WEEK;
                    weekBoundary = true;
                    // Pruning happens once per week boundary and only in live updates. It deletes
                    // rows more than maxLogSize before lastParseMin.
                    if (maxLogSize != -1) {
                        if ((dataBackup != null) && (!updatingFromDB) && (!bringingUpToDate)) {
                            dataBackup.deleteRowsBefore(lastParseMin - maxLogSize);
                        }
                    }
                }
                updateRule042(activity, span, minuteBoundary, dayBoundary, weekBoundary, curTime);
            }
        }
    }

    private void updateRule042(DriverActivity activity, int span, boolean minuteBoundary, boolean dayBoundary, boolean weekBoundary, long curTime)
    {
        // Keeps the longest single slice per activity within the minute, not the sum. Each call
        // passes one activity, so a minute split across calls goes to the larger slice: 25,000 ms
        // of DRIVING then 35,000 ms of OTHER gives OTHER.
        switch (activity)
        {
            case DRIVING:
                if (span > rule042.timeDriving) {
                    rule042.timeDriving = span;
                }
                break;
            case RESTING:
                if (span > rule042.timeRest) {
                    rule042.timeRest = span;
                }
                break;
            case OTHER:
                if (span > rule042.timeOther) {
                    rule042.timeOther = span;
                }
                break;
            case POA_REST:
                if (span > rule042.timePOA) {
                    rule042.timePOA = span;
                }
                rule042.daPOA = DriverActivity.POA_REST;
                break;
            case POA_OTHER:
                if (span > rule042.timePOA) {
                    rule042.timePOA = span;
                }
                rule042.daPOA = DriverActivity.POA_OTHER;
                break;
        }
        // At the boundary the winning activity is applied to the whole minute. If nothing was
        // recorded in the minute, no minute is counted.
        if (minuteBoundary) {
            DriverActivity longest = rule042.getLongestActivity();
            if (longest != null) {
                updateActivity(longest, dayBoundary, weekBoundary, curTime);
            }
            rule042.timeDriving = 0;
            rule042.timeRest = 0;
            rule042.timeOther = 0;
            rule042.timePOA = 0;
        }
    }

    private void updateActivity(DriverActivity activity, boolean dayBoundary, boolean weekBoundary, long curTime)
    {
        // Only a real change is handled here. A change between two resting states, such as
        // POA_REST to RESTING, skips restEnded and restStarted but still resets the activity
        // duration.
        if (activity != driverActivity) {
            if (isResting(driverActivity)) {
                if (!isResting(activity)) {
                    // restEnded applies the resets the rest has earned and returns the flags
                    // describing that rest.
                    int flags = restEnded(curTime);
                    if ((dataBackup != null) && (!updatingFromDB) && (!bringingUpToDate)) {
                        // Flags go onto the last stored row, which is the rest that just ended.
                        // Nothing is written during replay or the catch-up to now, because those
                        // rows already carry their flags.
                        dataBackup.updateLastRowFlags(flags);
                    }
                    // A claim applies to one rest only.
                    takeComp1ThisRestPeriod = false;
                    takeComp2ThisRestPeriod = false;
                }
            } else {
                if (isResting(activity)) {
                    // Records the timeOfDay at which the rest begins.
                    restStarted();
                }
            }
            driverActivity = activity;
            driverActivityDuration = 0L;
            // During replay and the catch-up to now, a non-rest activity at timeOfDay 0 is the first
            // activity after a completed daily or weekly rest. The row being applied (lastRowID)
            // becomes the shift start, and its stored flag decides multi-manning for the shift.
            if ((dataBackup != null) && (updatingFromDB || bringingUpToDate) && (timeOfDay == 0) && (driverActivity != DriverActivity.RESTING)) {
                rowIDAtStartOfShift = lastRowID;
                multiManningEnabled = false;
                try (Cursor cursor = dataBackup.getRowAtRowId(rowIDAtStartOfShift)) {
                    cursor.moveToFirst();
                    if ((cursor.getInt(cursor.getColumnIndexOrThrow("Flags")) & ActivityFlags.MULTI_MANNING_ENABLED) != 0) {
                        multiManningEnabled = true;
                    }
                } catch (Exception e) {
                }
            }
            // Live changes are stored. At a shift's first activity, a staged multi-manning choice
            // is applied and marked on the new row; otherwise multi-manning is switched off for
            // the new shift.
            if ((dataBackup != null) && (!updatingFromDB) && (!bringingUpToDate)) {
                int flags = 0;
                if ((timeOfDay == 0) && (driverActivity != DriverActivity.RESTING)) {
                    // Beginning of a new shift, ensure multi manning not set by default
                    if (multiManningEnabledNextShift) {
                        multiManningEnabledNextShift = false;
                        multiManningEnabled = true;
                        flags = ActivityFlags.MULTI_MANNING_ENABLED;
                    } else {
                        multiManningEnabled = false;
                    }
                }
                dataBackup.storeAtTime(driverActivity, lastParseMin, flags);
                if ((timeOfDay == 0) && (driverActivity != DriverActivity.RESTING)) {
                    // Keeps the rowId of the row just stored as the shift start, so
                    // enableMultiManning can later rewrite its flags.
                    rowIDAtStartOfShift = dataBackup.getLastRowId();
                }
            }
        }
        updateBreak(); // Check if a break has just ended
        // updateBreak runs before updateCounters adds this minute, so a break is closed out on the first
        // non-rest minute using only the rest minutes already counted.
        updateCounters(dayBoundary, weekBoundary);
    }

    private void updateCounters(boolean dayBoundary, boolean weekBoundary)
    {
        // Incremented before the activity checks, so isOnPOABreak sees a duration that already
        // includes this minute.
        driverActivityDuration += TimeDefs.MIN;
        if (weekBoundary) {
            // At a week boundary the fortnight counter becomes the unused weekly allowance plus 34
            // h, which is 90 h minus last week's driving. With 20 h driven, 36 h of the weekly
            // allowance is unused, so the new week starts with 70 h. The extended-day count and
            // the compensation week flag are reset too.
            fixedFortnightlyDriveTime = (fixedWeeklyDriveTime + MaxDriveTimes.FIXED_FORTNIGHTLY_DRIVING) - MaxDriveTimes.FIXED_WEEKLY_DRIVING;
            fixedWeeklyDriveTime = MaxDriveTimes.FIXED_WEEKLY_DRIVING;
            dailyDriveTimeExtCount = 0;                                         // Number of extended days in the current fixed week
            compensation.fixedWeekComplete();
            wtdWeekWorkTime = MaxWTDTimes.FIXED_WEEKLY_WORKING;
        }
        if (dayBoundary) {
            // newDay runs before this minute is recorded, so the minute lands in the new day.
            wtdAverageWeek.newDay();
        }
        // A rest minute counts down every rest requirement at once; restEnded later decides which
        // one was met.
        if (isResting(driverActivity)) {
            contRestTime += TimeDefs.MIN;
            dailyRestTime -= TimeDefs.MIN;
            dailyReducedRestTime -= TimeDefs.MIN;
            weeklyRestTime -= TimeDefs.MIN;
            weeklyReducedRestTime -= TimeDefs.MIN;
            wtdNightShift.newMinute(false, lastParseTime);
            wtdAverageWeek.newMinute(false);
        } else if (isOnPOABreak(driverActivity, driverActivityDuration)) {
            contRestTime += TimeDefs.MIN;
        } else {
            switch (driverActivity) {
                case DRIVING:
                    contDriveTime -= TimeDefs.MIN;
                    dailyDriveTime -= TimeDefs.MIN;
                    dailyDriveTimeExt -= TimeDefs.MIN;
                    fixedWeeklyDriveTime -= TimeDefs.MIN;
                    fixedFortnightlyDriveTime -= TimeDefs.MIN;
                    // Driving also counts as working time
                case OTHER:
                    wtdContWorkTime -= TimeDefs.MIN;
                    wtdShift6To9Time -= TimeDefs.MIN;
                    wtdShift9PlusTime -= TimeDefs.MIN;
                    wtdWeekWorkTime -= TimeDefs.MIN;
                    wtdNightShift.newMinute(true, lastParseTime);
                    wtdAverageWeek.newMinute(true);
                    break;
                // POA_OTHER outside a break counts toward the average week but not as night
                // working. POA_REST minutes never reach this switch because isResting covers them.
                case POA_OTHER:
                    wtdNightShift.newMinute(false, lastParseTime);
                    wtdAverageWeek.newMinute(true);
                    break;
            }
        }
        // These advance on every minute, rest included; only restEnded and initialise zero
        // timeOfDay.
        weeklyRestDueTime -= TimeDefs.MIN;
        timeOfDay += TimeDefs.MIN;
        lastParseMin += TimeDefs.MIN;
    }

    private boolean isOnPOABreak(DriverActivity da, long daDuration)
    {
        // The boundary is inclusive. Under multi-manning, a POA_OTHER minute at 45 minutes of
        // duration is still a break; from 46 minutes it counts as POA_OTHER.
        return ((multiManningEnabled) && (da == DriverActivity.POA_OTHER) && (daDuration <= RestResetTimes.CONT_SINGLE_BREAK));
    }

    private boolean isResting(DriverActivity da)
    {
        // POA_REST counts as rest in every counter and every transition.
        return ((da == DriverActivity.RESTING) || (da == DriverActivity.POA_REST));
    }
	
	// Public methods
	
	public synchronized EUDriveTime copy(EUDriveTime d)
	{
		// Copies all state into d, writing into d's existing nested objects, so d must be a
		// constructed instance; d keeps its own context and dataBackup. The assignments at the end
		// clear d's replay, reset and planner state and turn off its log pruning.
		d.lastParseTime = this.lastParseTime;
		d.lastParseMin = this.lastParseMin;
		d.nextParseMin = this.nextParseMin;
		d.nextParseDay = this.nextParseDay;
		d.nextParseWeek = this.nextParseWeek;

		d.driverActivity = this.driverActivity;
		d.newDriverActivity = this.newDriverActivity;
        d.driverActivityDuration = this.driverActivityDuration;
        d.gpsSwitchPercent = this.gpsSwitchPercent;
        d.gpsSwitchActivity = this.gpsSwitchActivity;

		d.contDriveTime = this.contDriveTime;
		d.contRestTime = this.contRestTime;
        d.contSplitBreakComplete = this.contSplitBreakComplete;

        d.extendedDayThreshold = this.extendedDayThreshold;
		d.dailyDriveTimeExtCount = this.dailyDriveTimeExtCount;
		d.dailyDriveTime = this.dailyDriveTime;
		d.dailyDriveTimeExt = this.dailyDriveTimeExt;
		d.dailyRestTime = this.dailyRestTime;
		d.dailyReducedRestTime = this.dailyReducedRestTime;
        d.dailySplitBreakComplete = this.dailySplitBreakComplete;

        d.weeklyRestTime = this.weeklyRestTime;
		d.weeklyReducedRestTime = this.weeklyReducedRestTime;
		d.fixedWeeklyDriveTime = this.fixedWeeklyDriveTime;
		d.fixedFortnightlyDriveTime = this.fixedFortnightlyDriveTime;

		d.dailyRestReducedCount = this.dailyRestReducedCount;
		d.weeklyRestDueTime = this.weeklyRestDueTime;
		d.timeOfDay = this.timeOfDay;
		d.restStartedTime = this.restStartedTime;
        d.restAlarm = this.restAlarm;	

		d.reducedWeeklyRestAllowed = this.reducedWeeklyRestAllowed;
        d.compensation = this.compensation.copy(d.compensation);
        d.takeComp1ThisRestPeriod = this.takeComp1ThisRestPeriod;
        d.takeComp2ThisRestPeriod = this.takeComp2ThisRestPeriod;

        d.multiManningEnabled = this.multiManningEnabled;
        d.multiManningEnabledNextShift = this.multiManningEnabledNextShift;
        d.rowIDAtStartOfShift = this.rowIDAtStartOfShift;
        d.lastRowID = this.lastRowID;

        d.rule038.bRuleActive = this.rule038.bRuleActive;
        d.rule038.timeChangedToOther = this.rule038.timeChangedToOther;
        d.rule038.lastUpdateTime = this.rule038.lastUpdateTime;

        d.rule042.timeDriving = this.rule042.timeDriving;
        d.rule042.timeRest = this.rule042.timeRest;
        d.rule042.timeOther = this.rule042.timeOther;
        d.rule042.timePOA = this.rule042.timePOA;
        d.rule042.daPOA = this.rule042.daPOA;

        d.wtdContWorkTime = this.wtdContWorkTime;
        d.wtdShift6To9Time = this.wtdShift6To9Time;
        d.wtdShift9PlusTime = this.wtdShift9PlusTime;
        d.wtdWeekWorkTime = this.wtdWeekWorkTime;
        d.wdtTotalRestTime = this.wdtTotalRestTime;
        System.arraycopy(this.wtdNightShift.working24Hrs, 0, d.wtdNightShift.working24Hrs, 0, this.wtdNightShift.working24Hrs.length);
        d.wtdNightShift.minute = this.wtdNightShift.minute;
        d.wtdNightShift.countdown = this.wtdNightShift.countdown;

        System.arraycopy(this.wtdAverageWeek.workingDays, 0, d.wtdAverageWeek.workingDays, 0, this.wtdAverageWeek.workingDays.length);
        d.wtdAverageWeek.holidayPeriod = this.wtdAverageWeek.holidayPeriod;
        d.wtdAverageWeek.day = this.wtdAverageWeek.day;
        d.wtdAverageWeek.referencePeriod = this.wtdAverageWeek.referencePeriod;
        d.wtdAverageWeek.initialised = this.wtdAverageWeek.initialised;
        d.wtdAverageWeek.startAverage = this.wtdAverageWeek.startAverage;

        d.wtdEnable = wtdEnable;
        d.wtdUseNightShift = wtdUseNightShift;
        d.wtdUseAverageWeek = wtdUseAverageWeek;
        
        // These are not copied 
		d.updatingFromDB = false;
        d.bringingUpToDate = false;
		d.initialised = false;
        d.speed = 0;
        d.hardReset = false;
        d.softReset = false;
        d.maxLogSize = -1;
        d.updatePlanner = 0;
        
        return d;
	}
	
	public synchronized DriverActivity getDriverActivity()
	{
		// Returns the requested activity, which may not yet be applied to counted minutes (see
		// getTimeCurrentMode).
		return newDriverActivity;
	}
	
	// Takes the current time in milliseconds
	public synchronized void update(long millis) 
	{
		// Must completely refresh if a reset required
		if (hardReset || softReset) {
            // Captured before initialise clears them. After replay, a soft reset re-requests the
            // activity that was pending before the reset; a hard reset keeps whatever the replay
            // left.
            boolean wasSoftReset = softReset;
            DriverActivity oldActivity = newDriverActivity;

            initialise();
            if (dataBackup != null) {
                restoreFromDatabase();
            }
            if (wasSoftReset) { // restore previous activity
                setDriverActivity(oldActivity);
            }
        }
        // Then advances to millis, unless Rule038 holds the time back.
        updateRule038(millis);
	}

    // Checks for breach of rule 038
    public synchronized void updateRule038(long curTime)
    {
        // The hold arms only when DRIVING is applied and OTHER is requested. While it is armed no
        // time is counted, and lastUpdateTime follows each curTime.
        if (!rule038.bRuleActive) {
            if ((driverActivity == DriverActivity.DRIVING) && (newDriverActivity == DriverActivity.OTHER)) {
                rule038.bRuleActive = true;
                rule038.timeChangedToOther = curTime;
            }
        } else {        // Check for breach
            if (newDriverActivity == DriverActivity.DRIVING) {
                // Not tampering, process as correctly signaled
                updateTimeSteps(DriverActivity.OTHER, rule038.lastUpdateTime);
                // For example, armed at t0, with OTHER updates at t0+30 s and t0+60 s and DRIVING
                // requested at t0+90 s: time up to t0+60 s is counted as OTHER, then the call
                // below counts from there to t0+90 s as DRIVING.
                rule038.bRuleActive = false;
            } else {
                // Two minutes is 120,000 ms with debugReduce at 1.
                if (curTime - rule038.timeChangedToOther < (2 * TimeDefs.MIN / debugReduce)) {
                    // We have only changed from driving to other for a short time - check next change state
                    if (newDriverActivity == DriverActivity.RESTING) {
                        // we are a definitely just stopping to signal we need a rest so cosider correct signalling
                        rule038.bRuleActive = false;
                    } else {
                        if ((newDriverActivity == DriverActivity.POA_REST) || (newDriverActivity == DriverActivity.POA_OTHER)) {
                            // If we are in a POA state, we are *probably* just changing state without signalling
                            rule038.bRuleActive = false;
                        }
                        // anything else keeps the rule active
                    }
                } else {
                    // Changed from driving to other for long enough - treat as correctly signalled
                    rule038.bRuleActive = false;
                }
            }
        }
        // When a hold ends in this call, all held time up to curTime is counted as
        // newDriverActivity; after three minutes of OTHER, the whole span counts as OTHER.
        if (!rule038.bRuleActive) {
            updateTimeSteps(newDriverActivity, curTime);
        } else {
            rule038.lastUpdateTime = curTime;
        }
        // initialised becomes true only after an update outside replay and catch-up; setReset
        // clears it.
        if ((!updatingFromDB) && (!bringingUpToDate)) {
            initialised = true;
        }
    }
	
	// Must call before destroying
	public void closeDB()
	{
		// Set to null so later calls skip storage.
		if (dataBackup != null) {
			dataBackup.closeDB();
			dataBackup = null;
		}
	}
	
	// Should call this before using the database
	public void openDB()
	{
		if (context != null) {
			// Each call creates a new store object.
			dataBackup = new DataBackup(context);
			dataBackup.openDB();
		}
	}
	
	// Loads all data from a backup .db file at the given URI
    // Then flags a hard reset
	public synchronized boolean restoreDBFromURI(Uri uri)
	{
		boolean result = false;
		
		if (context != null) {
			// Expects openDB to have been called. The store is closed around the file copy and
			// reopened, then a hard reset is flagged so the next update replays the restored rows.
			dataBackup.closeDB();
			result = dataBackup.restoreDBFromURI(uri);
			dataBackup.openDB();
			setReset(true);			// Flag a hard reset required and restore data from the new database
        }
		return result;
	}
	
	// Saves all data as a backup .db file
	// Returns true if successful
	public synchronized boolean backupDB()
	{
		boolean result = false;
		
		if (context != null) {
			// Same close, copy and reopen sequence as restoreDBFromURI, but with no reset because
			// the stored rows do not change.
			dataBackup.closeDB();
			result = dataBackup.backupDB();
			dataBackup.openDB();
		}
		return result;
	}

    // Saves all data as a backup .db file to the given URI
    // Returns true if successful
    public synchronized boolean backupDBToURI(Uri uri)
    {
        boolean result = false;

        if (context != null) {
            dataBackup.closeDB();
            result = dataBackup.backupDBToURI(uri);
            dataBackup.openDB();
        }
        return result;
    }
	
	public synchronized void setSpeed(int speed)
	{
		this.speed = speed;
	}
	
	public synchronized void setDriverActivity(DriverActivity activity)
	{
        // Only records the request; it takes effect through updateRule038 at the next update.
        this.newDriverActivity = activity;
	}

	public synchronized void setExtendedDayThreshold(int days)
	{
		extendedDayThreshold = days;
        updatePlanner = PLANNER_UPDATE_COUNT;
    }

	public synchronized void setGPSSwitchActivity(DriverActivity activity)
	{
        gpsSwitchActivity = activity;
    }

	public synchronized void setGPSSwitchPercent(float percent)
	{
        gpsSwitchPercent = percent;
    }

	public synchronized void setMaxLogSize(String value)
	{
		// Uses contains matching, checked in the order 13, 26, 52. Any other value, such as the
		// "never" default, keeps every row. Long arithmetic is needed because 52 weeks in
		// milliseconds exceeds an int.
		if (value.contains("weeks_13")) {
			maxLogSize = 13L * TimeDefs.WEEK;
        } else {
			if (value.contains("weeks_26")) {
				maxLogSize = 26L * TimeDefs.WEEK;
            } else {
				if (value.contains("weeks_52")) {
					maxLogSize = 52L * TimeDefs.WEEK;
                } else {
					maxLogSize = -1;
                }
			}
		}
	}

	public synchronized void setReducedWeeklyRestAllowed(boolean allowed)
	{
		this.reducedWeeklyRestAllowed = allowed;
        updatePlanner = PLANNER_UPDATE_COUNT;
    }

	public synchronized void setReset(boolean hardResetMode)
	{
		// getInitialised reports false until the next live update finishes; the reset itself runs
		// at the start of update.
		initialised = false;
		if (hardResetMode) {
            hardReset = true;
        } else {
            softReset = true;
        }
    }
	
	public synchronized RestAlarm getRestalarm()
	{	
		return restAlarm;
	}

	public synchronized void setRestAlarm(RestAlarm alarm)
	{	
		this.restAlarm = alarm;
        updatePlanner = PLANNER_UPDATE_COUNT;
    }


	public synchronized DriverActivity getGPSSwitchActivity()
	{
		return gpsSwitchActivity;
	}
    public synchronized float getGPSSwitchPercent()
    {
        return gpsSwitchPercent;
    }

    public synchronized int getSpeed()
    {
        return speed;
    }

    public synchronized boolean getInitialised()
    {
        return initialised;
    }

    public synchronized long getLastParseTime()
    {
        return lastParseTime;
    }

    public synchronized long getNextParseMin()
    {
        return nextParseMin;
    }

    // Returns true once the activity has settled and the planner needs no further updates
    public synchronized boolean getIdle()
    {
        // Idle requires the applied activity to equal both the requested one and Rule042's choice
        // for the current minute, no open Rule038 hold, and a spent settle count. Right after a
        // minute boundary Rule042 returns null, so the call is not idle. After a setter loads 3,
        // calls one to three return false and the fourth can return true.
        boolean idle = false;

        if (driverActivity == newDriverActivity && driverActivity == rule042.getLongestActivity()
                && !rule038.bRuleActive && updatePlanner == 0) {
            idle = true;
        } else {
            if (updatePlanner > 0) {
                updatePlanner--;
            }
        }
        return idle;
    }

    public synchronized boolean getTakeComp1ThisRestPeriod()
    {
        return takeComp1ThisRestPeriod;
    }

    public synchronized void setTakeComp1ThisRestPeriod(boolean take)
    {
        takeComp1ThisRestPeriod = take;
        updatePlanner = PLANNER_UPDATE_COUNT;
    }

    public synchronized boolean getTakeComp2ThisRestPeriod()
    {
        return takeComp2ThisRestPeriod;
    }

    public synchronized void setTakeComp2ThisRestPeriod(boolean take)
    {
        takeComp2ThisRestPeriod = take;
        updatePlanner = PLANNER_UPDATE_COUNT;
    }

    public synchronized int getComp1Owed()
    {
        // Seconds owed in slot 1.
        return compensation.getComp1Owed() / 1000;
    }

    public synchronized int getComp1WeeksToClaim()
    {
        // Weekly rests left before slot 1 expires: 3 minus its end count.
        return Compensation.WEEKS_TO_CLAIM - compensation.comp1EndCount;
    }

    public synchronized int getComp2Owed()
    {
        return compensation.getComp2Owed() / 1000;
    }

    public synchronized int getComp2WeeksToClaim()
    {
        return Compensation.WEEKS_TO_CLAIM - compensation.comp2EndCount;
    }

    // Returns the maximum continuous drive time
	public synchronized int getContDriveTimeMax() 			{ return (MaxDriveTimes.CONT_DRIVING / 1000); }
    // Returns the continuous driving time remaining
	public synchronized int getContDriveTimeRemaining()
	{
		// Returned in seconds. A completed break shows the full 16,200 s straight away;
		// updateBreak resets the counter itself only when work resumes.
		int driveTime = 0;
		
		// A contdriving limit reached can be reset to
		// 0 if a break is taken at the end of driving or during, but only a full break, i.e: getContRestRemaining() <= 0
		 if (getContRestRemaining() <= 0) {
			driveTime = getContDriveTimeMax();
        } else {
			driveTime = (int) (contDriveTime / 1000);
        }
        if (driveTime <= 0) {
            driveTime = 0;
        }
		return driveTime;
	}
	
	// Returns the required break time
	public synchronized int getContRestMax()
	{ 
		// 2,700 s.
		return (RestResetTimes.CONT_SINGLE_BREAK / 1000);
	}

    // Returns the break time required, shorter once the first part of a split break is complete
    private int getContRestRequired()
    {
        // 1,800 s once the first part of a split break is done, otherwise 2,700 s.
        return contSplitBreakComplete ? RestResetTimes.CONT_SPLIT_BREAK_2 / 1000 : RestResetTimes.CONT_SINGLE_BREAK / 1000;
    }

    // Returns the remaining required break time
    public synchronized int getContRestRemaining()
    {
        int breakRemaining = 0;
        int contRestValue;

        // For example, 20 minutes of rest gives 2,700 - 1,200 = 1,500 s.
        contRestValue = getContRestRequired() - (int) (contRestTime / 1000);
        if (contRestValue <= 0) {
            breakRemaining = 0;
        } else {
            breakRemaining = contRestValue;
        }
        return breakRemaining;
    }
	
	// Returns the maximum daily driving time, 10 hrs while extended days remain in the fixed week
	public synchronized int getDailyDriveTimeMax()
	{		
		// 10 h (36,000 s) while fewer than two extended days have been counted this fixed week,
		// otherwise 9 h (32,400 s).
		if (dailyDriveTimeExtCount < 2) {
			return (MaxDriveTimes.DAILY_DRIVING_EXT / 1000);
		} else {
			return (MaxDriveTimes.DAILY_DRIVING / 1000);
		}
	}

    public synchronized int getWeeklyDriveTimeMax()
    {
        return (MaxDriveTimes.FIXED_WEEKLY_DRIVING / 1000);
    }

    public synchronized int getFortnightlyDriveTimeMax()
    {
        return (MaxDriveTimes.FIXED_FORTNIGHTLY_DRIVING / 1000);
    }

    // Returns true if further driving is allowed
	public synchronized boolean getDailyPlusDriveAllowed()
    {
        // Each getter clamps at 0, so != 0 means time is left on that limit. The working-time
        // checks count only when they are enabled.
        return getFixedFortnightlyDriveTimeRemaining() != 0 && getFixedWeeklyDriveTimeRemaining() != 0
                && getDailyDriveTimeRemaining() != 0 && getDailyRestDueTime() != 0 && getWeeklyRestDueTime() != 0
                && getWTDWorkingAllowed();
	}

    // Returns true if other work is allowed
    public synchronized boolean getOtherWorkAllowed()
    {
        // Driving limits are left out here; only rest deadlines and working-time limits apply.
        return getDailyRestDueTime() != 0 && getWeeklyRestDueTime() != 0 && getWTDWorkingAllowed();
    }

	public synchronized  int getDailyDriveTimeRemaining()
	{
		int driveTime = 0;
		
		// A rest limit reached can be reset to 0 if a break is taken at the end of driving
		// a maximum of 10 hours
		if (getAnyDailyRestCompleted()) {
			// With no extended days used and 9 h 30 min driven, dailyDriveTimeExt holds 30
			// minutes, giving 1,800 s. Once two extended days are used, the 9 h counter applies
			// and the same case gives 0.
			driveTime = getDailyDriveTimeMax();
        } else {
			if (dailyDriveTimeExtCount < getDailyDriveTimeExtCountMax()) {		// Max 2 extended days per fixed week
				driveTime = dailyDriveTimeExt / 1000;
            } else {
				driveTime = (int) (dailyDriveTime / 1000);
            }
        }
        if (driveTime <= 0) {
            driveTime = 0;
        }
		return driveTime;
	}
	
	public synchronized int getDailyDriveTimeExtCount()
	{
		return dailyDriveTimeExtCount;
	}

	public synchronized int getDailyDriveTimeExtCountMax()
	{
		// At most two extended days per fixed week; dailyDriveTimeExtCount resets at each week
		// boundary.
		return 2;
	}
	
	public synchronized int getFixedWeeklyDriveTimeRemaining() 
	{ 
		// Returned in seconds and clamped at 0; the counter itself can be negative after
		// overdriving.
		int driveTime = (int) (fixedWeeklyDriveTime / 1000); 

		if (driveTime <= 0) {
            driveTime = 0;
        }
		return driveTime;
	}
	
	public synchronized int getFixedFortnightlyDriveTimeRemaining()
	{ 
		int driveTime = (int) (fixedFortnightlyDriveTime / 1000);
		
		if (driveTime <= 0) {
            driveTime = 0;
        }
		return driveTime;
	}
	
	// Returns the daily rest remaining time, including compenstation time
	public synchronized int getDailyRestRemaining() 
	{ 
		// Returned in seconds. A claimed compensation adds to the requirement, so 11 h plus 15 h
		// owed gives 93,600 s at the start of the rest.
		int restTime = (int) (dailyRestTime / 1000);

		if (takeComp1ThisRestPeriod) {
			restTime += compensation.getComp1Owed() / 1000;
        }
		if (takeComp2ThisRestPeriod) {
			restTime += compensation.getComp2Owed() / 1000;
        }

        if (restTime  <= 0) {
            restTime = 0;
        }

		return restTime;
	}
	
	public synchronized boolean getDailyRestValid()
    {
        // While resting, the rest's start time is judged; otherwise the current timeOfDay. The
        // limit is 15 h (21 h under multi-manning) after a split rest, otherwise 13 h (19 h).
        // Working for 14 h with no split gives false.
        if (isResting(driverActivity)) {
            if (getSplitRestComplete()) {
                return (restStartedTime <= getAllowedReducedDailyRestDueTime());
            } else {
                return (restStartedTime <= getAllowedDailyRestDueTime());
            }
        } else {
            if (getSplitRestComplete()) {
                return (timeOfDay <= getAllowedReducedDailyRestDueTime());
            } else {
                return (timeOfDay <= getAllowedDailyRestDueTime());
            }
        }
    }
	
	// Test to see if daily rest has been taken, by check it remaining time and the remaining reduced (9 hr) time.
	// NB: Does not indicate if rest has been started/finished - see getDailyRestValid for this
	public synchronized boolean getAnyDailyRestCompleted()
	{
		// True when the full daily rest is met, or when the reduced rest is met while reduced
		// rests remain.
		return (getDailyRestRemaining() <= 0 || (getDailyReducedRestAllowed() && getDailyReducedRestRemaining() <= 0));
	}
	
	// Returns the weekly rest remaining time, including compenstation time
	public synchronized int getWeeklyRestRemaining() 
	{ 
		int restTime = (int) (weeklyRestTime / 1000);
		
		if (takeComp1ThisRestPeriod) {
			restTime += compensation.getComp1Owed() / 1000;
        }
		if (takeComp2ThisRestPeriod) {
			restTime += compensation.getComp2Owed() / 1000;
        }

        if (restTime  <= 0) {
            restTime = 0;
        }

		return restTime;
	}

    // Returns the weekly rest required
    public synchronized int getWeeklyRestMax()
    {
        // 162,000 s plus any claimed compensation.
        int restTime = RestResetTimes.WEEKLY_SINGLE_BREAK / 1000;

        if (takeComp1ThisRestPeriod) {
            restTime += compensation.getComp1Owed() / 1000;
        }
        if (takeComp2ThisRestPeriod) {
            restTime += compensation.getComp2Owed() / 1000;
        }

        return restTime;
    }

    // Returns the weekly reduced rest remaining time, including compenstation time
    public synchronized int getWeeklyReducedRestRemaining()
    {
        int restTime = (int) (weeklyReducedRestTime / 1000);

        if (takeComp1ThisRestPeriod) {
            restTime += compensation.getComp1Owed() / 1000;
        }
        if (takeComp2ThisRestPeriod) {
            restTime += compensation.getComp2Owed() / 1000;
        }

        if (restTime <= 0) {
            restTime = 0;
        }
        return restTime;
    }

    // Returns the maximum weekly reduced rest required
    public synchronized int getWeeklyReducedRestMax()
    {
        // 86,400 s plus any claimed compensation.
        int restTime = RestResetTimes.WEEKLY_REDUCED_BREAK / 1000;

        if (takeComp1ThisRestPeriod) {
            restTime += compensation.getComp1Owed() / 1000;
        }
        if (takeComp2ThisRestPeriod) {
            restTime += compensation.getComp2Owed() / 1000;
        }

        return restTime;
    }

    // Returns the time remaining to start the weekly rest
    public synchronized int getWeeklyRestDueTime()
    {
        // While resting with a weekly rest completed, shows the full 518,400 s before restEnded
        // reloads the counter.
        int restDueTime = weeklyRestDueTime / 1000;

        if (isResting(driverActivity) && getAnyWeeklyRestCompleted()) {
            restDueTime = getWeeklyRestDueTimeMax();
        }
		if (restDueTime <= 0) {
            restDueTime = 0;
        }
        return restDueTime;
    }

    // Returns the maximum time remaining to start the weekly rest
    public synchronized int getWeeklyRestDueTimeMax()
    {
        return RestDueTimes.WEEKLY_REST_DUE_TIME / 1000;
    }
	
	public synchronized boolean getAnyWeeklyRestCompleted()
	{
        return (getWeeklyRestRemaining() <= 0 || (getWeeklyReducedRestAllowed() && getWeeklyReducedRestRemaining() <= 0));
    }
	
	/**
	 * Seconds spent in the applied activity, or 0 while a requested change is pending.
	 */
	public synchronized int getTimeCurrentMode() { return (int) (this.newDriverActivity == this.driverActivity? driverActivityDuration / 1000 : 0); }

    private int getAllowedReducedDailyRestDueTime()
    {
        // Returns milliseconds: 54,000,000 (15 h) normally or 75,600,000 (21 h) under
        // multi-manning.
        return (isMultiManningEnabled() ? RestDueTimes.REDUCED_DAILY_REST_DUE_TIME_MM / debugReduce : RestDueTimes.REDUCED_DAILY_REST_DUE_TIME / debugReduce);
    }

    private int getAllowedDailyRestDueTime()
    {
        return (isMultiManningEnabled() ? RestDueTimes.DAILY_REST_DUE_TIME_MM / debugReduce : RestDueTimes.DAILY_REST_DUE_TIME / debugReduce);
    }

    private synchronized boolean getSplitRestComplete()
    {
        // True if an earlier split part already ended, or if the current rest has lasted at least
        // 3 h and began early enough for those 3 h to end by the reduced deadline. With a 15 h
        // deadline, a rest started at 11 h qualifies and one started at 12 h 30 does not.
        return (dailySplitBreakComplete ||
                        (isResting(driverActivity) &&
                                         restStartedTime <= getAllowedReducedDailyRestDueTime() - RestResetTimes.DAILY_SPLIT_BREAK_1 &&
                                         driverActivityDuration >= RestResetTimes.DAILY_SPLIT_BREAK_1));
    }




	public synchronized boolean getDailyRestAllowed()
    {
		// A full daily rest counts unless it started too late while reduced rests remain; once
		// none remain, any full daily rest ends the day.
		return getSplitRestComplete() || getDailyRestValid() || !getDailyReducedRestAllowed();
    }
	
	public synchronized boolean getDailyReducedRestValid()
	{
        if (isResting(driverActivity)) {
            return (restStartedTime <= getAllowedReducedDailyRestDueTime());
        } else {
            return (timeOfDay <= getAllowedReducedDailyRestDueTime());
        }
    }
	
	public synchronized boolean getDailyReducedRestAllowed()
	{
        // True while fewer than 3 reduced daily rests have been taken since the last weekly rest;
        // restEnded counts them, and a weekly rest resets the count.
        return (dailyRestReducedCount < getDailyRestReducedCountMax());
    }
	
	// Returns the reduced daily rest remaining time, including compenstation time
	public synchronized int getDailyReducedRestRemaining() 				
	{ 
		// The base is 32,400 s, plus any claims.
		int restTime = (int) (dailyReducedRestTime / 1000);

		if (takeComp1ThisRestPeriod) {
			restTime += compensation.getComp1Owed() / 1000;
        }
		if (takeComp2ThisRestPeriod) {
			restTime += compensation.getComp2Owed() / 1000;
        }

        if (restTime  <= 0) {
            restTime = 0;
        }

		return restTime;
	}

	// Returns the maximum reduced daily rest required
	public synchronized int getDailyReducedRestMax()
	{
		int restTime = RestResetTimes.REDUCED_DAILY_SINGLE_BREAK / 1000;
		
		if (takeComp1ThisRestPeriod) {
			restTime += compensation.getComp1Owed() / 1000;
        }
		if (takeComp2ThisRestPeriod) {
			restTime += compensation.getComp2Owed() / 1000;
        }

		return restTime;
	}

	// Returns the daily rest required
	public synchronized int getDailyRestMax()
	{
		int restTime = RestResetTimes.DAILY_SINGLE_BREAK / 1000;
		
		if (takeComp1ThisRestPeriod) {
			restTime += compensation.getComp1Owed() / 1000;
        }
		if (takeComp2ThisRestPeriod) {
			restTime += compensation.getComp2Owed() / 1000;
        }

		return restTime;
	}

	// Returns the time remaining to start the daily rest
	public synchronized int getDailyRestDueTime() 
	{ 
		int restDueTime; 
		
		// The deadline is measured against timeOfDay: 15 h while reduced rests remain or after a
		// split, otherwise 13 h. At timeOfDay 10 h with reduced rests left, the result is 18,000
		// s. While resting with any daily rest completed, the full value is shown.
		if (getDailyReducedRestAllowed() || getSplitRestComplete()) {
			restDueTime = (getAllowedReducedDailyRestDueTime() - timeOfDay) / 1000;
        } else {
			restDueTime = (getAllowedDailyRestDueTime() - timeOfDay) / 1000;
        }
		
		if (isResting(driverActivity) && getAnyDailyRestCompleted()) {
            restDueTime = getDailyRestDueTimeMax();
        }
		
		if (restDueTime <= 0) {
            restDueTime = 0;
        }
		return restDueTime; 
	}
	
	// Returns the maximum time remaining to start the daily rest
	public synchronized int getDailyRestDueTimeMax()
	{
		if (getDailyReducedRestAllowed() || getSplitRestComplete()) {
			return getAllowedReducedDailyRestDueTime() / 1000;
        } else {
			return getAllowedDailyRestDueTime() / 1000;
        }
	}

	// Returns the count of daily reduced rests taken
	public synchronized int getDailyRestReducedCount()
	{
		return dailyRestReducedCount;
	}

	// Returns the maximum count of daily reduced rests allowed
	public synchronized int getDailyRestReducedCountMax()
	{
	    return 3;
	}
	
	public synchronized boolean getWeeklyReducedRestAllowed()
	{
		// Needs both the preference and no compensation added yet this fixed week.
		return reducedWeeklyRestAllowed && compensation.allowed();
	}
	
	public synchronized int getWTDContWorkTimeRemaining()
    {
        // Returned in seconds. The counter itself is restored by updateBreak only when work
        // resumes, so the getter shows the reset during the rest.
        int workTime;

        // Reset to the maximum once a rest of at least MIN_BREAK has been taken
        if (isResting(driverActivity) && driverActivityDuration >= WTDBreakTimes.MIN_BREAK) {
            workTime = getWTDContWorkTimeMax();
        } else {
            workTime = (int) (wtdContWorkTime / 1000);
        }
        if (workTime <= 0) {
            workTime = 0;
        }
        return workTime;
    }

    public synchronized int getWTDContWorkTimeMax()
    {
        return MaxWTDTimes.CONT_WORKING / 1000;
    }

    public synchronized int getWTDShift6To9TimeRemaining() 
	{ 
		int workTime; 
		
		// Reset once any daily rest is complete
		if (getAnyDailyRestCompleted()) {
			workTime = getWTDShift6To9TimeMax();
        } else {
			workTime = (int) (wtdShift6To9Time / 1000);
        }	
		if (workTime <= 0) {
            workTime = 0;
        }
		return workTime;
	}
	
	public synchronized int getWTDShift6To9TimeMax()
	{
		return MaxWTDTimes.SHIFT_6_TO_9 / 1000;
	}
	
	public synchronized int getWTDShift9PlusTimeRemaining()
	{
		int workTime = 0;
		
		// Reset once any daily rest is complete
		if (getAnyDailyRestCompleted()) {
			workTime = getWTDShift9PlusTimeMax();
        } else {
			workTime = (int) (wtdShift9PlusTime / 1000);
        }	
		if (workTime <= 0) {
            workTime = 0;
        }
		return workTime;
	}
	
	public synchronized int getWTDShift9PlusTimeMax()
	{
		return MaxWTDTimes.SHIFT_9_PLUS / 1000;
	}


	public synchronized int getWTDWeekWorkTimeRemaining()
	{
		// Reset to the full 60 h at each week boundary by updateCounters.
		int workTime = (int) (wtdWeekWorkTime / 1000);
		if (workTime <= 0) {
            workTime = 0;
        }
		return workTime;
	}
	
	public synchronized int getWTDWeekWorkTimeMax()
	{
		return MaxWTDTimes.FIXED_WEEKLY_WORKING / 1000;
	}

    public synchronized int getWTDNightShiftTimeMax()
    {
        return MaxWTDTimes.NIGHT_WORKING / 1000;
    }

    public synchronized int getWTDNightShiftTimeRemaining()
    {
        // 36,000 s minus the seconds worked in the last 14 hours; 7 h worked leaves 10,800 s.
        int workTime = getWTDNightShiftTimeMax() - wtdNightShift.getTimeWorking();
        if (workTime <= 0) {
            workTime = 0;
        }
        return workTime;
    }

    private synchronized boolean getWTDNightShiftActive()
    {
        return wtdNightShift.getNightShiftActive();
    }

    public synchronized int getWTDAverageWeekWorkTime()
    {
        // Seconds per week over the reference period.
        return wtdAverageWeek.getAverage();
    }

    public synchronized int getWTDAverageWeekWorkTimeMax()
    {
        return MaxWTDTimes.FIXED_WEEKLY_AVERAGE / 1000;
    }

    // Returns the rest time taken in the current shift
    public synchronized int getWTDBreakTime()
    {
        // Credited whole blocks plus the current rest in full: 30 minutes credited and 20 minutes
        // of ongoing rest gives 3,000 s.
        int breakTime = (int) (wdtTotalRestTime / 1000);
        if (isResting(driverActivity)) {
            breakTime += (int) (driverActivityDuration / 1000);
        }
        return breakTime;
    }

	
	// call this to enable/disable multimanning
	// When resting, the multimanning state will be set at the start of the next shift
	public synchronized void enableMultiManning(boolean setEnable)
	{
        // During a RESTING period of at least 9 h with a non-rest activity already requested, the
        // choice is staged for the next shift. Otherwise, outside replay and once a shift-start
        // row is known, a changed choice is written into that row's flags. A soft reset then makes
        // the next update replay the history with the new choice.
        if ((driverActivity == DriverActivity.RESTING) && (driverActivityDuration >= RestResetTimes.DAILY_SPLIT_BREAK_2)
                    && (newDriverActivity != DriverActivity.RESTING)) {
            multiManningEnabledNextShift = setEnable;
        } else {
            if (!updatingFromDB) {
                if ((rowIDAtStartOfShift != -1) && (multiManningEnabled != setEnable)) {
                    try {
                        dataBackup.updateFlags(rowIDAtStartOfShift, setEnable ? ActivityFlags.MULTI_MANNING_ENABLED : 0);
                        // reload to ensure records are properly flagged
                        setReset(false);
                    } catch (Exception e) {
                        // Database error, ignore
                    }
                }
            }
        }
    }
	
	public synchronized boolean isMultiManningEnabled()
	{
        // Follows the same staging rule as enableMultiManning, so the deadlines reflect the staged
        // choice during that window.
        if ((driverActivity == DriverActivity.RESTING) && (driverActivityDuration >= RestResetTimes.DAILY_SPLIT_BREAK_2)
                        && (newDriverActivity != DriverActivity.RESTING)) {
            return multiManningEnabledNextShift;
        } else {
            return multiManningEnabled;
        }
    }

	private void reloadPrefs()
	{
		// Reads each setting with a default. "weeks_17" gives 17 and any other string gives 26.
		// Hours and minutes become seconds, so the 40 h default gives 144,000.
		if (context != null) {
			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			setReducedWeeklyRestAllowed(sharedPrefs.getBoolean("enable_reduced_weekly_rest", true));
			setMaxLogSize(sharedPrefs.getString("max_log_size", "never"));
            setWTDEnable(sharedPrefs.getBoolean("enable_wtd", true));
            setWTDReferencePeriod(sharedPrefs.getString("wtd_reference_period","weeks_17").matches("weeks_17") ? 17 : 26);
            setWTDUseNightShift(sharedPrefs.getBoolean("wtd_use_night_shift", true));
            setWTDUseAverageWeek(sharedPrefs.getBoolean("wtd_use_average_working_week", true));
            setWTDCurrentAverageWeek(sharedPrefs.getInt("wtd_current_average_working_week_hours",40), sharedPrefs.getInt("wtd_current_average_working_week_mins",0));
        }
	}
	
	// Called at the end of a rest period, returns the flags to store with the rest
	private int restEnded(long curTime)
	{
        // Tests rests in order: full weekly, reduced weekly, full daily, then reduced daily. The
        // first one met is applied and the rest are skipped, and every test includes any claimed
        // compensation. The returned flags record the preference, the holiday setting and any
        // claims, so replay can restore them.
        int flags = 0;
        boolean restTaken = true;
        wtdAverageWeek.restEnded();
        if (reducedWeeklyRestAllowed) {
            flags |= ActivityFlags.REST_WEEKLY_REDUCED_ENABLED;
        }
        if (wtdAverageWeek.holidayPeriod) {
            flags |= ActivityFlags.REST_HOLIDAY_PERIOD;
        }
		if (getWeeklyRestRemaining() <= 0) {
			// Full weekly rest 
			if (takeComp1ThisRestPeriod) {
				compensation.remove1();
                flags |= ActivityFlags.CLAIM_COMP1;
            }
			if (takeComp2ThisRestPeriod) {
				compensation.remove2();
                flags |= ActivityFlags.CLAIM_COMP2;
            }
			contDriveTime = MaxDriveTimes.CONT_DRIVING;
            contSplitBreakComplete = false;
            contRestTime = 0;

			// Count an extended day if the daily drive time was exceeded within the same week
			if (isInSameWeek(curTime, curTime - driverActivityDuration) && dailyDriveTime < 0) {
				dailyDriveTimeExtCount++;
            }
			
			dailyDriveTime = MaxDriveTimes.DAILY_DRIVING;
			dailyDriveTimeExt = MaxDriveTimes.DAILY_DRIVING_EXT;
			dailySplitBreakComplete = false;
			
			dailyRestReducedCount = 0;
			weeklyRestDueTime = RestDueTimes.WEEKLY_REST_DUE_TIME;
			timeOfDay = 0;
	
			// Counts this weekly rest against owed compensation before the reduced-rest branch
			// below can add new compensation.
			compensation.weeklyRestComplete();
        } else {
			if (getWeeklyReducedRestAllowed() && getWeeklyReducedRestRemaining() <= 0) {
				// Reduced weekly rest
				if (takeComp1ThisRestPeriod) {
					compensation.remove1();
                    flags |= ActivityFlags.CLAIM_COMP1;
                }
				if (takeComp2ThisRestPeriod) {
					compensation.remove2();
                    flags |= ActivityFlags.CLAIM_COMP2;
                }
				contDriveTime = MaxDriveTimes.CONT_DRIVING;
                contSplitBreakComplete = false;
                contRestTime = 0;

				if (isInSameWeek(curTime, curTime - driverActivityDuration) && dailyDriveTime < 0) {
					dailyDriveTimeExtCount++;
                }
                
				dailyDriveTime = MaxDriveTimes.DAILY_DRIVING;
				dailyDriveTimeExt = MaxDriveTimes.DAILY_DRIVING_EXT;
				dailySplitBreakComplete = false;
                
				dailyRestReducedCount = 0;
				weeklyRestDueTime = RestDueTimes.WEEKLY_REST_DUE_TIME;
				timeOfDay = 0;
                
				compensation.weeklyRestComplete();
				// The amount owed is 45 h minus this rest's length: a 30 h reduced rest owes 15 h
				// (54,000,000 ms). It is added after weeklyRestComplete, so the new slot starts
				// with no rests counted.
				compensation.add((int) (RestResetTimes.WEEKLY_SINGLE_BREAK - driverActivityDuration));
            } else {
				// A full daily rest leaves dailyRestReducedCount and weeklyRestDueTime alone; only
				// weekly rests restore them.
				if (getDailyRestAllowed() && getDailyRestRemaining() <= 0) {
                    // Full daily rest
					if (takeComp1ThisRestPeriod) {
						compensation.remove1();
                        flags |= ActivityFlags.CLAIM_COMP1;
                    }
					if (takeComp2ThisRestPeriod) {
						compensation.remove2();
                        flags |= ActivityFlags.CLAIM_COMP2;
                    }
					contDriveTime = MaxDriveTimes.CONT_DRIVING;
                    contSplitBreakComplete = false;
                    contRestTime = 0;

					if (isInSameWeek(curTime, curTime - driverActivityDuration) && dailyDriveTime < 0) {
						dailyDriveTimeExtCount++;
                    }
                    
					dailyDriveTime = MaxDriveTimes.DAILY_DRIVING;
					dailyDriveTimeExt = MaxDriveTimes.DAILY_DRIVING_EXT;
					dailySplitBreakComplete = false;
					
					timeOfDay = 0;
                } else {
					if (getDailyReducedRestAllowed() && getDailyReducedRestRemaining() <= 0) {
						// Reduced daily rest
						if (takeComp1ThisRestPeriod) {
							compensation.remove1();
                            flags |= ActivityFlags.CLAIM_COMP1;
                        }
						if (takeComp2ThisRestPeriod) {
							compensation.remove2();
                            flags |= ActivityFlags.CLAIM_COMP2;
                        }
						contDriveTime = MaxDriveTimes.CONT_DRIVING;
                        contRestTime = 0;
                        contSplitBreakComplete = false;
                        if (isInSameWeek(curTime, curTime - driverActivityDuration) && dailyDriveTime < 0) {
							dailyDriveTimeExtCount++;
                        }
                        
						dailyDriveTime = MaxDriveTimes.DAILY_DRIVING;
						dailyDriveTimeExt = MaxDriveTimes.DAILY_DRIVING_EXT;
						dailySplitBreakComplete = false;
						
						// Counted so that getDailyReducedRestAllowed refuses a fourth reduced rest
						// before the next weekly rest.
						dailyRestReducedCount++;
						timeOfDay = 0;
                    } else {
						// Split daily break, the working day carries on
						restTaken = false;
						// A break of at least 3 h completes the first split part and credits its
						// rest. A shorter break leaves contRestTime for updateBreak, which
						// updateActivity calls straight after this.
						if (this.driverActivityDuration >= RestResetTimes.DAILY_SPLIT_BREAK_1) {
							// reset as standard
							contDriveTime = MaxDriveTimes.CONT_DRIVING;
                            contSplitBreakComplete = false;
                            if (contRestTime >= WTDBreakTimes.MIN_BREAK) {
                                this.wtdContWorkTime = MaxWTDTimes.CONT_WORKING;
                            }
                            wdtTotalRestTime += ((contRestTime / WTDBreakTimes.MIN_BREAK) * WTDBreakTimes.MIN_BREAK);
                            contRestTime = 0;
                            dailySplitBreakComplete = true;

						}
                    }
                }
            }
		}
		// The shift counters are restored only after a daily or weekly rest, not after a split
		// part.
		if (restTaken) {
			this.wtdContWorkTime = MaxWTDTimes.CONT_WORKING;
            this.wtdShift6To9Time = MaxWTDTimes.SHIFT_6_TO_9;
            this.wtdShift9PlusTime = MaxWTDTimes.SHIFT_9_PLUS;
			wdtTotalRestTime = 0;
		}
		
		// Update reset times - after the first part of a split rest only the second part is required
		if (dailySplitBreakComplete)	 {
				dailyRestTime 						= RestResetTimes.DAILY_SPLIT_BREAK_2;
        } else {
				dailyRestTime 						= RestResetTimes.DAILY_SINGLE_BREAK;
        }
		// Every rest counter reloads for the next rest; after a 3 h 15 min split part, the next
		// daily rest needs 9 h.
		dailyReducedRestTime 		= RestResetTimes.REDUCED_DAILY_SINGLE_BREAK;
		weeklyRestTime 						= RestResetTimes.WEEKLY_SINGLE_BREAK;
		weeklyReducedRestTime 		= RestResetTimes.WEEKLY_REDUCED_BREAK;
		restStartedTime = 0;

        return flags;
	}

	private void restStarted()
	{
		restStartedTime = timeOfDay;
    }

    // If true, the working time directive limits are applied to the allowed work time
    public synchronized boolean getWTDEnable()
    {
        return wtdEnable;
    }

    public synchronized void setWTDEnable(boolean enable)
    {
        wtdEnable = enable;
        updatePlanner = PLANNER_UPDATE_COUNT;
    }

    public synchronized boolean getWTDUseNightShift()
    {
        return wtdUseNightShift;
    }

    public synchronized void setWTDUseNightShift(boolean useNightShift)
    {
        wtdUseNightShift = useNightShift;
        updatePlanner = PLANNER_UPDATE_COUNT;
    }

    public synchronized boolean getWTDUseAverageWeek()
    {
        return wtdUseAverageWeek;
    }

    public synchronized void setWTDUseAverageWeek(boolean useAverageWeek)
    {
        wtdUseAverageWeek = useAverageWeek;
        updatePlanner = PLANNER_UPDATE_COUNT;
    }

    public synchronized boolean getWTDHolidayPeriod()
    {
        return wtdAverageWeek.holidayPeriod;
    }

    public synchronized void setWTDHolidayPeriod(boolean holidayPeriod)
    {
        wtdAverageWeek.holidayPeriod = holidayPeriod;
        updatePlanner = PLANNER_UPDATE_COUNT;
    }

    public synchronized int getWTDReferencePeriod()
    {
        return wtdAverageWeek.getReferencePeriod();
    }

    public synchronized void setWTDReferencePeriod(int weeks)
    {
        wtdAverageWeek.setReferencePeriod(weeks);
        updatePlanner = PLANNER_UPDATE_COUNT;
    }

    public synchronized void setWTDCurrentAverageWeek(int hours, int mins)
    {
        // Converted to seconds: 40 h 30 min gives 145,800.
        wtdAverageWeek.setStartAverage(hours * 3600 + mins * 60);
        updatePlanner = PLANNER_UPDATE_COUNT;
    }

	private synchronized boolean getWTDWorkingAllowed()
	{
        boolean workingAllowed = true;

        if (getWTDEnable()) {
            // Work so far in the shift, in seconds, read from the 9-plus counter. Past 6 h it
            // needs 30 minutes of credited break, and past 9 h it needs 45 minutes; 6 h 10 min
            // worked with only 15 minutes credited stops work.
            int shift9PlusWork = getWTDShift9PlusTimeMax() - getWTDShift9PlusTimeRemaining();

            if (getWTDContWorkTimeRemaining() <= 0 ||
                ((shift9PlusWork >= (6 * TimeDefs.HOUR) / 1000) && (!getWTDShift6To9Allowed())) ||
                ((shift9PlusWork >= (9 * TimeDefs.HOUR) / 1000) && (!getWTDShift9PlusAllowed())) ||
                (getWTDUseNightShift() && getWTDNightShiftActive() && getWTDNightShiftTimeRemaining() <= 0) ||
                (getWTDWeekWorkTimeRemaining() <= 0) ||
                (getWTDUseAverageWeek() && getWTDAverageWeekWorkTime() > getWTDAverageWeekWorkTimeMax())) {
                workingAllowed = false;
            }
        }
        return workingAllowed;
	}
	
	public synchronized boolean getWTDShift6To9Allowed()
	{
		// Needs at least 1,800 s of credited break.
		return getWTDBreakTime() >= WTDBreakTimes.SHIFT_6_TO_9 / 1000;
	}

	public synchronized boolean getWTDShift9PlusAllowed()
	{
		// Needs at least 2,700 s of credited break.
		return getWTDBreakTime() >= WTDBreakTimes.SHIFT_9_PLUS / 1000;
	}
}
