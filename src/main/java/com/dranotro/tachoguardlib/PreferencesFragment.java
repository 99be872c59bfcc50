/*
 * Settings screen built from R.xml.preferences that keeps the language, log size and POA list
 * summaries in step with the chosen entries and reacts to some changes. It listens to default
 * shared preferences from onCreatePreferences until onDestroy. Changing the language shows a
 * dialog and restarts the app when it is dismissed; switching on enable_wtd or the GPS speed
 * monitor while the "pv" argument is false is undone with a dialog. With "pv" true, enabling the
 * GPS monitor asks for fine location on Android 6.0 and later and unchecks the box if it is
 * refused.
 */
package com.dranotro.tachoguardlib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Request code matched in onRequestPermissionsResult to recognise the fine location request.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    /**
     * Read from the "pv" argument; stays false when arguments are missing or reading them fails.
     */
    private boolean bPro = false;


    private SharedPreferences prefs; /* saved preference data */

    /**
     * Informational only: the OK button has no listener.
     */
    private void showGPSDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getResources().getString(R.string.preferences_gps_enabled_title));
        b.setMessage(getResources().getString(R.string.preferences_gps_enabled_message));
        b.setPositiveButton(getResources().getString(R.string.OK), null);
        b.show();
    }

    /**
     * Updates preference screen language summary
     */
    private void updateLanguageSummary() {
        // Shows the display text of the selected entry as the summary; a missing preference or any
        // exception leaves the summary unchanged.
        try {
            ListPreference lpLanguage = getPreferenceManager().findPreference("language");
            if (lpLanguage != null)
                lpLanguage.setSummary(lpLanguage.getEntry());
        } catch (Exception ex) {
        }
    }


    /**
     * Updates preference screen max log size summary
     */
    private void updateMaxLogSizeSummary() {
        try {
            ListPreference lpMaxLogSize = getPreferenceManager().findPreference("max_log_size");
            if (lpMaxLogSize != null)
                lpMaxLogSize.setSummary(lpMaxLogSize.getEntry());
        } catch (Exception ex) {
        }
    }


    /**
     * Updates preference screen POA summary
     */
    private void updatePOAAsRestSummary() {
        try {
            ListPreference lpPOA = getPreferenceManager().findPreference("poa_selection");
            if (lpPOA != null)
                lpPOA.setSummary(lpPOA.getEntry());
        } catch (Exception ex) {
        }
    }


    /**
     * Preferences created
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run first, since the summary updates below look preferences up on this screen.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        try {
            Bundle extras = getArguments();
            if (extras != null)
                bPro = extras.getBoolean("pv", false);
        } catch (Exception ex) {
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here and unregistered in onDestroy, so changes made on other screens
        // meanwhile also reach this fragment.
        prefs.registerOnSharedPreferenceChangeListener(this);
        updateLanguageSummary();
        updatePOAAsRestSummary();
        updateMaxLogSizeSummary();
    }


    /**
     * Fragment destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Location permission request result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
            // An empty result, as when the request is interrupted, counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showGPSDialog();
            else {
                // setChecked persists false, so onSharedPreferenceChanged runs again for this key
                // and returns at its first check.
                CheckBoxPreference chkPrefGPSMonitor = findPreference("enable_GPS_speed_monitor");
                if (chkPrefGPSMonitor != null)
                    chkPrefGPSMonitor.setChecked(false);
            }
        }
    }


    /**
     * Preference changed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // matches treats the key as a regular expression; these keys hold no special characters,
        // so it acts as an exact comparison.
        if (key.matches("poa_selection"))
            updatePOAAsRestSummary();
        else if (key.matches("max_log_size"))
            updateMaxLogSizeSummary();
        else if (key.matches("language")) {
            // Captured now so the dismiss listener restarts with the activity that showed the
            // dialog.
            final Context context = getActivity();
            AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
            dlg.setTitle(getResources().getString(R.string.language_dialog_title));
            dlg.setMessage(getResources().getString(R.string.language_dialog_text));
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.OK), (DialogInterface.OnClickListener) null);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs on any dismissal, so the app restarts whether OK is pressed or not.
                    Utility.restartApp(context, false);
                }
            });
            dlg.show();
        } else if (key.matches("enable_wtd")) {
            if (bPro)
                return;
            // Only switching the option on is handled; switching off, including the change caused
            // by setChecked(false) below, returns here.
            if (!sharedPreferences.getBoolean("enable_wtd", true))
                return;
            CheckBoxPreference chkPre = findPreference("enable_wtd");
            // Unchecking persists false and re-enters this listener, which then returns at the
            // check above.
            if (chkPre != null)
                chkPre.setChecked(false);
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(getResources().getString(R.string.preferences_wtd_in_lite_dlg_title));
            b.setMessage(getResources().getString(R.string.preferences_wtd_in_lite_dlg_message));
            // Not cancellable, so the user must acknowledge with OK.
            b.setCancelable(false);
            b.setNegativeButton(getResources().getString(R.string.OK), null);
            b.create().show();
        } else if (key.matches("enable_GPS_speed_monitor")) {
            // Turning the monitor off needs no permission or dialog.
            if (!sharedPreferences.getBoolean("enable_GPS_speed_monitor", false))
                return;
            if (!bPro) {
                CheckBoxPreference chkPrefGPSMonitor = findPreference("enable_GPS_speed_monitor");
                if (chkPrefGPSMonitor != null)
                    chkPrefGPSMonitor.setChecked(false);
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle(getResources().getString(R.string.preferences_gps_in_lite_dlg_title));
                b.setMessage(getResources().getString(R.string.preferences_gps_in_lite_dlg_message));
                b.setCancelable(false);
                b.setNegativeButton(getResources().getString(R.string.OK), null);
                b.create().show();
                return;
            }
            try {
                // Runtime permissions exist only from Android 6.0; earlier versions go straight to
                // the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSION_REQUEST_FINE_LOCATION);
                        // The GPS dialog is then shown from onRequestPermissionsResult once the
                        // user grants access.
                        return;
                    }
                }
                showGPSDialog();
            } catch (Exception ex) {
                showGPSDialog();
            }
        }
    }
}
