/*
 * Shows the working-time limits held by a bound timer service as a fragment of labelled progress
 * bars, refreshed once per second. onResume gets the service helper from the host activity and
 * starts a Timer, and onPause cancels it. Each tick posts update() to the UI thread. update()
 * reads the service's EUDriveTime and fills every bar and label, or blanks them while the service
 * is unbound or uninitialised. A layout listener sizes all text from the fragment's measured
 * height, so fonts follow the space available.
 */
package com.dranotro.tachoguardlib;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class WorkActivity extends Fragment {

    /**
     * Taken from the host activity on every onResume; update() reads isBound and boundService from
     * it each tick.
     */
    private EUTimerServiceHelper euTimerServiceHelper;
    /**
     * Created in onResume and cancelled in onPause; a cancelled Timer cannot be rescheduled, so a
     * new one is made on each resume.
     */
    private Timer autoUpdate;

    /**
     * Bars filled by update() with a maximum, a remaining value and a formatted time; they must
     * all be assigned in onCreateView before the first tick.
     */
    private TextProgressBar pbwtWorkCont;
    private TextProgressBar pbwtWorkShift;
    private TextProgressBar pbwtWorkNightShift;
    private TextProgressBar pbwtWorkWeek;
    private TextProgressBar pbwtWorkAverage;

    private TextView tvWorkingTitle;
    private TextView tvContWork;
    private TextView tvWorkShift;
    private TextView tvWorkBreaks;
    private TextView tvWorkBreaksTime;
    private TextView tvWorkNightShift;
    private TextView tvWorkWeek;
    private TextView tvWorkingTitle2;
    private TextView tvWorkAverage;

    /**
     * Heading that shows the current driver activity and how long it has lasted.
     */
    private TextView tvTitle;

    // Text sizes as a fraction of the view height
    private final float textSizePort = 0.05f;
    /**
     * Multiplied by the measured view height in pixels; portrait title text is slightly smaller
     * than body text, while landscape uses one size for both.
     */
    private final float titleSizePort = 0.045f;
    private final float textSizeLand = 0.07f;
    private final float titleSizeLand = 0.07f;
    /**
     * Read from the fragment arguments; when true, both title and body sizes are scaled by 0.9.
     */
    private boolean bReducedFont = false;

    public WorkActivity() {
        // Required empty public constructor
    }

    /**
     * Splits a count of seconds into whole hours and minutes and drops leftover seconds, e.g. 5430
     * gives 5430/3600 = 1 hour and (5430 % 3600)/60 = 1830/60 = 30 minutes. %02d pads to two
     * digits but does not cut larger hour counts.
     */
    private String formatTime(int time) {
        int hours = time / 3600;
        int minutes = (time % 3600) / 60;
        // The localised hour and minute suffixes are joined into the format pattern itself, one
        // after each number.
        return String.format("%02d" + getResources().getString(R.string.h) + " %02d" + getResources().getString(R.string.m), hours, minutes);
    }

    /**
     * Maps the service's activity enum to a localised label; both POA states share one label.
     */
    private String getDriverActivity(EUDriveTime.DriverActivity driverActivity) {
        switch(driverActivity) {
            case DRIVING:
                return getResources().getString(R.string.Driving);
            case RESTING:
                return getResources().getString(R.string.Resting);
            case OTHER:
                return getResources().getString(R.string.Working);
            case POA_REST:
            case POA_OTHER:
                return getResources().getString(R.string.POA);
        }
        // Reached for any enum value not listed above.
        return null;
    }

    /**
     * Runs on the UI thread once per timer tick and rewrites every view from the current service
     * state, so no value is cached between ticks.
     */
    private void update() {
        try {
            // Both checks are needed: the service must be bound before boundService is read, and
            // must be initialised before its values mean anything; otherwise the else branch
            // clears the display.
            if ((euTimerServiceHelper.isBound) && (euTimerServiceHelper.boundService.euDriveTime.getInitialised())) {

                // Time spent in the current activity, shown after the activity label in the
                // heading.
                String time = formatTime(euTimerServiceHelper.boundService.euDriveTime.getTimeCurrentMode());

                tvTitle.setText(getDriverActivity(euTimerServiceHelper.boundService.euDriveTime.getDriverActivity()) + " " + time);

                // Throughout this method, the WTD enable flag picks active or inactive colours for
                // each row. The night-shift and average rows also need their own flags.
                if (euTimerServiceHelper.boundService.euDriveTime.getWTDEnable())
                    tvWorkingTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.time_sub_titles));
                else
                    tvWorkingTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));

                // The maximum is set before the progress on every bar, so the bar's range is in
                // place when the remaining value is applied.
                pbwtWorkCont.setMax(euTimerServiceHelper.boundService.euDriveTime.getWTDContWorkTimeMax());
                int workingTime = euTimerServiceHelper.boundService.euDriveTime.getWTDContWorkTimeRemaining();
                pbwtWorkCont.setProgress(workingTime);
                time = formatTime(workingTime);
                pbwtWorkCont.setText(time);

                if (euTimerServiceHelper.boundService.euDriveTime.getWTDEnable()) {
                    pbwtWorkCont.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    tvContWork.setTextColor(ContextCompat.getColor(getContext(), R.color.for_active));
                } else {
                    pbwtWorkCont.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                    tvContWork.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                }

                // The 9-plus shift limit takes precedence. The 6-to-9 limit is used only when
                // 9-plus is not allowed.
                if (euTimerServiceHelper.boundService.euDriveTime.getWTDShift9PlusAllowed()) {
                    pbwtWorkShift.setMax(euTimerServiceHelper.boundService.euDriveTime.getWTDShift9PlusTimeMax());
                    workingTime = euTimerServiceHelper.boundService.euDriveTime.getWTDShift9PlusTimeRemaining();
                    pbwtWorkShift.setProgress(workingTime);
                    time = formatTime(workingTime);
                    pbwtWorkShift.setText(time);
                    tvWorkShift.setText(getResources().getString(R.string.Shift_9p));
                } else if (euTimerServiceHelper.boundService.euDriveTime.getWTDShift6To9Allowed()) {
                    pbwtWorkShift.setMax(euTimerServiceHelper.boundService.euDriveTime.getWTDShift6To9TimeMax());
                    workingTime = euTimerServiceHelper.boundService.euDriveTime.getWTDShift6To9TimeRemaining();
                    pbwtWorkShift.setProgress(workingTime);
                    time = formatTime(workingTime);
                    pbwtWorkShift.setText(time);
                    tvWorkShift.setText(getResources().getString(R.string.Shift_6_to_9));
                } else {
                    // With neither shift limit allowed, the bar is emptied and shows the
                    // unavailable text under the generic shift label.
                    pbwtWorkShift.setMax(0);
                    pbwtWorkShift.setProgress(0);
                    pbwtWorkShift.setText(getResources().getString(R.string.Unavailable));
                    tvWorkShift.setText(getResources().getString(R.string.Shift));
                }

                if (euTimerServiceHelper.boundService.euDriveTime.getWTDEnable()) {
                    pbwtWorkShift.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    tvWorkShift.setTextColor(ContextCompat.getColor(getContext(), R.color.for_active));
                } else {
                    pbwtWorkShift.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                    tvWorkShift.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                }

                // Break time is shown only as text, without a bar.
                time = formatTime(euTimerServiceHelper.boundService.euDriveTime.getWTDBreakTime());
                tvWorkBreaksTime.setText(time);

                if (euTimerServiceHelper.boundService.euDriveTime.getWTDEnable()) {
                    tvWorkBreaks.setTextColor(ContextCompat.getColor(getContext(), R.color.for_active));
                    tvWorkBreaksTime.setTextColor(ContextCompat.getColor(getContext(), R.color.for_active));
                } else {
                    tvWorkBreaks.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                    tvWorkBreaksTime.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                }

                // The night-shift bar is always filled, even when night shifts are not used; only
                // its colour marks it as inactive.
                pbwtWorkNightShift.setMax(euTimerServiceHelper.boundService.euDriveTime.getWTDNightShiftTimeMax());
                workingTime = euTimerServiceHelper.boundService.euDriveTime.getWTDNightShiftTimeRemaining();
                pbwtWorkNightShift.setProgress(workingTime);
                time = formatTime(workingTime);
                pbwtWorkNightShift.setText(time);

                // Active only when the global enable flag and the night-shift flag are both set;
                // either one off greys the row.
                if ((!euTimerServiceHelper.boundService.euDriveTime.getWTDEnable()) || (!euTimerServiceHelper.boundService.euDriveTime.getWTDUseNightShift())) {
                    pbwtWorkNightShift.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                    tvWorkNightShift.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                } else {
                    pbwtWorkNightShift.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    tvWorkNightShift.setTextColor(ContextCompat.getColor(getContext(), R.color.for_active));
                }

                pbwtWorkWeek.setMax(euTimerServiceHelper.boundService.euDriveTime.getWTDWeekWorkTimeMax());
                workingTime = euTimerServiceHelper.boundService.euDriveTime.getWTDWeekWorkTimeRemaining();
                pbwtWorkWeek.setProgress(workingTime);
                time = formatTime(workingTime);
                pbwtWorkWeek.setText(time);

                if (euTimerServiceHelper.boundService.euDriveTime.getWTDEnable()) {
                    pbwtWorkWeek.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    tvWorkWeek.setTextColor(ContextCompat.getColor(getContext(), R.color.for_active));
                } else {
                    pbwtWorkWeek.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                    tvWorkWeek.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                }

                if (euTimerServiceHelper.boundService.euDriveTime.getWTDEnable())
                    tvWorkingTitle2.setTextColor(ContextCompat.getColor(getContext(), R.color.time_sub_titles));
                else
                    tvWorkingTitle2.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));

                // This bar shows the average weekly working time itself, not a remaining amount
                // like the other bars.
                pbwtWorkAverage.setMax(euTimerServiceHelper.boundService.euDriveTime.getWTDAverageWeekWorkTimeMax());
                workingTime = euTimerServiceHelper.boundService.euDriveTime.getWTDAverageWeekWorkTime();
                pbwtWorkAverage.setProgress(workingTime);
                time = formatTime(workingTime);
                pbwtWorkAverage.setText(time);

                // Only a reference period of exactly 17 shows 17 weeks; any other value, including
                // 0, shows 26.
                if (euTimerServiceHelper.boundService.euDriveTime.getWTDReferencePeriod() == 17)
                    tvWorkAverage.setText("17 " + getResources().getString(R.string.Weeks));
                else
                    tvWorkAverage.setText("26 " + getResources().getString(R.string.Weeks));

                // As with night shift, this row needs both the global enable flag and the
                // average-week flag to be coloured active.
                if ((!euTimerServiceHelper.boundService.euDriveTime.getWTDEnable()) || (!euTimerServiceHelper.boundService.euDriveTime.getWTDUseAverageWeek())) {
                    pbwtWorkAverage.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                    tvWorkAverage.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                } else {
                    pbwtWorkAverage.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    tvWorkAverage.setTextColor(ContextCompat.getColor(getContext(), R.color.for_active));
                }

            } else {
                // The unbound or uninitialised state resets each bar to an empty range with no
                // text and restores the default labels.
                tvTitle.setText("");

                pbwtWorkCont.setMax(0);
                pbwtWorkCont.setProgress(0);
                pbwtWorkCont.setText("");

                pbwtWorkShift.setMax(0);
                pbwtWorkShift.setProgress(0);
                pbwtWorkShift.setText("");
                tvWorkShift.setText(getResources().getString(R.string.Shift));

                tvWorkBreaksTime.setText("");

                pbwtWorkNightShift.setMax(0);
                pbwtWorkNightShift.setProgress(0);
                pbwtWorkNightShift.setText("");

                pbwtWorkWeek.setMax(0);
                pbwtWorkWeek.setProgress(0);
                pbwtWorkWeek.setText("");

                pbwtWorkAverage.setMax(0);
                pbwtWorkAverage.setProgress(0);
                pbwtWorkAverage.setText("");
                // The default label is 17 weeks, not 26 as in the bound case for other periods.
                tvWorkAverage.setText("17 " + getResources().getString(R.string.Weeks));
            }
        } catch (Exception exception) {}
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view;

        // Inflated with attachToRoot false because the fragment manager adds the returned view
        // itself.
        view = inflater.inflate(R.layout.activity_work, container, false);

        // Read the arguments passed in via setArguments()
        bReducedFont = getArguments().getBoolean("ReducedFont");

        // The views are looked up once here and kept in fields, because update() and the layout
        // listener reuse them on every call.
        pbwtWorkCont = view.findViewById(R.id.pbwtWorkCont);
        pbwtWorkShift = view.findViewById(R.id.pbwtWorkShift);
        pbwtWorkNightShift = view.findViewById(R.id.pbwtWorkNightShift);
        pbwtWorkWeek = view.findViewById(R.id.pbwtWorkWeek);
        pbwtWorkAverage = view.findViewById(R.id.pbwtWorkAverage);

        tvWorkingTitle = view.findViewById(R.id.tvWorkingTitle);
        tvContWork = view.findViewById(R.id.tvContWork);
        tvWorkShift = view.findViewById(R.id.tvWorkShift);
        tvWorkBreaks = view.findViewById(R.id.tvWorkBreaks);
        tvWorkBreaksTime = view.findViewById(R.id.tvWorkBreaksTime);
        tvWorkNightShift = view.findViewById(R.id.tvWorkNightShift);
        tvWorkWeek = view.findViewById(R.id.tvWorkWeek);
        tvWorkingTitle2 = view.findViewById(R.id.tvWorkingTitle2);
        tvWorkAverage = view.findViewById(R.id.tvWorkAverage);

        tvTitle = view.findViewById(R.id.tvFragActivityTitle);

        // The listener is never removed, so it runs on every layout pass and recomputes sizes
        // after each size or orientation change.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Measured sizes are valid only after layout, which is why sizing happens here and
                // not directly in onCreateView.
                int height = view.getMeasuredHeight();
                int width = view.getMeasuredWidth();

                float fTitleSize;
                float fTextSize;

                // Taller than wide counts as portrait. A square view takes the landscape branch.
                // Example: a portrait height of 1000 px gives body 50 px and title 45 px, or 45 px
                // and 40.5 px with reduced font.
                if (height > width) {
                    fTextSize = textSizePort * height;

                    if (bReducedFont) {
                        fTitleSize = titleSizePort * height * 0.9f;
                        fTextSize = fTextSize * 0.9f;
                    } else {
                        fTitleSize = titleSizePort * height;
                    }
                } else {
                    // The landscape scale is taken from the height, so a 600 px tall view gives 42
                    // px for both body and title, or 37.8 px each when reduced.
                    fTextSize = textSizeLand * height;
                    if (bReducedFont) {
                        fTitleSize = titleSizeLand * height * 0.9f;
                        fTextSize = fTextSize * 0.9f;
                    } else {
                        fTitleSize = titleSizeLand * height;
                    }
                }

                // COMPLEX_UNIT_PX applies the computed sizes as raw pixels, with no further
                // density scaling.
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTitleSize);

                // Every label shares the body size; the progress bars' own text is not resized
                // here.
                tvWorkingTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
                tvContWork.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
                tvWorkShift.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
                tvWorkBreaks.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
                tvWorkBreaksTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
                tvWorkNightShift.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
                tvWorkWeek.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
                tvWorkingTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
                tvWorkAverage.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
            }
        });

        return view;
    }

    // Stop updating the progress bars
    @Override
    public void onPause() {
        // Cancels the timer so no more ticks run while paused; a task that is already running may
        // still finish.
        autoUpdate.cancel();
        super.onPause();
    }

    // Update the progress bars
    @Override
    public void onResume() {
        // The host must be an ABActivity, or the cast fails. The helper is fetched again on each
        // resume rather than kept from creation.
        super.onResume();

        // Note must be ABActivity
        euTimerServiceHelper = ((ABActivity) getActivity()).getEUTimerServiceHelper();

        // A delay of 0 gives an immediate first refresh, then one about every 1000 ms on the
        // Timer's background thread.
        autoUpdate = new Timer();
        autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                // Views may be changed only on the UI thread, so each tick hands update() to it
                // instead of calling it directly.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        update();
                    }
                });
            }
        }, 0, 1000); // updates each 1000 ms
    }
}
