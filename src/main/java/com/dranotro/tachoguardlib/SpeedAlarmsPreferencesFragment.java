/*
 * Lists five speed alarm entries for the units chosen in settings. Each entry opens
 * SpeedAlarmPreferencesFragment with its index and units in the extras. Each summary is built from
 * the keys that screen writes, and all five are rebuilt on resume so that edits show when the user
 * returns.
 */
package com.dranotro.tachoguardlib;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

public class SpeedAlarmsPreferencesFragment extends PreferenceFragmentCompat {

    private SharedPreferences prefs;
    private String stringUnits;

    /**
     * An enabled alarm with speed 90, no ringtone and duration 61 gets three lines, labelled from
     * resources: speed 90 KPH, ringtone none, and duration continuous. A disabled alarm shows only
     * the disabled text.
     */
    private void updateSummary(int i) {
        try {
            String summary;

            // Same key as the one set on the entry in onCreatePreferences.
            Preference alarmNS = findPreference("Prefs_AlarmScreen" + stringUnits + i);
            if (prefs.getBoolean("Prefs_AlarmEnable" + stringUnits + i, false)) {
                summary = getResources().getString(R.string.Speed) + ": " + prefs.getInt("Prefs_AlarmSpeed" + stringUnits + (i), 0);
                summary += " " + stringUnits  + "\n";
                String ringtoneString = prefs.getString("Prefs_AlarmRingtone" + stringUnits + (i), "");
                String ringtoneName;
                if (TextUtils.isEmpty(ringtoneString)) {
                    ringtoneName = getResources().getString(R.string.None);
                } else {
                    Uri uri = Uri.parse(ringtoneString);
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                    ringtoneName = (ringtone != null) ? ringtone.getTitle(getActivity()) : getResources().getString(R.string.None);
                }
                summary += getResources().getString(R.string.Ringtone) + ": " + ringtoneName + "\n";
                summary += getResources().getString(R.string.Duration) + ": ";
                int duration = prefs.getInt("Prefs_AlarmDuration" + stringUnits + (i), 0);
                // 61 is the continuous marker; other values show as a number of seconds.
                if (duration == 61)
                    summary += getResources().getString(R.string.Continuous);
                else
                    summary += duration + " " + getResources().getString(R.string.Seconds);
            } else {
                summary = getResources().getString(R.string.Disabled);
            }

            // If the entry is not found, this call throws, and the catch leaves the summary
            // unchanged.
            alarmNS.setSummary(summary);
        }
        catch (Exception e) { }
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        setPreferencesFromResource(R.xml.empty_preference_screen, rootKey);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The literal "KPH" or "MPH" becomes part of every key and the units argument.
        stringUnits = prefs.getString("speed_selection", "kph").matches("kph") ? "KPH" : "MPH";

        PreferenceGroup preferenceScreen = getPreferenceScreen();

        // Create the 5 alarm screens
        for (int i = 1; i <= 5; i++) {
            try {
                MyPreference ns = new MyPreference(getActivity());
                ns.setLayoutResource(R.layout.custom_preference);

                //Set text
                ns.setTitle(getResources().getString(R.string.Alarm) + " " + i);
                //set key
                ns.setKey("Prefs_AlarmScreen" + stringUnits + i);
                //Set which fragment should be loaded up
                ns.setFragment("com.dranotro.tachoguardlib.SpeedAlarmPreferencesFragment");
                // Seed the new fragment's index in the bundle
                Bundle extras = ns.getExtras();
                // The 1-based index matches the key suffix the detail screen builds from its
                // arguments.
                extras.putInt("index", i);
                extras.putString("units", stringUnits);
                //Add subscreen
                preferenceScreen.addPreference(ns);

                // Update the summary to show the current values
                updateSummary(i);
            } catch (Exception e){}
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the summaries of the alarms on screen
        for (int i = 1; i <= 5; i++) {
            updateSummary(i);
        }
    }
}
