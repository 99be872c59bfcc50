/*
 * Exercises the paid features in Robolectric, with ProBilling making billing report pro and
 * purchased. It covers the drawer and pager sizes, the planner page, the working-time page, the
 * GPS speed monitor and the multi-manning menu. The planner view is drawn onto TextCanvas, which
 * records strings instead of drawing them. find walks a view tree for the first shown view of a
 * type, and tap sends a down and an up touch. GPS readings come through Robolectric's shadow
 * LocationManager, and the multi-manning test starts a second service to show the setting
 * persists.
 */
package com.dranotro.tachoguardlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dranotro.tachoguardlib.EUDriveTime.DriverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The pro app (billing stand-in set to paid): its pages, GPS speed monitor, speed alarm and menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProBilling.class)
public class ProTest {

    /** A canvas that keeps the texts drawn on it. */
    private static class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();

        TextCanvas() {
            // The bitmap only gives the canvas a surface; the overrides below keep text off it.
            super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Records the string without calling super, so nothing is rendered.
            texts.add(text);
        }

        @Override
        public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
            texts.add(text);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // isShown needs the view and all its ancestors to be visible and attached, so views on
        // hidden pages are skipped. The search is depth-first, parent before children, and returns
        // null when nothing matches.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        // Times and meta state are 0, and x and y are in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Location fix(float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.1);
        location.setSpeed(speed);
        // Stamped with both the wall clock and the elapsed-realtime clock, so the reading looks
        // current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void proDrawerHoldsPlannerAndWorkingTime() {
        ABActivity activity = AppHost.startApp(1).get();
        // The drawer's nine entries, compared as English texts in display order.
        assertEquals(java.util.Arrays.asList("Planner", "Resting Time", "Driving Time", "Working Time", "Summary", "Log Editor",
                "Settings", "About", "Help"), AppHost.texts(activity.findViewById(R.id.list_slidermenu)));
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void plannerPageShowsTheActivityAndWhatComesNext() {
        ABActivity activity = AppHost.startApp(1).get();
        EUTimerService service = AppHost.clockedService(activity);
        activity.findViewById(R.id.llDrive).performClick();
        AppHost.passMinutes(service, 60);
        // Updated directly, so the plan covers the hour just driven before the view is drawn.
        service.plannerTime.update(service.euDriveTime);
        AppHost.tick(1);

        TextCanvas canvas = new TextCanvas();
        activity.findViewById(R.id.pvPlanner).draw(canvas);
        assertTrue(canvas.texts.toString(), canvas.texts.contains(activity.getString(R.string.Driving)));
        assertTrue(canvas.texts.contains("01:00"));
        assertTrue(canvas.texts.contains(activity.getString(R.string.Until_break)));
        // Worked: 4 h 30 min less the 1 h driven leaves 3:30 until the break, after 01:00 of
        // driving.
        assertTrue(canvas.texts.contains("03:30"));
    }

    @Test
    public void workingTimePageCountsTheWorkingTimeDirective() {
        ABActivity activity = AppHost.startApp(1).get();
        EUTimerService service = AppHost.clockedService(activity);
        AppHost.openFromDrawer(activity, R.string.Working_Time);
        activity.findViewById(R.id.llOther).performClick();
        AppHost.passMinutes(service, 60);
        AppHost.tick(1);

        assertEquals(activity.getString(R.string.Working) + " 01h 00m", ((TextView) activity.findViewById(R.id.tvFragActivityTitle)).getText().toString());
        // Worked: six hours of continuous work less the hour worked leaves 5 h.
        assertEquals("05h 00m", ((TextProgressBar) activity.findViewById(R.id.pbwtWorkCont)).getText());
    }

    @Test
    public void gpsSpeedMonitorSwitchesTheActivityFromSpeedAndSoundsTheSpeedAlarm() {
        Context app = RuntimeEnvironment.getApplication();
        // The location permission, and the GPS provider enabled below, let the monitor request
        // updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turns on the monitor and a first speed alarm at 80. The stopped delay of 0 lets a stop
        // switch the activity at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enable_GPS_speed_monitor", true)
                .putInt("gps_stopped_delay_mins", 0)
                .putBoolean("Prefs_AlarmEnableKPH1", true)
                .putInt("Prefs_AlarmSpeedKPH1", 80)
                .putInt("Prefs_AlarmDurationKPH1", 61)
                // a ringtone that no longer resolves
                .putString("Prefs_AlarmRingtoneKPH1", "content://media/internal/audio/media/404")
                .commit();
        ABActivity activity = AppHost.startApp(1).get();
        EUTimerService service = activity.getEUTimerServiceHelper().boundService;

        SpeedView speedView = find(activity.findViewById(R.id.container), SpeedView.class);
        // Worked: the tap lands at x = width - 1.5 × height, at mid-height, so a 300 × 40 view
        // gives (240, 20). The same point turns the monitor off again at the end.
        tap(speedView, speedView.getWidth() - speedView.getHeight() * 1.5f, speedView.getHeight() / 2f);
        assertTrue(service.gpsReader.enabled());

        // Worked: 25 m/s × 3.6 = 90 km/h, which is above the alarm speed of 80, so the activity
        // becomes Driving and the alarm view shows.
        shadowOf(locations).simulateLocation(fix(25));
        AppHost.tick(2);
        assertEquals(DriverActivity.DRIVING, service.euDriveTime.getDriverActivity());
        assertEquals(90, service.euDriveTime.getSpeed());
        View speedAlarm = activity.findViewById(R.id.svSpeedAlarm);
        assertEquals(View.VISIBLE, speedAlarm.getVisibility());
        // Clicking the alarm view hides it.
        speedAlarm.performClick();
        assertEquals(View.GONE, speedAlarm.getVisibility());

        // Zero speed, with no stopped delay, switches the activity to OTHER.
        shadowOf(locations).simulateLocation(fix(0));
        AppHost.tick(2);
        assertEquals(DriverActivity.OTHER, service.euDriveTime.getDriverActivity());

        tap(speedView, speedView.getWidth() - speedView.getHeight() * 1.5f, speedView.getHeight() / 2f);
        assertFalse(service.gpsReader.enabled());
    }

    /** Opens the options menu as the action bar does, and taps Multi-manning. */
    private static void tapMultiManning(ABActivity activity) {
        // A PopupMenu only supplies an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.pager)).getMenu();
        // Create, prepare and select run in the same order the framework uses for the options
        // panel.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_multi_manning));
        AppHost.tick(1);
    }

    @Test
    public void multiManningMenuFlagsTheShift() {
        // A daily rest, then driving, logged before the app starts: the shift's first row is the last one.
        long now = System.currentTimeMillis() / 60000 * 60000;
        // The rest 12 hours ago and the driving 5 minutes ago are stored before the app starts, so
        // the service reads them at launch.
        DataBackup log = new DataBackup(RuntimeEnvironment.getApplication());
        log.openDB();
        log.storeAtTime(DriverActivity.RESTING, now - 12 * 3600000L, 0);
        log.storeAtTime(DriverActivity.DRIVING, now - 5 * 60000L, 0);
        log.closeDB();
        ABActivity activity = AppHost.startApp(1).get();
        EUTimerService service = activity.getEUTimerServiceHelper().boundService;
        assertFalse(service.euDriveTime.isMultiManningEnabled());

        tapMultiManning(activity);
        assertTrue(service.euDriveTime.isMultiManningEnabled());
        // With multi-manning on, the daily rest falls due at most 21 hours in, given here in
        // seconds.
        assertEquals(21 * 3600, service.euDriveTime.getDailyRestDueTimeMax());

        // Other work, stored live later in the shift; unticked, then ticked again.
        activity.findViewById(R.id.llOther).performClick();
        AppHost.passMinutes(service, 1);
        AppHost.passMinutes(service, 3);
        tapMultiManning(activity);
        assertFalse(service.euDriveTime.isMultiManningEnabled());
        // Unticked, the maximum drops back to 15 hours.
        assertEquals(15 * 3600, service.euDriveTime.getDailyRestDueTimeMax());
        tapMultiManning(activity);
        assertTrue(service.euDriveTime.isMultiManningEnabled());
        // Toggling the menu leaves the current activity as it was.
        assertEquals(DriverActivity.OTHER, service.euDriveTime.getDriverActivity());

        // A freshly started second service still reports multi-manning on, so the setting is kept
        // beyond the service that set it.
        EUTimerService restarted = AppHost.startService();
        AppHost.tick(1);
        assertTrue(restarted.euDriveTime.isMultiManningEnabled());
    }
}
