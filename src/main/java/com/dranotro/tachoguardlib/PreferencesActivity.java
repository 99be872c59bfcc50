/*
 * Hosts the settings screen: it shows a PreferencesFragment in prefs_content and passes on the
 * "pv" flag from the launching intent, false when the intent has none.
 */
package com.dranotro.tachoguardlib;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class PreferencesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity);
        setTitle(R.string.Settings);
        boolean bPro = false;
        // Any failure reading the intent extras leaves bPro false.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                bPro = extras.getBoolean("pv", false);
        } catch (Exception ex) {
        }
        Fragment fragment = new PreferencesFragment();
        Bundle bundle = new Bundle();
        // The fragment reads this flag from its arguments in onCreatePreferences.
        bundle.putBoolean("pv", bPro);
        fragment.setArguments(bundle);
        // A recreated activity keeps the screen that was open, e.g. an alarm whose ringtone picker
        // is showing.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.prefs_content, fragment).commit();
    }
}
