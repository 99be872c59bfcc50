/*
 * Shows the driver's rest-period progress from a bound timer service. While the fragment is
 * resumed, a Timer posts update() to the UI thread, once straight away and then every 1000 ms.
 * update() reads the service's euDriveTime to fill the title, five progress bars and two
 * compensation checkboxes. onResume gets the service helper from the host activity and reads the
 * reduced-weekly-rest preference before starting the Timer, and onPause cancels it. A layout
 * listener sizes all text from the view's height and sets bPortrait, which shapes the compensation
 * labels, while checkbox clicks write the driver's choice back to the service.
 */
package com.dranotro.tachoguardlib;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the click listener for both compensation checkboxes; onClick tells them apart by
 * view id.
 */
public class RestActivity extends Fragment implements View.OnClickListener {

    /**
     * Text sizes as fractions of the fragment view's measured height, used in portrait; a 1000 px
     * tall view gives 50 px body text and 45 px title text.
     */
    private final float textSizePort = 0.05f, titleSizePort = 0.045f;
    /**
     * Landscape fractions, larger because the height is smaller; a 600 px tall view gives 42 px
     * for both body and title.
     */
    private final float textSizeLand = 0.07f, titleSizeLand = 0.07f;

    /**
     * Fetched again from the host activity on every onResume; update() and onClick read isBound
     * and boundService through it.
     */
    private EUTimerServiceHelper euTimerServiceHelper;
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so onPause cancels this one and
     * onResume builds a fresh one.
     */
    private Timer autoUpdate;
    /**
     * Gates the reduced weekly rest row and both compensation checkboxes; onCreateView resets it
     * to false until onResume reads the preference.
     */
    private boolean reducedWeeklyRestAllowed;
    /**
     * Read from the fragment argument "ReducedFont"; when true, every computed text size is scaled
     * by 0.9.
     */
    private boolean bReducedFont;
    private TextProgressBar pbwtContRest, pbwtDailyRest, pbwtDailyRestReduced, pbwtWeeklyRest, pbwtWeeklyRestReduced;
    private TextView tvRestingTitle, tvContRest, tvDailyRest, tvDailyRestReduced, tvWeeklyRest, tvWeeklyRestReduced,
            tvCompOwed, tvTitle;
    private CheckBox cbCompOwed1, cbCompOwed2;
    private boolean bPortrait = false;

    public RestActivity() {
    }

    /**
     * Splits seconds into whole hours and leftover minutes and drops the remaining seconds; 3725 s
     * gives hour 1 and minute (3725 % 3600) / 60 = 2, printed as "01" and "02" with the unit
     * strings between them. %02d sets only a minimum width, so 100 hours or more prints three
     * digits.
     */
    private String formatTime(int seconds) {
        return String.format("%02d" + getResources().getString(R.string.h) + " %02d" + getResources().getString(R.string.m), seconds / 3600, (seconds % 3600) / 60);
    }

    /**
     * Both POA cases share one label; a value matching none of the five cases falls through to
     * null.
     */
    private String getDriverActivity(EUDriveTime.DriverActivity activity) {
        switch (activity) {
            case RESTING:
                return getResources().getString(R.string.Resting);
            case DRIVING:
                return getResources().getString(R.string.Driving);
            case OTHER:
                return getResources().getString(R.string.Working);
            case POA_REST:
                return getResources().getString(R.string.POA);
            case POA_OTHER:
                return getResources().getString(R.string.POA);
        }
        return null;
    }

    private void update() {
        // Any exception during a refresh is caught and ignored, so the widgets keep their last
        // values until the next tick.
        try {
            // Values are shown only once the service is bound and the drive time reports itself
            // initialised; otherwise the else branch blanks the screen.
            if (euTimerServiceHelper.isBound && euTimerServiceHelper.boundService.euDriveTime.getInitialised()) {
                tvTitle.setText(getDriverActivity(euTimerServiceHelper.boundService.euDriveTime.getDriverActivity()) + " " +
                        formatTime(euTimerServiceHelper.boundService.euDriveTime.getTimeCurrentMode()));

                // The checkboxes are reset from the service on every tick, so a driver's tick
                // survives only if onClick stored it in the service.
                cbCompOwed1.setChecked(euTimerServiceHelper.boundService.euDriveTime.getTakeComp1ThisRestPeriod());
                cbCompOwed2.setChecked(euTimerServiceHelper.boundService.euDriveTime.getTakeComp2ThisRestPeriod());

                pbwtContRest.setMax(euTimerServiceHelper.boundService.euDriveTime.getContRestMax());
                // Bars fill up as rest is taken, while the label shows what is left: max 2700 s
                // and 900 s remaining give progress 1800 and the label "00h 15m".
                int progress = euTimerServiceHelper.boundService.euDriveTime.getContRestMax() - 
                                    euTimerServiceHelper.boundService.euDriveTime.getContRestRemaining();
                pbwtContRest.setProgress(progress);
                pbwtContRest.setText(formatTime(euTimerServiceHelper.boundService.euDriveTime.getContRestRemaining()));

                if (euTimerServiceHelper.boundService.euDriveTime.getDailyRestAllowed()) {
                    pbwtDailyRest.setMax(euTimerServiceHelper.boundService.euDriveTime.getDailyRestMax());
                    progress = euTimerServiceHelper.boundService.euDriveTime.getDailyRestMax() -
                            euTimerServiceHelper.boundService.euDriveTime.getDailyRestRemaining();
                    pbwtDailyRest.setProgress(progress);
                    pbwtDailyRest.setText(formatTime(euTimerServiceHelper.boundService.euDriveTime.getDailyRestRemaining()));
                    // A valid daily rest shows black bar text and the active title colour;
                    // otherwise both the bar text and the title use the inactive colour.
                    if (euTimerServiceHelper.boundService.euDriveTime.getDailyRestValid()) {
                        pbwtDailyRest.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        tvDailyRest.setTextColor(ContextCompat.getColor(getContext(), R.color.for_active));
                    } else {
                        pbwtDailyRest.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                        tvDailyRest.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                    }
                } else {
                    // When daily rest is not allowed, the bar is emptied and labelled Unavailable,
                    // with normal colours restored in case the inactive colours were set on an
                    // earlier tick.
                    pbwtDailyRest.setMax(0);
                    pbwtDailyRest.setProgress(0);
                    pbwtDailyRest.setText(getResources().getString(R.string.Unavailable));
                    pbwtDailyRest.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    tvDailyRest.setTextColor(ContextCompat.getColor(getContext(), R.color.for_active));
                }

                // The marker count is the number of reduced daily rests left, for example a
                // maximum of 3 with 1 used gives 2 markers; it is set whether or not a reduced
                // rest is allowed now.
                pbwtDailyRestReduced.setShowMarkers(euTimerServiceHelper.boundService.euDriveTime.getDailyRestReducedCountMax() -
                        euTimerServiceHelper.boundService.euDriveTime.getDailyRestReducedCount());
                if (euTimerServiceHelper.boundService.euDriveTime.getDailyReducedRestAllowed()) {
                    pbwtDailyRestReduced.setMax(euTimerServiceHelper.boundService.euDriveTime.getDailyReducedRestMax());
                    progress = euTimerServiceHelper.boundService.euDriveTime.getDailyReducedRestMax() -
                            euTimerServiceHelper.boundService.euDriveTime.getDailyReducedRestRemaining();
                    pbwtDailyRestReduced.setProgress(progress);
                    pbwtDailyRestReduced.setText(formatTime(euTimerServiceHelper.boundService.euDriveTime.getDailyReducedRestRemaining()));
                    if (euTimerServiceHelper.boundService.euDriveTime.getDailyReducedRestValid()) {
                        pbwtDailyRestReduced.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        tvDailyRestReduced.setTextColor(ContextCompat.getColor(getContext(), R.color.for_active));
                    } else {
                        pbwtDailyRestReduced.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                        tvDailyRestReduced.setTextColor(ContextCompat.getColor(getContext(), R.color.for_inactive));
                    }
                } else {
                    pbwtDailyRestReduced.setMax(0);
                    pbwtDailyRestReduced.setProgress(0);
                    pbwtDailyRestReduced.setText(getResources().getString(R.string.Unavailable));
                    pbwtDailyRestReduced.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    tvDailyRestReduced.setTextColor(ContextCompat.getColor(getContext(), R.color.for_active));
                }

                // Weekly rest is always shown while bound and uses the same max minus remaining
                // progress as the other bars.
                pbwtWeeklyRest.setMax(euTimerServiceHelper.boundService.euDriveTime.getWeeklyRestMax());
                progress = euTimerServiceHelper.boundService.euDriveTime.getWeeklyRestMax() - 
                        euTimerServiceHelper.boundService.euDriveTime.getWeeklyRestRemaining();
                pbwtWeeklyRest.setProgress(progress);
                pbwtWeeklyRest.setText(formatTime(euTimerServiceHelper.boundService.euDriveTime.getWeeklyRestRemaining()));
                // INVISIBLE keeps the row's space in the layout, so the rows around it do not
                // shift when the preference is toggled.
                if (reducedWeeklyRestAllowed) {
                    pbwtWeeklyRestReduced.setVisibility(View.VISIBLE);
                    tvWeeklyRestReduced.setVisibility(View.VISIBLE);
                    if (euTimerServiceHelper.boundService.euDriveTime.getWeeklyReducedRestAllowed()) {
                        pbwtWeeklyRestReduced.setMax(euTimerServiceHelper.boundService.euDriveTime.getWeeklyReducedRestMax());
                        progress = euTimerServiceHelper.boundService.euDriveTime.getWeeklyReducedRestMax() -
                                euTimerServiceHelper.boundService.euDriveTime.getWeeklyReducedRestRemaining();
                        pbwtWeeklyRestReduced.setProgress(progress);
                        pbwtWeeklyRestReduced.setText(formatTime(euTimerServiceHelper.boundService.euDriveTime.getWeeklyReducedRestRemaining()));
                        // A single marker is shown while a reduced weekly rest is available, and
                        // none when it is not.
                        pbwtWeeklyRestReduced.setShowMarkers(1);
                    } else {
                        pbwtWeeklyRestReduced.setMax(0);
                        pbwtWeeklyRestReduced.setProgress(0);
                        pbwtWeeklyRestReduced.setText(getResources().getString(R.string.Unavailable));
                        pbwtWeeklyRestReduced.setShowMarkers(0);
                    }
                } else {
                    pbwtWeeklyRestReduced.setVisibility(View.INVISIBLE);
                    tvWeeklyRestReduced.setVisibility(View.INVISIBLE);
                }
                // Compensation can be ticked only while the driver is resting with the preference
                // on; at other times the boxes still show their state but cannot be changed.
                if (reducedWeeklyRestAllowed && euTimerServiceHelper.boundService.euDriveTime.getDriverActivity() == EUDriveTime.DriverActivity.RESTING) {
                    cbCompOwed1.setEnabled(true);
                    cbCompOwed2.setEnabled(true);
                } else {
                    cbCompOwed1.setEnabled(false);
                    cbCompOwed2.setEnabled(false);
                }
                // bPortrait is set by the layout listener, so it stays false until the first
                // layout. In portrait the week count goes on its own line. A count of 1 or less
                // uses the singular word.
                if (reducedWeeklyRestAllowed && euTimerServiceHelper.boundService.euDriveTime.getComp1Owed() != 0) {
                    // The weeks value only builds the label; a count of 1 or less takes the
                    // singular word, for example 2 gives the plural.
                    int weeksC1 = euTimerServiceHelper.boundService.euDriveTime.getComp1WeeksToClaim();
                    cbCompOwed1.setVisibility(View.VISIBLE);
                    cbCompOwed1.setText(formatTime(euTimerServiceHelper.boundService.euDriveTime.getComp1Owed()) +
                            (bPortrait ? "\r\n" : " ") +
                            weeksC1 + " " +
                            (weeksC1 > 1 ? getResources().getString(R.string.Weeks) : getResources().getString(R.string.Week))
                    );
                } else {
                    cbCompOwed1.setVisibility(View.INVISIBLE);
                }
                if (reducedWeeklyRestAllowed && euTimerServiceHelper.boundService.euDriveTime.getComp2Owed() != 0) {
                    int weeksC2 = euTimerServiceHelper.boundService.euDriveTime.getComp2WeeksToClaim();
                    cbCompOwed2.setVisibility(View.VISIBLE);
                    // The ternary is written the other way round from the first checkbox but gives
                    // the same result: a line break in portrait and a space otherwise.
                    cbCompOwed2.setText(formatTime(euTimerServiceHelper.boundService.euDriveTime.getComp2Owed()) +
                            (!bPortrait ? " " : "\r\n") +
                            weeksC2 + " " +
                            (weeksC2 > 1 ? getResources().getString(R.string.Weeks) : getResources().getString(R.string.Week))
                    );
                } else {
                    cbCompOwed2.setVisibility(View.INVISIBLE);
                }
                // This has to run after both checkbox visibilities are set on this tick; the
                // heading is shown when at least one compensation line is.
                if (cbCompOwed1.getVisibility() == View.VISIBLE || cbCompOwed2.getVisibility() == View.VISIBLE) {
                    tvCompOwed.setVisibility(View.VISIBLE);
                } else {
                    tvCompOwed.setVisibility(View.INVISIBLE);
                }
            } else {
                // When unbound or uninitialised, every bar is emptied with no text and no markers
                // and the compensation widgets are hidden; the checkbox enabled state, the reduced
                // weekly row's visibility and the title colours keep whatever was last set.
                tvTitle.setText("");
                pbwtContRest.setMax(0);
                pbwtContRest.setProgress(0);
                pbwtContRest.setText("");
                // The continuous-rest bar gets no markers in the bound branch, so it is only ever
                // cleared here.
                pbwtContRest.setShowMarkers(0);
                pbwtDailyRestReduced.setMax(0);
                pbwtDailyRestReduced.setProgress(0);
                pbwtDailyRestReduced.setText("");
                pbwtDailyRestReduced.setShowMarkers(0);
                pbwtDailyRest.setMax(0);
                pbwtDailyRest.setProgress(0);
                pbwtDailyRest.setText("");
                pbwtDailyRest.setShowMarkers(0);
                pbwtWeeklyRestReduced.setMax(0);
                pbwtWeeklyRestReduced.setProgress(0);
                pbwtWeeklyRestReduced.setText("");
                pbwtWeeklyRestReduced.setShowMarkers(0);
                pbwtWeeklyRest.setMax(0);
                pbwtWeeklyRest.setProgress(0);
                pbwtWeeklyRest.setText("");
                pbwtWeeklyRest.setShowMarkers(0);
                tvCompOwed.setVisibility(View.INVISIBLE);
                cbCompOwed1.setVisibility(View.INVISIBLE);
                cbCompOwed2.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inflates the layout, caches every widget, wires the checkbox clicks and installs the
     * listener that sizes text; values arrive later, through update().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_rest, container, false);

        // The fragment has to be created with an arguments Bundle; a missing "ReducedFont" key
        // reads as false.
        bReducedFont = getArguments().getBoolean("ReducedFont");

        tvRestingTitle = view.findViewById(R.id.tvRestingTitle);
        tvContRest = view.findViewById(R.id.tvContRest);
        tvDailyRest = view.findViewById(R.id.tvDailyRest);
        tvDailyRestReduced = view.findViewById(R.id.tvDailyRestReduced);
        tvWeeklyRest = view.findViewById(R.id.tvWeeklyRest);
        tvWeeklyRestReduced = view.findViewById(R.id.tvWeeklyRestReduced);
        tvCompOwed = view.findViewById(R.id.tvCompOwed);

        pbwtContRest = view.findViewById(R.id.pbwtContRest);
        pbwtDailyRest = view.findViewById(R.id.pbwtDailyRest);
        pbwtDailyRestReduced = view.findViewById(R.id.pbwtDailyRestReduced);
        pbwtWeeklyRest = view.findViewById(R.id.pbwtWeeklyRest);
        pbwtWeeklyRestReduced = view.findViewById(R.id.pbwtWeeklyRestReduced);

        cbCompOwed1 = view.findViewById(R.id.cbCompOwed1);
        // Clicks go to this fragment's onClick, which stores the new checked state in the service.
        cbCompOwed1.setOnClickListener(this);
        cbCompOwed2 = view.findViewById(R.id.cbCompOwed2);
        cbCompOwed2.setOnClickListener(this);

        tvTitle = view.findViewById(R.id.tvFragActivityTitle);

        // Stays false until onResume reads the preference, so the reduced weekly row and the
        // checkboxes start out hidden or disabled.
        reducedWeeklyRestAllowed = false;

        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        // The listener is never removed, so it runs on every layout pass and keeps the text sizes
        // and bPortrait in step with rotation or resizing.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = view.getMeasuredHeight(),
                        width = view.getMeasuredWidth();
                float fTextSize, fTitleSize;
                // Portrait means the view is strictly taller than it is wide; a square view counts
                // as landscape.
                if (height > width) {
                    fTextSize = textSizePort * (bReducedFont ? 0.9f : 1);
                    fTitleSize = titleSizePort * (bReducedFont ? 0.9f : 1);
                    bPortrait = true;
                } else {
                    fTextSize = textSizeLand * (bReducedFont ? 0.9f : 1);
                    fTitleSize = titleSizeLand * (bReducedFont ? 0.9f : 1);
                    bPortrait = false;
                }
                // Sizes are given in raw pixels in proportion to the view's own height; landscape
                // at 600 px with a reduced font gives 0.07 × 0.9 × 600 = 37.8 px.
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTitleSize * height);
                tvRestingTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * height);
                tvContRest.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * height);
                tvDailyRest.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * height);
                tvDailyRestReduced.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * height);
                tvWeeklyRest.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * height);
                tvWeeklyRestReduced.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * height);
                tvCompOwed.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * height);
                cbCompOwed1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * height);
                cbCompOwed2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize * height);
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        // Stops further ticks while the fragment is paused; onResume creates a new Timer.
        autoUpdate.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be an ABActivity, since the cast throws otherwise; the helper is
        // fetched again on each resume.
        euTimerServiceHelper = ((ABActivity)getActivity()).getEUTimerServiceHelper();
        // The preference defaults to true, so reduced weekly rest is shown unless it has been
        // turned off.
        reducedWeeklyRestAllowed = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("enable_reduced_weekly_rest", true);

        autoUpdate = new Timer();
        // TimerTask runs on the Timer's own thread, so it posts update() to the UI thread, where
        // views may be changed; a delay of 0 refreshes at once, then every 1000 ms.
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

    /**
     * Writes the clicked checkbox's new checked state to the service when it is bound; if not, the
     * choice is not stored, and any exception is ignored.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.cbCompOwed1) {
                if (euTimerServiceHelper.isBound)
                    euTimerServiceHelper.boundService.euDriveTime.setTakeComp1ThisRestPeriod(cbCompOwed1.isChecked());
            } else if (v.getId() == R.id.cbCompOwed2) {
                if (euTimerServiceHelper.isBound)
                    euTimerServiceHelper.boundService.euDriveTime.setTakeComp2ThisRestPeriod(cbCompOwed2.isChecked());
            }
        } catch (Exception e) {
        }
    }
}
