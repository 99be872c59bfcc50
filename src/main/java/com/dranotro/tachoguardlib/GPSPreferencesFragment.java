/*
 * Loads the GPS settings screen from XML and keeps two of its labels current. The stopped-activity
 * list's summary shows its chosen entry, and the unit in speed_selection is pushed to both the
 * threshold seek bar and the unit list's summary. The fragment listens on the default
 * SharedPreferences from onCreatePreferences until onDestroy and refreshes a label when its key
 * changes.
 */
package com.dranotro.tachoguardlib;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class GPSPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private SharedPreferences prefs;

	private void updateSpeedUnits()
	{
        // If either preference is absent from the screen, the call on null throws and the catch
        // skips the rest of the update.
        try
        {
            MySeekBarPreference speedThresholdPreference = getPreferenceManager().findPreference("gps_speed_threshold");
            ListPreference listPreference = getPreferenceManager().findPreference("speed_selection");
            String currentSpeedUnits = prefs.getString("speed_selection", "kph");
            // matches is a whole-string regex test, so only the exact value kph, which is also the
            // default for a missing key, gives KPH. Any other stored value shows MPH.
            if(currentSpeedUnits.matches("kph"))
            {
                speedThresholdPreference.setUnits(getResources().getString(R.string.KPH));
                listPreference.setSummary(getResources().getString(R.string.KPH));
            }
            else
            {
                speedThresholdPreference.setUnits(getResources().getString(R.string.MPH));
                listPreference.setSummary(getResources().getString(R.string.MPH));
            }
        } catch(Exception ex){}
    }

	private void updateStoppedActivity()
	{
        try
        {
            ListPreference listPref = getPreferenceManager().findPreference("gps_stopped_activity");
            listPref.setSummary(listPref.getEntry());
        } catch(Exception ex){}
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.gps_preferences, rootKey);
        // Both labels are set once right after registering, so the screen is correct before any
        // change arrives.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
		updateStoppedActivity();
		updateSpeedUnits();
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if(key.matches("gps_stopped_activity")) updateStoppedActivity();
		else if(key.matches("speed_selection")) updateSpeedUnits();
	}
}
