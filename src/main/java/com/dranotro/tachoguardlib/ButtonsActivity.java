/*
 * Shows four activity buttons that display and change the driver activity held by the bound
 * service's euDriveTime. onCreateView wires the views, the service helper and the cached
 * preferences, and onResume starts a one-second timer that runs update() on the UI thread.
 * update() may force the activity from the stopped-activity preference while GPS is enabled, then
 * recolours the buttons. onClick checks a requested change against the GPS state, sometimes
 * through a dialog, and hands it to setState, which writes euDriveTime and recolours. Exceptions
 * are swallowed throughout, so a click or tick before the service is ready does nothing.
 */
package com.dranotro.tachoguardlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dranotro.tachoguardlib.EUDriveTime.DriverActivity;
import com.dranotro.tachoguardlib.EUDriveTime.RestAlarm;

import java.util.Timer;
import java.util.TimerTask;

public class ButtonsActivity extends Fragment implements OnClickListener, OnSharedPreferenceChangeListener
{
	/**
	 * Taken from the host ABActivity in onCreateView and null before that; any resulting exception
	 * is caught by the surrounding try blocks.
	 */
	private EUTimerServiceHelper euTimerServiceHelper;
    private SharedPreferences sharedPrefs;
	private ImageView ibDrive;
	private ImageView ibOther;
	private ImageView ibPOA;
	private ImageView ibRest;
	/**
	 * Raw preference value. onClick looks for the substrings "yes" and "no", and any other value
	 * makes the POA button ask through a dialog.
	 */
	private String stringPOASwitch;
	/**
	 * OTHER when the preference is "work", otherwise RESTING. In GPS mode it decides which
	 * non-driving activity is forced, and whether Other or Rest can still be pressed without a
	 * fix.
	 */
	private DriverActivity driverActivityStopped;
    /**
     * Created in onResume and cancelled in onPause, so it is null until the first resume; the try
     * in onPause covers that case.
     */
    private Timer autoUpdate;

    /**
     * The activity is always written, but the alarm, comp and holiday settings only when resting,
     * so other activities leave them untouched. Because the setters run before updateButtons
     * inside one try, an exception from any setter skips the recolouring.
     */
    private void setState(boolean gpsIsOn, boolean gpsFix, DriverActivity activity, RestAlarm restAlarm, boolean comp1, boolean comp2, boolean holidayPeriod)
    {
    	try
    	{
			euTimerServiceHelper.boundService.euDriveTime.setDriverActivity(activity);
            if(activity == DriverActivity.RESTING)
            {
                euTimerServiceHelper.boundService.euDriveTime.setRestAlarm(restAlarm);
				euTimerServiceHelper.boundService.euDriveTime.setTakeComp1ThisRestPeriod(comp1);
				euTimerServiceHelper.boundService.euDriveTime.setTakeComp2ThisRestPeriod(comp2);
                euTimerServiceHelper.boundService.euDriveTime.setWTDHolidayPeriod(holidayPeriod);
            }
			updateButtons(gpsIsOn, gpsFix, activity);
    	} catch (Exception e) {};
    }
    /**
     * In GPS mode, Drive or Other shows colorActive for the current activity, and any non-driving
     * activity lights Other. The idle one of the two shows colorForInactive with a fix and
     * colorForActive without one. POA and Rest are always colorForInactive there. In manual mode
     * the current activity's button is colorInactive and the rest are colorForActive. For example,
     * GPS on with no fix while resting gives Drive colorForActive and Other colorActive.
     */
    private void updateButtons(boolean gpsIsOn, boolean gpsFix, DriverActivity activity)
    {
        // getContext() needs the fragment to be attached; the callers reach this only from the
        // timer tick or a click.
        int colorActive = ContextCompat.getColor(getContext(), R.color.button_active);
        int colorInactive = ContextCompat.getColor(getContext(), R.color.button_inactive);
        int colorForActive = ContextCompat.getColor(getContext(), R.color.for_active);
        int colorForInactive = ContextCompat.getColor(getContext(), R.color.for_inactive);
        if (gpsIsOn)
        {
            if (activity == DriverActivity.DRIVING)
            {
                ibDrive.setBackgroundColor(colorActive);
                ibOther.setBackgroundColor(gpsFix ? colorForInactive : colorForActive);
            }
            else
            {
            	ibDrive.setBackgroundColor(gpsFix ? colorForInactive : colorForActive);
                ibOther.setBackgroundColor(colorActive);
            }
            ibPOA.setBackgroundColor(colorForInactive);
            ibRest.setBackgroundColor(colorForInactive);
        }
        else
        {
            ibDrive.setBackgroundColor(activity == DriverActivity.DRIVING ? colorInactive : colorForActive);
            ibOther.setBackgroundColor(activity == DriverActivity.OTHER ? colorInactive : colorForActive);
            ibPOA.setBackgroundColor(activity == DriverActivity.POA_OTHER || activity == DriverActivity.POA_REST ? colorInactive : colorForActive);
            ibRest.setBackgroundColor(activity == DriverActivity.RESTING ? colorInactive : colorForActive);
        }

    }
    private void update()
    {
        try
        {
            // Ticks do nothing until the service is bound and initialised and the layout has been
            // measured, so the first timer runs at zero delay without effect.
            if (!euTimerServiceHelper.isBound || !euTimerServiceHelper.boundService.euDriveTime.getInitialised() || ibDrive.getHeight() <= 0)
			{
				return;
			}
            boolean gpsIsOn = false;
            boolean gpsFix = false;
            if (euTimerServiceHelper.boundService.gpsReader.enabled())
            {
                gpsIsOn = true;
                // A non-negative speed is taken to mean a GPS fix, and the same test is repeated
                // in onClick.
                if (euTimerServiceHelper.boundService.euDriveTime.getSpeed() >= 0)
                {
                    gpsFix = true;
                }
                switch (euTimerServiceHelper.boundService.euDriveTime.getDriverActivity())
                {
                    //While GPS is on, any non-driving activity follows the stopped-activity preference
                    case OTHER:
					case RESTING:
					case POA_REST:
					case POA_OTHER:
					// Every non-driving activity collapses to OTHER or RESTING; for example,
					// POA_REST with the preference "work" becomes OTHER. DRIVING is left for GPS
					// to manage.
					euTimerServiceHelper.boundService.euDriveTime.setDriverActivity(driverActivityStopped == DriverActivity.OTHER ? DriverActivity.OTHER : DriverActivity.RESTING);
                    default:
                        break;
                }
            }
            // Reads the activity again because the switch above may just have changed it.
            updateButtons(gpsIsOn, gpsFix, euTimerServiceHelper.boundService.euDriveTime.getDriverActivity());
        } catch (Exception e) {}
    }

	@Override
	public void onClick(View view)
	{
        try
        {
            // Clicks are ignored until the service is bound and initialised.
            if (euTimerServiceHelper.isBound && euTimerServiceHelper.boundService.euDriveTime.getInitialised())
            {
                //If driver presses button when GPS fix has been lost, switch to manual activity change immediately.
                int id = view.getId();
                boolean gpsIsOn = false;
                boolean gpsFix = false;
                if (euTimerServiceHelper.boundService.gpsReader.enabled())
                {
                    gpsIsOn = true;
                    if (euTimerServiceHelper.boundService.euDriveTime.getSpeed() >= 0)
                    {
                        gpsFix = true;
                    }
                }
                DriverActivity activityRequested;
                if (id == R.id.llDrive)
                {
                    // With GPS on and a fix, driving is decided by GPS, so the press is ignored;
                    // without a fix, or with GPS off, driving is set by hand.
                    if(gpsIsOn && gpsFix)
                    {
                        return;
                    }
                    else
                    {
                        activityRequested = DriverActivity.DRIVING;
                    }
                }
                else if (id == R.id.llOther)
                {
                    // Allowed with GPS off, or with GPS on but no fix when the stopped preference
                    // is OTHER. For example, GPS on, no fix and the preference "rest" ignores the
                    // press.
                    if(!gpsIsOn || (driverActivityStopped == DriverActivity.OTHER && !gpsFix))
                    {
                        activityRequested = DriverActivity.OTHER;
                    }
                    else
                    {
                        return;
                    }
                }
                else if (id == R.id.llPOA)
                {
                    // POA can only be chosen by hand while GPS is off.
                    if(gpsIsOn)
                    {
                        return;
                    }
                    else if (stringPOASwitch.contains("yes"))
                    {
                        activityRequested = DriverActivity.POA_REST;
                    }
                    else if (stringPOASwitch.contains("no"))
                    {
                        activityRequested = DriverActivity.POA_OTHER;
                    }
                    else
                    {
                        //Pop up a dialog asking user whether POA counts as Rest
                        final String[] choices = {getResources().getString(R.string.Cancel), getResources().getString(R.string.OK)};
                        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                        ab.setTitle(getResources().getString(R.string.Count_POA_as_rest));
                        // gpsIsOn and gpsFix are reassigned above, so the anonymous listener needs
                        // final copies; it sees the values from the moment of the click.
                        final boolean gpsIsOnF = gpsIsOn;
                        final boolean gpsFixF = gpsFix;
                        ab.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int item)
                            {
                                if (item == 0)
                                {
                                    setState(gpsIsOnF, gpsFixF, DriverActivity.POA_OTHER, RestAlarm.None, false, false, false);
                                }
                                else
                                {
                                    setState(gpsIsOnF, gpsFixF, DriverActivity.POA_REST, RestAlarm.None, false, false, false);
                                }
                                dialog.dismiss();
                            }
                        });
                        ab.show();
                        // The dialog is asynchronous, so setState runs later from its callback
                        // instead of at the end of onClick.
                        return;
                    }
                }
                else if (id == R.id.llRest)
                {
                    // Rest in manual mode opens an options dialog, and nothing changes until its
                    // OK button is pressed.
                    if(!gpsIsOn)
                    {
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.setTitle(getResources().getString(R.string.Rest_Options));
                        dialog.setContentView(R.layout.dialog_rest_options);

                        final Spinner spRestOptionsAlarms = dialog.findViewById(R.id.spRestOptionsAlarms);
                        ArrayAdapter<CharSequence> adapterForRestOptions = ArrayAdapter.createFromResource(getActivity(), R.array.listRestOptionsAlarms, R.layout.spinner_list);
                        spRestOptionsAlarms.setAdapter(adapterForRestOptions);
                        // The spinner position is the RestAlarm value, and OK converts it back
                        // with fromInteger, so the array order must match the RestAlarm values.
                        spRestOptionsAlarms.setSelection(euTimerServiceHelper.boundService.euDriveTime.getRestalarm().value);

                        final CheckBox cbRestOptionsHolidayPeriod = dialog.findViewById(R.id.cbRestOptionsHolidayPeriod);
                        cbRestOptionsHolidayPeriod.setChecked(euTimerServiceHelper.boundService.euDriveTime.getWTDHolidayPeriod());

                        final CheckBox cbRestOptionsTakeComp1 = dialog.findViewById(R.id.cbRestOptionsTakeComp1);
                        // The comp option is enabled only when comp time is owed; when it is
                        // disabled its checked state is still read on OK.
                        if(euTimerServiceHelper.boundService.euDriveTime.getComp1Owed() > 0) {
                            cbRestOptionsTakeComp1.setChecked(euTimerServiceHelper.boundService.euDriveTime.getTakeComp1ThisRestPeriod());
                        } else {
                            cbRestOptionsTakeComp1.setEnabled(false);
                        }

                        final CheckBox cbRestOptionsTakeComp2 = dialog.findViewById(R.id.cbRestOptionsTakeComp2);
                        if(euTimerServiceHelper.boundService.euDriveTime.getComp2Owed() > 0)
                        {
                            cbRestOptionsTakeComp2.setChecked(euTimerServiceHelper.boundService.euDriveTime.getTakeComp2ThisRestPeriod());
                        }
                        else
                        {
                            cbRestOptionsTakeComp2.setEnabled(false);
                        }

                        final TextView tvRestOptionsTakeComp = dialog.findViewById(R.id.tvRestOptionsTakeComp);
                        // The label is greyed only when neither comp checkbox is usable.
                        tvRestOptionsTakeComp.setEnabled(cbRestOptionsTakeComp1.isEnabled() || cbRestOptionsTakeComp2.isEnabled());

                        Button dialogButton = dialog.findViewById(R.id.btDialogRestOptionsOK);
                        final boolean gpsIsOnF = gpsIsOn;
                        final boolean gpsFixF = gpsFix;
                        dialogButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                setState(gpsIsOnF, gpsFixF, DriverActivity.RESTING, RestAlarm.fromInteger(spRestOptionsAlarms.getSelectedItemPosition()),
                                        cbRestOptionsTakeComp1.isChecked(), cbRestOptionsTakeComp2.isChecked(), cbRestOptionsHolidayPeriod.isChecked());
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return;
                    }
                    else if(driverActivityStopped == DriverActivity.RESTING && !gpsFix)
                    {
                        activityRequested = DriverActivity.RESTING;
                    }
                    else
                    {
                        return;
                    }
                }
                else
                {
                    return;
                }
                // On the GPS no-fix Rest path this clears the rest alarm to None and the comp and
                // holiday flags to false, since setState applies them when resting.
                setState(gpsIsOn, gpsFix, activityRequested, RestAlarm.None, false, false, false);
            }
        } catch (Exception e) {}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_buttons, container, false);
        ibDrive = view.findViewById(R.id.ibDrive);
        ibOther = view.findViewById(R.id.ibOther);
        ibPOA = view.findViewById(R.id.ibPOA);
        ibRest = view.findViewById(R.id.ibRest);
		LinearLayout llDrive = view.findViewById(R.id.llDrive);
		LinearLayout llOther = view.findViewById(R.id.llOther);
		LinearLayout llPOA = view.findViewById(R.id.llPOA);
		LinearLayout llRest = view.findViewById(R.id.llRest);
        llDrive.setOnClickListener(this);
        llOther.setOnClickListener(this);
        llPOA.setOnClickListener(this);
        llRest.setOnClickListener(this);
        // The host activity must be an ABActivity; this cast is outside any try.
        euTimerServiceHelper = ((ABActivity)getActivity()).getEUTimerServiceHelper();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // matches() with a plain word acts as an equality test: only "work" maps to OTHER, any
        // other value maps to RESTING, and a missing preference defaults to "work".
        driverActivityStopped = sharedPrefs.getString("gps_stopped_activity", "work").matches("work") ? DriverActivity.OTHER : DriverActivity.RESTING;
        // A missing preference defaults to "no", so POA is recorded as POA_OTHER without a dialog.
        stringPOASwitch = sharedPrefs.getString("poa_selection", "no");
        return view;
	}
	@Override
	public void onDestroyView()
	{
        // Pairs with the registration in onCreateView so the listener does not outlive the view.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroyView();
	}
	@Override
	public void onPause() {
        try {
            // Stops the ticks while paused; a fresh Timer is made on each resume because a
            // cancelled Timer cannot be rescheduled.
            autoUpdate.cancel();
        } catch (Exception e) {};
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
        autoUpdate = new Timer();
        // Timer tasks run on a background thread, and update() touches views, so each tick is
        // posted to the UI thread.
        autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        update();
                    }
                });
            }
        }, 0, 1000); // 1000 ms update interval
	}
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Re-derives the cached values the same way onCreateView does, so settings changes apply
        // without recreating the view; other keys are ignored.
        if(key.matches("gps_stopped_activity"))
        {
            driverActivityStopped = sharedPreferences.getString("gps_stopped_activity", "work").matches("work") ? DriverActivity.OTHER : DriverActivity.RESTING;
        }
        else if(key.matches("poa_selection"))
        {
            stringPOASwitch = sharedPreferences.getString("poa_selection", "no");
        }
    }

}
