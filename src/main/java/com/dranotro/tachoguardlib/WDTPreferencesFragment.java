/*
 * Shows the preference screen from R.xml.wdt_preferences and keeps the summary of the
 * wtd_reference_period list matching its chosen entry. The fragment listens to shared-preference
 * changes from creation until onDestroy, and a change to that key refreshes the summary.
 */
package com.dranotro.tachoguardlib;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceFragmentCompat;

public class WDTPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences prefs;

    private void updateReferencePeriod() {
        try {
            ListPreference list = getPreferenceManager().findPreference("wtd_reference_period");
            // The summary shows the display label of the saved value; if the preference is absent
            // the resulting exception is ignored.
            list.setSummary(list.getEntry());
        } catch (Exception ignored) {  }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.wdt_preferences, rootKey);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);

        updateReferencePeriod();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.matches("wtd_reference_period"))
            updateReferencePeriod();
    }
}
