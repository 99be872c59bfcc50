/*
 * Builds the settings screen for one speed alarm in code and keeps its four entries in step with
 * the default shared preferences. The alarm index and units come from the fragment arguments. Each
 * key is a fixed prefix plus units plus index, so units "KPH" and index 3 give
 * "Prefs_AlarmEnableKPH3". The ringtone entry does not store a value itself: a click launches the
 * system ringtone picker, and the result is written to the same key by hand. A shared preference
 * listener, registered on create and removed on destroy, enables or disables the other entries and
 * switches the duration label as values change.
 */
package com.dranotro.tachoguardlib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

public class SpeedAlarmPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "Speed alarm";

    private SharedPreferences prefs;

    /**
     * 1-based alarm number from the arguments, appended to every key this screen reads or writes.
     */
    private int index;
    /**
     * Units text from the arguments; it is part of every key and the label of the speed slider.
     */
    private String stringUnits;

    private Preference alarmRingtone;
    private MySeekBarPreference alarmSpeed;
    private MySeekBarPreference alarmDuration;

    /**
     * Registered in onCreatePreferences; its callback passes only RESULT_OK results on to
     * processRingtonePickerResult.
     */
    private ActivityResultLauncher<Intent> ringtonePickerActivityResultLauncher;
    /**
     * The index of the alarm the open picker belongs to. It is set when the picker is launched,
     * kept with the instance state, and read when the result comes back.
     */
    private int ringtonePickerIndex;

    /**
     * Saves the picker's choice under the key for pickerIndex and shows its title as the summary.
     * A null intent changes nothing. A null URI, which the picker returns for its silent entry, is
     * stored as an empty string, which the screens show as none. A URI that cannot be loaded as a
     * ringtone is still stored, but its summary falls back to the none text.
     */
    private void processRingtonePickerResult(int pickerIndex, Intent data) {
        if (data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            SharedPreferences.Editor editor = prefs.edit();

            // If a ringtone was selected or "Default ringtone" was selected
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                alarmRingtone.setSummary((ringtone != null) ? ringtone.getTitle(getActivity()) : getResources().getString(R.string.None));
                editor.putString("Prefs_AlarmRingtone" + stringUnits + pickerIndex, uri.toString());
            } else {
                alarmRingtone.setSummary("None");
                editor.putString("Prefs_AlarmRingtone" + stringUnits + pickerIndex, "");
            }

            // String uri save to shared prefs
            editor.apply();
        }
    }

    /**
     * The duration slider runs from 1 to 61, and 61 marks a continuous alarm. For example, 30
     * shows its number with the seconds label, while 61 hides the number and shows only the
     * continuous text.
     */
    private void setDurationUnits(int value) {
        if (value == 61) {
            alarmDuration.setShowSeekBarValue(false);
            alarmDuration.setUnits(getResources().getString(R.string.Continuous));
        } else {
            alarmDuration.setShowSeekBarValue(true);
            alarmDuration.setUnits(getResources().getString(R.string.sec));
        }
    }

    /**
     * Reads the enable flag from prefs, with a missing key counting as disabled. It runs once
     * after the screen is built and again whenever the enable key changes.
     */
    private void updateState() {
        // Enable/Disable alarm ringtone, speed and duration preference
        boolean enable = prefs.getBoolean("Prefs_AlarmEnable" + stringUnits + index, false);
        alarmRingtone.setEnabled(enable);
        alarmSpeed.setEnabled(enable);
        alarmDuration.setEnabled(enable);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Loads an empty screen from XML and then replaces it with a root made in code, onto which
        // every entry below is added.
        setPreferencesFromResource(R.xml.empty_preference_screen, rootKey);

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        root.setTitle("");
        setPreferenceScreen(root);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Restores the picker's alarm index, so that a result arriving after the fragment was
        // recreated is saved under the right key.
        if (savedInstanceState != null)
            ringtonePickerIndex = savedInstanceState.getInt("ringtonePickerIndex");
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Any exception while building, such as absent arguments, is only logged and leaves just
        // the entries added before it.
        try {
            // Get current arguments
            index = getArguments().getInt("index", 1);
            // Missing values fall back to alarm 1 and "KPH".
            stringUnits = getArguments().getString("units", "KPH");

            PreferenceGroup pc = getPreferenceScreen();

            // Enable/disable
            CheckBoxPreference enablePreference = new CheckBoxPreference(getActivity());
            enablePreference.setTitle(getResources().getString(R.string.Enable_Speed_Alarm));
            // With a key set, the checkbox saves its own state under it, and that save reaches
            // onSharedPreferenceChanged.
            enablePreference.setKey("Prefs_AlarmEnable" + stringUnits + index);
            enablePreference.setLayoutResource(R.layout.custom_checkbox_preference);
            pc.addPreference(enablePreference);

            // Ringtone
            alarmRingtone = new Preference(getActivity());
            alarmRingtone.setLayoutResource(R.layout.custom_preference);
            alarmRingtone.setTitle(getResources().getString(R.string.Ringtone));
            alarmRingtone.setKey("Prefs_AlarmRingtone" + stringUnits + index);

            // Get the current ringtone
            String uriString = prefs.getString(alarmRingtone.getKey(), "");
            // An empty or missing value, or a URI that no longer loads as a ringtone, shows the
            // none text.
            if (TextUtils.isEmpty(uriString)){
                alarmRingtone.setSummary(getResources().getString(R.string.None));
            }else {
                Uri uri = Uri.parse(uriString);
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                alarmRingtone.setSummary((ringtone != null) ? ringtone.getTitle(getActivity()) : getResources().getString(R.string.None));
            }
            pc.addPreference(alarmRingtone);

            // Speed threshold
            alarmSpeed = new MySeekBarPreference(getActivity());
            alarmSpeed.setTitle(getResources().getString(R.string.Speed_Threshold));
            alarmSpeed.setUnits(stringUnits);
            alarmSpeed.setKey("Prefs_AlarmSpeed" + stringUnits + index);
            alarmSpeed.setDefaultValue(0);
            alarmSpeed.setMin(0);
            // The upper bound depends on units: 140 when the units text contains the MPH string,
            // otherwise 240.
            alarmSpeed.setMax(stringUnits.contains(getResources().getString(R.string.MPH)) ? 140 : 240);
            pc.addPreference(alarmSpeed);

            // Alarm duration
            alarmDuration = new MySeekBarPreference(getActivity());
            alarmDuration.setTitle(getResources().getString(R.string.Alarm_Duration));
            alarmDuration.setUnits(getResources().getString(R.string.sec));
            alarmDuration.setKey("Prefs_AlarmDuration" + stringUnits + index);
            alarmDuration.setDefaultValue(1);
            alarmDuration.setMin(1);
            // 61 is one past a minute and acts as the continuous marker handled in
            // setDurationUnits.
            alarmDuration.setMax(61);
            // Start the slider with the right state
            setDurationUnits(prefs.getInt("Prefs_AlarmDuration" + stringUnits + index, 1));
            pc.addPreference(alarmDuration);

            // A launcher must be registered while the fragment is being created, before it starts.
            // Cancelling the picker gives a result other than RESULT_OK and changes nothing.
            ringtonePickerActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Uses the saved index rather than the field index, so the result lands on
                        // the alarm whose entry was clicked.
                        processRingtonePickerResult(ringtonePickerIndex, result.getData());
                    }
                }
            });

            updateState();

        } catch (Exception e) {
            Log.d(TAG, "Create " + e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the picker's alarm index across recreation while the picker is open.
        outState.putInt("ringtonePickerIndex", ringtonePickerIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreatePreferences so that the listener no longer refers
        // to this screen.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(@NonNull Preference preference) {
        String key = preference.getKey();

        // Only the ringtone entry is handled here; other clicks go to the default handling.
        if  (key.startsWith("Prefs_AlarmRingtone" + stringUnits)) {
            // Takes the index from the key's last character, so it holds for single-digit indices
            // such as the 1 to 5 the list screen creates.
            ringtonePickerIndex = Integer.parseInt(key.substring(key.length()-1));

            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

            // Show all kinds of sounds
            // Choose from: TYPE_ALL, TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);

            // Show the 'Default' item in the list
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

            // Show the 'Silent' item in the list
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);

            // Which ringtone URI to be set as default
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

            // Pass URI of currently selected ringtone
            // or default ringtone when ringtone hasn't yet been selected yet
            key = prefs.getString(key, "default ringtone");
            // Tells the picker what to mark as current. With no stored value, the sentinel maps to
            // the default notification URI. A stored empty string means silent and passes null.
            // Any other value is parsed as a URI.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    key.equals("default ringtone") ? Settings.System.DEFAULT_NOTIFICATION_URI
                    : key.length() == 0 ? null : Uri.parse(key));

            // A failed launch is only logged, and the click still counts as handled.
            try{
                ringtonePickerActivityResultLauncher.launch(intent);
            } catch (Exception e) {
                Log.d(TAG, "picker " + e.getMessage());
            }
            return true;
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Main enable/disable changed
        if (key.matches("Prefs_AlarmEnable" + stringUnits + index)) {
            // Re-reads the enable flag and enables or disables the three dependent entries.
            updateState();
        } else if (key.matches("Prefs_AlarmDuration" + stringUnits + index)) {
            // Uses the slider's current value, so that reaching or leaving 61 switches the label
            // right away.
            setDurationUnits(alarmDuration.getValue());
        }
    }
}
