/*
 * Opens PreferencesActivity the way the drawer's Settings entry starts it and works its screens
 * like a user. It taps rows found by their titles, answers list dialogs, permission requests and a
 * ringtone picker, and goes back. The helpers idle the main looper after acting, so fragment
 * changes and preference writes finish before the next check reads the shared preferences or the
 * current PreferenceFragmentCompat. Each test calls open() first, directly or through a helper,
 * because controller and settings stay null until it does; the pro tests add the ProBilling
 * shadow, the others run lite.
 */
package com.dranotro.tachoguardlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings screens, opened from the drawer of the lite or the pro app. */
@RunWith(RobolectricTestRunner.class)
// Tall enough for every preference row to be laid out.
@Config(qualifiers = "w360dp-h3000dp")
public class SettingsTest {

    /**
     * The application's default preferences, the store the assertions read the screens' writes
     * from; tests seed it before open() when they need a starting state.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Set by open() and kept so a test can recreate the activity, after which settings must be
     * replaced with the new instance.
     */
    private ActivityController<PreferencesActivity> controller;
    private PreferencesActivity settings;

    /** Starts the app, taps Settings in the drawer and starts the activity it asks for. */
    private Intent open() {
        ABActivity main = AppHost.startApp(1).get();
        AppHost.openFromDrawer(main, R.string.Settings);
        // Settings is a separate activity, so the test takes the recorded intent and builds the
        // activity from it, keeping extras such as pv.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        settings = controller.get();
        return intent;
    }

    private PreferenceFragmentCompat page() {
        // Idling first lets pending fragment transactions, such as one started by a tap or by
        // back, commit before the current page is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.prefs_content);
    }

    /** The shown row of a preference. */
    private View row(String key) {
        RecyclerView list = page().getListView();
        // Rows are matched by title because the list holds only views, not keys; two preferences
        // with the same title would resolve to the first laid-out row.
        CharSequence title = page().findPreference(key).getTitle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(android.R.id.title);
            if (t != null && t.getText().toString().equals(title.toString()))
                return list.getChildAt(i);
        }
        // Only attached child rows are searched, so a preference outside the laid-out rows ends up
        // here as missing.
        throw new AssertionError("no row " + key);
    }

    private void tap(String key) {
        row(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CharSequence summary(String key) {
        return page().findPreference(key).getSummary();
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void back() {
        settings.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pro app with the GPS speed monitor on, so that its sub-screens are enabled. */
    private void openProWithGPS() {
        // Granting location and storing the monitor as on lets the pro screens open with GPS
        // already enabled, without the permission request that tickGPSAndAnswer goes through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.edit().putBoolean("enable_GPS_speed_monitor", true).commit();
        open();
    }

    @Test
    public void settingsOpenFromTheDrawer() {
        // Lite starts settings with pv false; the default true makes the check fail if the extra
        // is absent.
        assertFalse(open().getBooleanExtra("pv", true));
        assertEquals(settings.getString(R.string.Settings), settings.getTitle().toString());
        assertTrue(page() instanceof PreferencesFragment);
        assertEquals(settings.getString(R.string.entry_never), summary("max_log_size").toString());
    }

    @Test
    public void listSummaryShowsTheChosenEntry() {
        open();
        tap("max_log_size");
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks list position 1, whose stored value is weeks_26; the summary then shows that
        // entry's label, not the raw value.
        entries.performItemClick(entries.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("weeks_26", prefs.getString("max_log_size", ""));
        assertEquals(settings.getString(R.string.entry_weeks_26), summary("max_log_size").toString());
    }

    @Test
    @Config(shadows = ProBilling.class)
    public void subScreensOpenFromTheirEntries() {
        openProWithGPS();
        tap("gps_settings");
        assertTrue(page() instanceof GPSPreferencesFragment);
        // Unset preferences on the sub-screens show their defaults as summaries, e.g. KPH, Work,
        // 17 weeks and Disabled.
        assertEquals("KPH", summary("speed_selection").toString());
        assertEquals(settings.getString(R.string.Work), summary("gps_stopped_activity").toString());
        back();
        tap("wtd_settings");
        assertTrue(page() instanceof WDTPreferencesFragment);
        assertEquals(settings.getString(R.string.entry_weeks_17), summary("wtd_reference_period").toString());
        back();
        tap("speed_alarms");
        assertTrue(page() instanceof SpeedAlarmsPreferencesFragment);
        assertEquals(settings.getString(R.string.Disabled), summary("Prefs_AlarmScreenKPH5").toString());
    }

    @Test
    @Config(shadows = ProBilling.class)
    public void alarmRowOpensItsAlarmWhoseSettingsShowInTheList() {
        openProWithGPS();
        tap("speed_alarms");
        tap("Prefs_AlarmScreenKPH2");
        assertTrue(page() instanceof SpeedAlarmPreferencesFragment);
        // The speed field stays disabled until its alarm's enable box is ticked, and becomes
        // enabled with it.
        assertFalse(page().findPreference("Prefs_AlarmSpeedKPH2").isEnabled());
        tap("Prefs_AlarmEnableKPH2");
        assertTrue(prefs.getBoolean("Prefs_AlarmEnableKPH2", false));
        assertTrue(page().findPreference("Prefs_AlarmSpeedKPH2").isEnabled());
        // The ringtone picker answers Silent after the screen was recreated, e.g. by a rotation.
        tap("Prefs_AlarmRingtoneKPH2");
        int picker = shadowOf(settings).getNextStartedActivityForResult().requestCode;
        settings = controller.recreate().get();
        // The result is dispatched with the request code taken before recreation, so it must reach
        // the launcher registered by the new activity; the empty intent carries no ringtone, which
        // is stored as an empty string.
        settings.getActivityResultRegistry().dispatchResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("", prefs.getString("Prefs_AlarmRingtoneKPH2", null));
        assertEquals(settings.getString(R.string.None), summary("Prefs_AlarmRingtoneKPH2").toString());
        back();
        // Back on the alarm list, the enabled KPH2 row starts its summary with its speed, 0 KPH by
        // default, while the untouched KPH1 row still reads Disabled.
        assertTrue(summary("Prefs_AlarmScreenKPH2").toString().startsWith(settings.getString(R.string.Speed) + ": 0 KPH\n"));
        assertEquals(settings.getString(R.string.Disabled), summary("Prefs_AlarmScreenKPH1").toString());
    }

    @Test
    public void seekBarPlusAndMinusChangeTheStoredValue() {
        open();
        row("extended_day_threshold").findViewById(R.id.seek_bar_button_minus).performClick();
        for (int i = 0; i < 3; i++)
            row("extended_day_threshold").findViewById(R.id.seek_bar_button_plus).performClick();
        row("extended_day_threshold").findViewById(R.id.seek_bar_button_minus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One minus, three plus and one minus make a net +1 from the starting value when no bound
        // stops a step; the stored value and the shown label must both be 2.
        assertEquals(2, prefs.getInt("extended_day_threshold", -1));
        assertEquals("2", ((TextView) row("extended_day_threshold").findViewById(R.id.seekbar_value)).getText().toString());
    }

    @Test
    public void liteRefusesWorkingTimeAndGPSWithADialog() {
        open();
        tap("enable_wtd");
        // In lite the tap is undone: the box stays unticked and false is stored, which the read's
        // default of true proves.
        assertFalse(((CheckBoxPreference) page().findPreference("enable_wtd")).isChecked());
        assertFalse(prefs.getBoolean("enable_wtd", true));
        assertEquals(settings.getString(R.string.preferences_wtd_in_lite_dlg_message), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        tap("enable_GPS_speed_monitor");
        assertFalse(prefs.getBoolean("enable_GPS_speed_monitor", true));
        assertEquals(settings.getString(R.string.preferences_gps_in_lite_dlg_message), dialogMessage());
    }

    /** Ticks the GPS speed monitor in pro and answers the location request. */
    private void tickGPSAndAnswer(int answer) {
        // pv is true only in pro, which this helper needs for the location request to be made.
        assertTrue(open().getBooleanExtra("pv", false));
        tap("enable_GPS_speed_monitor");
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The grant is recorded only for a granted answer, so a later permission check agrees with
        // the result passed in.
        if (answer == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Robolectric records the permission request but does not answer it, so the result is
        // delivered by hand with the chosen answer.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = ProBilling.class)
    public void proGPSMonitorAsksForLocationThenShowsTheGPSDialog() {
        tickGPSAndAnswer(PackageManager.PERMISSION_GRANTED);
        // Read with a default of false, so the monitor must have been stored as on after the
        // grant.
        assertTrue(prefs.getBoolean("enable_GPS_speed_monitor", false));
        assertEquals(settings.getString(R.string.preferences_gps_enabled_message), dialogMessage());
    }

    @Test
    @Config(shadows = ProBilling.class)
    public void deniedLocationUnticksTheGPSMonitor() {
        tickGPSAndAnswer(PackageManager.PERMISSION_DENIED);
        assertFalse(prefs.getBoolean("enable_GPS_speed_monitor", true));
        // The GPS sub-screen entry is disabled once the monitor is off.
        assertFalse(page().findPreference("gps_settings").isEnabled());
    }
}
