package com.dranotro.tachoguardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Shows the current speed in a pill three times as wide as the view is tall. The speed field
 * doubles as a state code: -4 draws nothing, -3 shows "GPS", any other negative shows "XXX", and 0
 * or above is the speed as three digits.
 */
public class SpeedView extends View implements SharedPreferences.OnSharedPreferenceChangeListener {
    // C O N T E X T   V A R I A B L E S

    private Context context;
    private EUTimerServiceHelper euTimerServiceHelper;
    private Handler handler;
    private Runnable runnable;

    // P A R A M E T E R S

    private boolean alignRight;
    private boolean useLightColours;
    private boolean enableGPSSpeedMonitor;

    // G P S   S W I T C H   V A R I A B L E S

    private EUDriveTime.DriverActivity gpsSwitchActivity;
    private float gpsSwitchPercent;

    // M O N I T O R

    private EUDriveTime.DriverActivity driverActivity;
    private int speed;

    // D R A W I N G   T O O L S

    private SharedPreferences sharedPrefs;
    private Paint paintBaseDrive;
    private Paint paintBaseWork;
    private Paint paintBaseRest;
    private Paint paintBasePOA;
    private Paint paintBaseOn;
    private Paint paintBaseOff;
    private Paint paintCompTextLight;
    private Paint paintCompTextDark;
    private Paint paintCompTextError;
    private RectF rectSpeed;
    private RectF rectSpeedInner;

    // C O N S T R U C T O R S

    public SpeedView(Context context) {
        super(context);
        this.init(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // S E T   C O N T E X T   V A R I A B L E S

        this.context = context;

        // Below API 18, Canvas.clipPath is not supported with hardware acceleration, and onDraw
        // depends on it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) this.setLayerType(LAYER_TYPE_SOFTWARE, null);

        // S E T   P A R A M A T E R S

        if (attrs != null) {
            TypedArray a = this.getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.SpeedView,
                    0,
                    0);
            this.alignRight = a.getBoolean(R.styleable.SpeedView_alignRight, false);
            a.recycle();
        }
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.useLightColours = this.sharedPrefs.getBoolean("use_light_colours", false);
        this.enableGPSSpeedMonitor = this.sharedPrefs.getBoolean("enable_GPS_speed_monitor", false);

        // S E T   G P S   S W I T C H   V A R I A B L E S

        this.gpsSwitchActivity = EUDriveTime.DriverActivity.DRIVING;
        this.gpsSwitchPercent = 0;

        // S E T   M O N I T O R   V A R I A B L E S

        this.driverActivity = EUDriveTime.DriverActivity.DRIVING;
        // This value is overwritten in onAttachedToWindow, and update then sets the code before
        // the first tick.
        this.speed = -3;

        // I N I T I A L I S E   D R A W I N G   T O O L S

        this.initDrawingTools();
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Touches outside the pill, or while the service is unbound, are passed on.
                    // Before attach the helper is null, so the exception is caught and false is
                    // returned.
                    if (!rectSpeed.contains(event.getX(), event.getY()) || !euTimerServiceHelper.isBound) {
                        return false;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Claiming ACTION_DOWN is what makes ACTION_UP reach this listener.
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (!euTimerServiceHelper.boundService.gpsReader.enabled()) {
                                euTimerServiceHelper.boundService.gpsReader.startUsingGPS();
                            }
                            else {
                                euTimerServiceHelper.boundService.gpsReader.stopUsingGPS();
                            }
                            // Redraws at once with the new GPS state instead of waiting for the
                            // next tick.
                            update();
                            return true;
                    }
                }
                catch (Exception ignore) {}
                return false;
            }
        });
    }

    // I N I T I A L I S E   D R A W I N G   T O O L S

    private void initDrawingTools() {
        this.paintBaseDrive = new Paint();
        this.paintBaseDrive.setStyle(Paint.Style.FILL);
        this.paintBaseDrive.setColor(ContextCompat.getColor(this.getContext(), R.color.drive));
        this.paintBaseWork = new Paint();
        this.paintBaseWork.setStyle(Paint.Style.FILL);
        this.paintBaseWork.setColor(ContextCompat.getColor(this.getContext(), R.color.other));
        this.paintBasePOA = new Paint();
        this.paintBasePOA.setStyle(Paint.Style.FILL);
        this.paintBasePOA.setColor(ContextCompat.getColor(this.getContext(), R.color.poa));
        this.paintBaseRest = new Paint();
        this.paintBaseRest.setStyle(Paint.Style.FILL);
        this.paintBaseRest.setColor(ContextCompat.getColor(this.getContext(), R.color.rest));
        this.paintBaseOn = new Paint();
        this.paintBaseOn.setStyle(Paint.Style.STROKE);
        this.paintBaseOn.setColor(ContextCompat.getColor(this.getContext(), R.color.button_active));
        this.paintBaseOff = new Paint();
        this.paintBaseOff.setStyle(Paint.Style.STROKE);
        this.paintBaseOff.setColor(ContextCompat.getColor(this.getContext(), R.color.for_active));
        this.paintCompTextLight = new Paint();
        this.paintCompTextLight.setColor(ContextCompat.getColor(this.getContext(), R.color.for_active));
        this.paintCompTextLight.setTextAlign(Paint.Align.CENTER);
        this.paintCompTextLight.setTypeface(Typeface.SANS_SERIF);
        this.paintCompTextLight.setTypeface(Typeface.DEFAULT_BOLD);
        this.paintCompTextDark = new Paint();
        this.paintCompTextDark.setColor(ContextCompat.getColor(this.getContext(), R.color.black));
        this.paintCompTextDark.setTextAlign(Paint.Align.CENTER);
        this.paintCompTextDark.setTypeface(Typeface.SANS_SERIF);
        this.paintCompTextDark.setTypeface(Typeface.DEFAULT_BOLD);
        this.paintCompTextError = new Paint();
        this.paintCompTextError.setColor(ContextCompat.getColor(this.getContext(), R.color.button_active));
        this.paintCompTextError.setTextAlign(Paint.Align.CENTER);
        this.paintCompTextError.setTypeface(Typeface.DEFAULT_BOLD);
    }

    // U P D A T E

    private void update() {
        // -4 remains if the service is unbound, -3 if the monitor is on but GPS is off. If a call
        // throws, the last code reached is still stored.
        int newSpeed = -4;
        // The percent is reset on every update, so the overlay fills the inner area with the last
        // known switch activity unless fresh GPS values are read.
        this.gpsSwitchPercent = 100;
        try {
            if (this.euTimerServiceHelper.isBound) {
                this.driverActivity =
                        this.euTimerServiceHelper.boundService.euDriveTime.getDriverActivity();
                if (this.enableGPSSpeedMonitor) {
                    newSpeed = -3;
                    if (this.euTimerServiceHelper.boundService.gpsReader.enabled()) {
                        this.gpsSwitchActivity =
                                this.euTimerServiceHelper.boundService.euDriveTime.getGPSSwitchActivity();
                        this.gpsSwitchPercent =
                                this.euTimerServiceHelper.boundService.euDriveTime.getGPSSwitchPercent();
                        newSpeed =
                                this.euTimerServiceHelper.boundService.euDriveTime.getSpeed();
                    }
                }
            }
        }
        catch (Exception ignore) {}
        this.speed = newSpeed;
        this.postInvalidate();
    }

    // L I F E C Y C L E   E V E N T S

    @Override
    protected void onAttachedToWindow() {
        // The view must be hosted in an ABActivity, otherwise this cast throws.
        this.euTimerServiceHelper = ((ABActivity)context).getEUTimerServiceHelper();
        this.sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        this.speed = -2;

        // S C H E D U L E   H A N D L E R   F O R   T I M E   C H A N G E S

        this.handler = new Handler();
        this.runnable = new Runnable() {
            @Override
            public void run() {
                update();
                // Reschedules on the next whole second of uptime, so ticks do not drift. For
                // example, an uptime of 12345 ms schedules at 13000 ms.
                handler.postAtTime(runnable, SystemClock.uptimeMillis() / 1000 * 1000 + 1000);
            }
        };
        this.update();
        this.handler.postAtTime(this.runnable, SystemClock.uptimeMillis() / 1000 * 1000 + 1000);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.handler.removeCallbacks(this.runnable); // this is the same Runnable instance you passed
        // Pairs with the registration in onAttachedToWindow, so a detached view gets no preference
        // callbacks.
        this.sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    // D R A W

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The corner radius is half the height, which gives round ends. Everything drawn
        // afterwards, including the square inner rect, is clipped to this shape.
        Path clipPath = new Path();
        clipPath.addRoundRect(
                this.rectSpeed,
                (this.rectSpeed.bottom - this.rectSpeed.top) / 2,
                (this.rectSpeed.bottom - this.rectSpeed.top) / 2,
                Path.Direction.CW);
        canvas.clipPath(clipPath);
        // Returns only after clipping, so nothing is drawn and the view stays blank.
        if (this.speed == -4) return;
        if (this.speed == -3) {
            canvas.drawRect(
                    this.rectSpeedInner,
                    this.driverActivity == EUDriveTime.DriverActivity.DRIVING ? this.paintBaseDrive :
                            this.driverActivity == EUDriveTime.DriverActivity.OTHER ? this.paintBaseWork :
                                    this.driverActivity == EUDriveTime.DriverActivity.RESTING ? this.paintBaseRest :
                                            this.paintBasePOA);
            canvas.drawRoundRect(
                    this.rectSpeed,
                    (this.rectSpeed.bottom - this.rectSpeed.top) / 2,
                    (this.rectSpeed.bottom - this.rectSpeed.top) / 2,
                    this.paintBaseOff);
            canvas.drawText(
                    "GPS",
                    this.rectSpeed.centerX(),
                    this.rectSpeed.centerY() -
                            (this.paintCompTextError.descent() + this.paintCompTextError.ascent()) / 2,
                    this.useLightColours ? this.paintCompTextLight : this.paintCompTextDark);
        }
        else {
            canvas.drawRect(
                    this.rectSpeedInner,
                    this.driverActivity == EUDriveTime.DriverActivity.DRIVING ? this.paintBaseDrive :
                            this.driverActivity == EUDriveTime.DriverActivity.OTHER ? this.paintBaseWork :
                                    this.driverActivity == EUDriveTime.DriverActivity.RESTING ? this.paintBaseRest :
                                            this.paintBasePOA);
            // A percent of 0 skips the overlay and leaves only the activity colour.
            if(this.gpsSwitchPercent != 0) {
                canvas.drawRect(
                        this.rectSpeedInner.left,
                        this.rectSpeedInner.top,
                        this.rectSpeedInner.right,
                        this.rectSpeedInner.top + this.rectSpeedInner.height() * (this.gpsSwitchPercent / 100),
                        this.gpsSwitchActivity == EUDriveTime.DriverActivity.DRIVING ? this.paintBaseDrive :
                                this.gpsSwitchActivity == EUDriveTime.DriverActivity.OTHER ? this.paintBaseWork :
                                        this.gpsSwitchActivity == EUDriveTime.DriverActivity.RESTING ? this.paintBaseRest :
                                                this.paintBasePOA);
            }
            canvas.drawRoundRect(
                    this.rectSpeed,
                    (this.rectSpeed.bottom - this.rectSpeed.top) / 2,
                    (this.rectSpeed.bottom - this.rectSpeed.top) / 2,
                    this.paintBaseOn);
            if (this.speed < 0) {
                canvas.drawText(
                        "XXX",
                        this.rectSpeed.centerX(),
                        this.rectSpeed.centerY() -
                                (this.paintCompTextError.descent() + this.paintCompTextError.ascent()) / 2,
                        this.paintCompTextError);
            }
            else {
                canvas.drawText(
                        String.format("%03d", this.speed),
                        this.rectSpeed.centerX(),
                        this.rectSpeed.centerY() -
                                (this.paintCompTextError.descent() + this.paintCompTextError.ascent()) / 2,
                        this.useLightColours ? this.paintCompTextLight : this.paintCompTextDark);
            }
        }
    }

    // S H A R E D   P R E F E R E N C E S

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // matches() treats the key as a regex. These keys have no metacharacters, so it acts as an
        // equality test. A change to enable_GPS_speed_monitor only shows after the next update
        // tick.
        if (key.matches("enable_GPS_speed_monitor")) {
            this.enableGPSSpeedMonitor = this.sharedPrefs.getBoolean("enable_GPS_speed_monitor", false);
        }
        else if (key.matches("use_light_colours")) {
            this.useLightColours = this.sharedPrefs.getBoolean("use_light_colours", false);
        }
        else return;
        this.postInvalidate();
    }

    // S I Z E   C H A N G E D

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For h=40: the border is 2 px, the pill is 120x40, and the text size is 36.
        float borderSize = h * .05F;
        this.rectSpeed = this.alignRight
                ? new RectF(w - h * 3F, 0, w, h)
                : new RectF(0, 0, h * 3F, h);
        this.rectSpeedInner = new RectF(
                this.rectSpeed.left + borderSize,
                this.rectSpeed.top + borderSize,
                this.rectSpeed.right - borderSize,
                this.rectSpeed.bottom - borderSize);
        // The stroke is centred on the pill edge and its outer half is clipped away. Using twice
        // the border leaves a visible band of exactly borderSize, which meets rectSpeedInner.
        this.paintBaseOn.setStrokeWidth(borderSize * 2);
        this.paintBaseOff.setStrokeWidth(borderSize * 2);
        this.paintCompTextLight.setTextSize(h * .9F);
        this.paintCompTextDark.setTextSize(h * .9F);
        this.paintCompTextError.setTextSize(h * .9F);
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
