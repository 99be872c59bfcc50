/*
 * Shows the driver's current activity and six progress bars for drive and rest times, refreshed
 * once a second from a bound timer service. onCreateView inflates the layout, finds the views and
 * adds a layout listener that sizes the text from the view's measured height. onResume takes the
 * service helper from the host activity and starts a Timer whose task posts update() to the UI
 * thread; onPause cancels that Timer. update() reads every value from the service's euDriveTime
 * while it is bound and initialised, and blanks every bar otherwise.
 */
package com.dranotro.tachoguardlib;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class DriveActivity extends Fragment {

    /**
     * tvTitle is the only label whose text this class sets; the other labels here are only resized
     * in the layout listener.
     */
    private TextView tvTitle;
    private TextView tvDriveTitle;
    private TextView tvContDrive;
    private TextView tvDailyDrive;
    private TextView tvWeeklyDrive;
    private TextView tvFortDrive;
    private TextView tvDriveTitleRestDue;
    private TextView tvDailyRestDue;
    private TextView tvWeeklyRestDue;

    /**
     * update() sets each bar's max, its progress and a text made by formatTime from the same
     * value.
     */
    private TextProgressBar pbwtContDrive;
    private TextProgressBar pbwtDailyDrive;
    private TextProgressBar pbwtWeeklyDrive;
    private TextProgressBar pbwtFortDrive;
    private TextProgressBar pbwtDailyRestDue;
    private TextProgressBar pbwtWeeklyRestDue;

    /**
     * A new Timer is made on each onResume because a cancelled java.util.Timer cannot schedule
     * further tasks.
     */
    private Timer autoUpdate;

    /**
     * Assigned in onResume before the timer starts, so update() only runs once it is set.
     */
    private EUTimerServiceHelper euTimerServiceHelper;

    /**
     * Fractions of the view's measured height in pixels, e.g. 0.05 × 1600 px gives 80 px text in
     * portrait.
     */
    private final float textSizePort = 0.05F;
    private final float titleSizePort = 0.045F;

    private final float textSizeLand = 0.07F;
    private final float titleSizeLand = 0.07F;

    /**
     * Read from the fragment arguments; when true every text size is multiplied by 0.9.
     */
    private boolean bReducedFont = false;

    /**
     * Whole hours and leftover whole minutes; leftover seconds are dropped, e.g. 3725 s gives 1
     * and 2, shown as "01" and "02" each followed by its unit string.
     */
    private String formatTime(int seconds)
    {
        int hrs = seconds / 3600;
        int mins = (seconds % 3600) / 60;

        return String.format("%02d" + getResources().getString(R.string.h) + " %02d" + getResources().getString(R.string.m), hrs, mins);
    }

    /**
     * Both POA variants share one label; any other value returns null.
     */
    private String getDriverActivity(EUDriveTime.DriverActivity da)
    {
        switch (da)
        {
            case RESTING:
                return(getResources().getString(R.string.Resting));
            case DRIVING:
                return(getResources().getString(R.string.Driving));
            case OTHER:
                return(getResources().getString(R.string.Working));
            case POA_REST:
            case POA_OTHER:
                return(getResources().getString(R.string.POA));
        }

        return(null);
    }

    private void update() {

        try {
            // Live values are shown only when the service is bound and its drive-time model is
            // initialised; otherwise the else branch blanks the display.
            if (euTimerServiceHelper.isBound && euTimerServiceHelper.boundService.euDriveTime.getInitialised()) {

                tvTitle.setText(getDriverActivity(euTimerServiceHelper.boundService.euDriveTime.getDriverActivity()) + " " +
                        formatTime(euTimerServiceHelper.boundService.euDriveTime.getTimeCurrentMode()));

                pbwtContDrive.setMax(euTimerServiceHelper.boundService.euDriveTime.getContDriveTimeMax());
                int iVal = euTimerServiceHelper.boundService.euDriveTime.getContDriveTimeRemaining();
                pbwtContDrive.setProgress(iVal);
                pbwtContDrive.setText(formatTime(iVal));

                pbwtDailyDrive.setMax(euTimerServiceHelper.boundService.euDriveTime.getDailyDriveTimeMax());
                // The marker count is the maximum extension count minus the current count, e.g. 2
                // − 1 gives 1 marker.
                pbwtDailyDrive.setShowMarkers(euTimerServiceHelper.boundService.euDriveTime.getDailyDriveTimeExtCountMax() - euTimerServiceHelper.boundService.euDriveTime.getDailyDriveTimeExtCount());
                iVal = euTimerServiceHelper.boundService.euDriveTime.getDailyDriveTimeRemaining();
                pbwtDailyDrive.setProgress(iVal);
                pbwtDailyDrive.setText(formatTime(iVal));

                pbwtWeeklyDrive.setMax(euTimerServiceHelper.boundService.euDriveTime.getWeeklyDriveTimeMax());
                iVal = euTimerServiceHelper.boundService.euDriveTime.getFixedWeeklyDriveTimeRemaining();
                pbwtWeeklyDrive.setProgress(iVal);
                pbwtWeeklyDrive.setText(formatTime(iVal));

                pbwtFortDrive.setMax(euTimerServiceHelper.boundService.euDriveTime.getFortnightlyDriveTimeMax());
                iVal = euTimerServiceHelper.boundService.euDriveTime.getFixedFortnightlyDriveTimeRemaining();
                pbwtFortDrive.setProgress(iVal);
                pbwtFortDrive.setText(formatTime(iVal));

                pbwtDailyRestDue.setMax(euTimerServiceHelper.boundService.euDriveTime.getDailyRestDueTimeMax());
                iVal = euTimerServiceHelper.boundService.euDriveTime.getDailyRestDueTime();
                pbwtDailyRestDue.setProgress(iVal);
                pbwtDailyRestDue.setText(formatTime(iVal));

                pbwtWeeklyRestDue.setMax(euTimerServiceHelper.boundService.euDriveTime.getWeeklyRestDueTimeMax());
                iVal = euTimerServiceHelper.boundService.euDriveTime.getWeeklyRestDueTime();
                pbwtWeeklyRestDue.setProgress(iVal);
                pbwtWeeklyRestDue.setText(formatTime(iVal));
            } else {
                // Every bar is reset to max 0, progress 0, empty text and no markers, including
                // bars whose markers the other branch never sets.
                tvTitle.setText("");

                pbwtContDrive.setMax(0);
                pbwtContDrive.setProgress(0);
                pbwtContDrive.setText("");
                pbwtContDrive.setShowMarkers(0);

                pbwtDailyDrive.setMax(0);
                pbwtDailyDrive.setProgress(0);
                pbwtDailyDrive.setText("");
                pbwtDailyDrive.setShowMarkers(0);

                pbwtWeeklyDrive.setMax(0);
                pbwtWeeklyDrive.setProgress(0);
                pbwtWeeklyDrive.setText("");
                pbwtWeeklyDrive.setShowMarkers(0);

                pbwtFortDrive.setMax(0);
                pbwtFortDrive.setProgress(0);
                pbwtFortDrive.setText("");
                pbwtFortDrive.setShowMarkers(0);

                pbwtDailyRestDue.setMax(0);
                pbwtDailyRestDue.setProgress(0);
                pbwtDailyRestDue.setText("");
                pbwtDailyRestDue.setShowMarkers(0);

                pbwtWeeklyRestDue.setMax(0);
                pbwtWeeklyRestDue.setProgress(0);
                pbwtWeeklyRestDue.setText("");
                pbwtWeeklyRestDue.setShowMarkers(0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.activity_drive, container, false);

        // The fragment must be created with an arguments Bundle; a missing "ReducedFont" key reads
        // as false.
        bReducedFont = getArguments().getBoolean("ReducedFont");

        tvDriveTitle = view.findViewById(R.id.tvDriveTitle);
        tvContDrive = view.findViewById(R.id.tvContDrive);
        tvDailyDrive = view.findViewById(R.id.tvDailyDrive);
        tvWeeklyDrive = view.findViewById(R.id.tvWeeklyDrive);
        tvFortDrive = view.findViewById(R.id.tvFortDrive);
        tvDriveTitleRestDue = view.findViewById(R.id.tvDriveTitleRestDue);
        tvDailyRestDue = view.findViewById(R.id.tvDailyRestDue);
        tvWeeklyRestDue = view.findViewById(R.id.tvWeeklyRestDue);

        pbwtContDrive = view.findViewById(R.id.pbwtContDrive);
        pbwtDailyDrive = view.findViewById(R.id.pbwtDailyDrive);
        pbwtWeeklyDrive = view.findViewById(R.id.pbwtWeeklyDrive);
        pbwtFortDrive = view.findViewById(R.id.pbwtFortDrive);
        pbwtDailyRestDue = view.findViewById(R.id.pbwtDailyRestDue);
        pbwtWeeklyRestDue = view.findViewById(R.id.pbwtWeeklyRestDue);

        tvTitle = view.findViewById(R.id.tvFragActivityTitle);

        // The listener stays registered, so it fires on every layout pass and the sizes follow
        // rotations and resizes.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int measuredHeight = view.getMeasuredHeight();
                int measuredWidth = view.getMeasuredWidth();

                float fTextSize;
                float fTitleSize;

                // Text sizes scale with the view height, smaller when a reduced font is requested
                if (measuredHeight > measuredWidth) {
                    fTextSize = textSizePort * (bReducedFont ? 0.9F : 1);
                    fTitleSize = titleSizePort * (bReducedFont ? 0.9F : 1);
                } else {
                    fTextSize = textSizeLand * (bReducedFont ? 0.9F : 1);
                    fTitleSize = titleSizeLand * (bReducedFont ? 0.9F : 1);
                }

                // Sizes are in pixels; e.g. portrait, reduced font and 1000 px height give 0.045 ×
                // 0.9 × 1000 = 40.5 px.
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTitleSize * measuredHeight);

                tvDriveTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * measuredHeight);
                tvContDrive.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * measuredHeight);
                tvDailyDrive.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * measuredHeight);
                tvWeeklyDrive.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * measuredHeight);
                tvFortDrive.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * measuredHeight);
                tvDriveTitleRestDue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * measuredHeight);
                tvDailyRestDue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * measuredHeight);
                tvWeeklyRestDue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * measuredHeight);
            }
        });

        return(view);
    }

    @Override
    public void onPause()
    {
        // Cancelling stops further runs while the fragment is paused; the next onResume starts a
        // fresh timer.
        autoUpdate.cancel();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The host must be an ABActivity, or this cast throws.
        euTimerServiceHelper = ((ABActivity) getActivity()).getEUTimerServiceHelper();

        autoUpdate = new Timer();
        // The first run is immediate, then every 1000 ms on the Timer's own thread, so the view
        // updates are posted to the UI thread.
        autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });
            }
        }, 0, 1000);
    }
}
