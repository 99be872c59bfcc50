/*
 * Exercises the main screen's activity buttons and its Resting Time, Driving Time and Summary
 * pages in Robolectric. Each test starts the app through AppHost and changes the activity, either
 * by clicks or directly on the service's EUDriveTime. It then moves time on with passMinutes and
 * tick, and reads progress-bar texts, titles and service state. logRows counts the stored log
 * through DataBackup to show when a change has been persisted. The summary test writes log rows
 * before the app starts, and it swaps the default time zone for its duration.
 */
package com.dranotro.tachoguardlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.dranotro.tachoguardlib.EUDriveTime.DriverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

/** The lite app's activity buttons and its Resting Time, Driving Time and Summary pages. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Opens its own DataBackup on the activity and counts the rows from getAllRows. The cursor is
     * closed and then the database, even if counting throws.
     */
    private static int logRows(ABActivity activity) {
        DataBackup log = new DataBackup(activity);
        log.openDB();
        try (Cursor rows = log.getAllRows()) {
            return rows.getCount();
        } finally {
            log.closeDB();
        }
    }

    private static String bar(ABActivity activity, int id) {
        return ((TextProgressBar) activity.findViewById(id)).getText();
    }

    @Test
    public void activityButtonsChangeTheActivityAndStoreIt() {
        // Committed before the app starts, so that the POA press below opens the choice dialog
        // that the test answers.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("poa_selection", "ask").commit();
        ABActivity activity = AppHost.startApp(1).get();
        EUTimerService service = AppHost.clockedService(activity);
        // Baseline count, because the log may already hold rows once the app has started.
        int rows = logRows(activity);

        activity.findViewById(R.id.llDrive).performClick();
        AppHost.passMinutes(service, 2);
        AppHost.tick(1);
        assertEquals(DriverActivity.DRIVING, service.euDriveTime.getDriverActivity());
        assertEquals(rows + 1, logRows(activity));
        // Worked: 4 h 30 min is 16,200 s. Less the 2 minutes (120 s) driven, that leaves 16,080 s
        // of continuous driving.
        assertEquals(4 * 3600 + 30 * 60 - 2 * 60, service.euDriveTime.getContDriveTimeRemaining());
        assertEquals(ContextCompat.getColor(activity, R.color.button_inactive),
                ((ColorDrawable) activity.findViewById(R.id.ibDrive).getBackground()).getColor());

        activity.findViewById(R.id.llOther).performClick();
        assertEquals(DriverActivity.OTHER, service.euDriveTime.getDriverActivity());

        activity.findViewById(R.id.llPOA).performClick();
        // The POA press opens a choice dialog, and item 1 in it selects POA_REST.
        AlertDialog poa = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Count_POA_as_rest), org.robolectric.Shadows.shadowOf(poa).getTitle().toString());
        org.robolectric.Shadows.shadowOf(poa).clickOnItem(1);
        assertEquals(DriverActivity.POA_REST, service.euDriveTime.getDriverActivity());

        activity.findViewById(R.id.llRest).performClick();
        Dialog restOptions = ShadowDialog.getLatestDialog();
        ((Spinner) restOptions.findViewById(R.id.spRestOptionsAlarms)).setSelection(EUDriveTime.RestAlarm.DailyRest.value);
        ((CheckBox) restOptions.findViewById(R.id.cbRestOptionsHolidayPeriod)).setChecked(true);
        restOptions.findViewById(R.id.btDialogRestOptionsOK).performClick();
        assertEquals(DriverActivity.RESTING, service.euDriveTime.getDriverActivity());
        assertEquals(EUDriveTime.RestAlarm.DailyRest, service.euDriveTime.getRestalarm());
        assertTrue(service.euDriveTime.getWTDHolidayPeriod());
        AppHost.passMinutes(service, 2);
        // Other, POA and Rest, pressed with no time passing between them, add one row between
        // them, not three, once two more minutes have passed.
        assertEquals(rows + 2, logRows(activity));
    }

    @Test
    public void restingTimePageCountsTheRestAndTakesACompensationClaim() {
        ABActivity activity = AppHost.startApp(1).get();
        EUTimerService service = AppHost.clockedService(activity);
        // Drive, then a 30 h reduced weekly rest that owes 15 h, then drive and rest again.
        activity.findViewById(R.id.llDrive).performClick();
        AppHost.passMinutes(service, 60);
        // Set directly on the service, which skips the rest options dialog that the Rest button
        // opens.
        service.euDriveTime.setDriverActivity(DriverActivity.RESTING);
        AppHost.passMinutes(service, 30 * 60);
        activity.findViewById(R.id.llDrive).performClick();
        AppHost.passMinutes(service, 60);
        activity.findViewById(R.id.llRest).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btDialogRestOptionsOK).performClick();
        AppHost.passMinutes(service, 30);
        AppHost.tick(1);

        assertEquals(activity.getString(R.string.Resting) + " 00h 30m", ((TextView) activity.findViewById(R.id.tvFragActivityTitle)).getText().toString());
        // Worked: a 45-minute break less the 30 minutes already rested leaves 15 minutes.
        assertEquals("00h 15m", bar(activity, R.id.pbwtContRest));
        // Worked: an 11-hour daily rest less the 30 minutes already rested leaves 10 h 30 min.
        assertEquals("10h 30m", bar(activity, R.id.pbwtDailyRest));
        CheckBox comp1 = activity.findViewById(R.id.cbCompOwed1);
        // Shown because the 30-hour reduced weekly rest earlier in the log owes compensation.
        assertEquals(View.VISIBLE, comp1.getVisibility());
        comp1.performClick();
        assertTrue(service.euDriveTime.getTakeComp1ThisRestPeriod());
    }

    @Test
    public void drivingTimePageCountsDownTheDrivingLimits() {
        ABActivity activity = AppHost.startApp(1).get();
        EUTimerService service = AppHost.clockedService(activity);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        activity.findViewById(R.id.llDrive).performClick();
        AppHost.passMinutes(service, 90);
        AppHost.tick(1);

        assertEquals(activity.getString(R.string.Driving) + " 01h 30m", ((TextView) activity.findViewById(R.id.tvFragActivityTitle)).getText().toString());
        // Worked: 4 h 30 min less the 1 h 30 min driven leaves 3 h of continuous driving.
        assertEquals("03h 00m", bar(activity, R.id.pbwtContDrive));
        // Worked: a 10-hour driving day less 1 h 30 min leaves 8 h 30 min.
        assertEquals("08h 30m", bar(activity, R.id.pbwtDailyDrive));
    }

    @Test
    public void summaryPageTotalsItsWindowsAndSteps() {
        // A device zone whose date is not GMT's now: the day windows still follow GMT days.
        TimeZone zone = TimeZone.getDefault();
        // Past noon GMT, Kiritimati (GMT+14) is already on the next date; before noon, Etc/GMT+12,
        // which is GMT-12, is still on the previous date. Example: at 15:00 GMT, Kiritimati reads
        // 05:00 on the next day.
        TimeZone.setDefault(TimeZone.getTimeZone(System.currentTimeMillis() % 86400000 >= 43200000 ? "Pacific/Kiritimati" : "Etc/GMT+12"));
        try {
            summaryWindows();
        } finally {
            // Restored in finally, so later tests in the same JVM see the usual zone.
            TimeZone.setDefault(zone);
        }
    }

    private void summaryWindows() {
        // An hour of driving, then other work, logged before the app starts.
        long hour = (System.currentTimeMillis() / 60000 - 120) * 60000;
        DataBackup log = new DataBackup(RuntimeEnvironment.getApplication());
        log.openDB();
        log.storeAtTime(DriverActivity.RESTING, hour - 12 * 3600000L, 0);
        // hour is now rounded down to a whole minute, less 120 minutes. Driving from it until the
        // OTHER row an hour later gives the 01h 00m total.
        log.storeAtTime(DriverActivity.DRIVING, hour, 0);
        log.storeAtTime(DriverActivity.OTHER, hour + 3600000L, 0);
        log.closeDB();
        ABActivity activity = AppHost.startApp(1).get();
        AppHost.openFromDrawer(activity, R.string.Summary);
        AppHost.tick(1);

        TextView start = activity.findViewById(R.id.tvSummaryStart);
        assertEquals("01h 00m", ((TextView) activity.findViewById(R.id.tvSummaryDrive)).getText().toString());
        assertEquals(ABActivity.getDate(hour, "dd/MM/yy HH:mm", true), start.getText().toString());

        ((Spinner) activity.findViewById(R.id.spSummary)).setSelection(1);
        AppHost.tick(1);
        String today = start.getText().toString();
        // Item 1's window begins at today's GMT midnight: integer division by 86,400,000 ms drops
        // the time of day.
        assertEquals(ABActivity.getDate(System.currentTimeMillis() / 86400000 * 86400000, "dd/MM/yy HH:mm", true), today);
        activity.findViewById(R.id.ibSummaryPrev).performClick();
        assertEquals(ABActivity.getDate(System.currentTimeMillis() / 86400000 * 86400000 - 86400000, "dd/MM/yy HH:mm", true), start.getText().toString());
        activity.findViewById(R.id.ibSummaryNext).performClick();
        activity.findViewById(R.id.ibSummaryNext).performClick();
        // Prev, then Next twice, lands on today again, so Next does not move the window past
        // today.
        assertEquals(today, start.getText().toString());
    }
}
