package com.dranotro.tachoguardlib;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for displaying driver hours planner.
 */
public class PlannerActivity extends Fragment {
    private PlannerView plannerView; /* view for planner */
    private boolean reducedWeeklyRestAllowed; /* is reduced weekly rest allowed */
    private EUTimerServiceHelper euTimerServiceHelper;
    private Timer autoUpdate;


    /**
     * Periodic update
     */
    private void update() {
        // Any exception in a tick is swallowed, so the view keeps its last state and the timer
        // keeps firing.
        try {
            // Until the service is bound and its drive time is initialised, the planner shows no
            // upcoming activities.
            if (euTimerServiceHelper.isBound && euTimerServiceHelper.boundService.euDriveTime.getInitialised()) {
                plannerView.setRedRestUsed(euTimerServiceHelper.boundService.euDriveTime.getDailyRestReducedCount());
                plannerView.setExtDaysUsed(euTimerServiceHelper.boundService.euDriveTime.getDailyDriveTimeExtCount());
                // Compensation flags are only pushed while reduced weekly rest is enabled;
                // otherwise the view just has the feature turned off.
                if (reducedWeeklyRestAllowed) {
                    plannerView.setReducedWeeklyRestEnabled(true);
                    plannerView.setComp1Owed(euTimerServiceHelper.boundService.euDriveTime.getComp1Owed() > 0);
                    plannerView.setComp2Owed(euTimerServiceHelper.boundService.euDriveTime.getComp2Owed() > 0);
                } else
                    plannerView.setReducedWeeklyRestEnabled(false);
                // This is the same PlannerInfo instance that PlannerTime.update clears and refills
                // on each run.
                PlannerInfo plannerInfo = euTimerServiceHelper.boundService.plannerTime.getPlannerInfo();
                plannerView.updateNextActivities(plannerInfo.arNextActivity, plannerInfo.timeCurrentMode);
            } else
                plannerView.updateNextActivities(null, 0);
        } catch (Exception ex) {
        }
    }


    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_planner, container, false);
        plannerView = view.findViewById(R.id.pvPlanner);
        reducedWeeklyRestAllowed = false;
        return view;
    }


    /**
     * Called when the fragment is no longer resumed. Stops the periodic update.
     */
    @Override
    public void onPause() {
        // autoUpdate is created in onResume. A cancelled Timer cannot be rescheduled, so each
        // resume builds a new one.
        autoUpdate.cancel();
        super.onPause();
    }


    /**
     * Called when the fragment is visible to the user and actively running. Starts the periodic update.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be an ABActivity or this cast throws. The helper is fetched again
        // on every resume.
        euTimerServiceHelper = ((ABActivity) getActivity()).getEUTimerServiceHelper();
        // Read on each resume so a change made in settings applies on return. It defaults to true
        // when unset.
        reducedWeeklyRestAllowed = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("enable_reduced_weekly_rest", true);
        autoUpdate = new Timer();
        // The first run is immediate, then it repeats every 1000 ms until onPause.
        autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, and views may only be touched on the
                // UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        update();
                    }
                });
            }
        }, 0, 1000); // updates each second
    }
}
