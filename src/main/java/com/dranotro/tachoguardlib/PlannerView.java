/*
 * Draws a twelve-hour planner dial: coloured wedges for the driver activities in the coming 11 h
 * 45 min, a hand at the current time, centre text naming the current activity and the time to the
 * next change, and corner markers for extended days, reduced rests and owed compensation. Other
 * threads push state in through the synchronized setters and updateNextActivities; each one calls
 * postInvalidate, and onDraw holds the same lock while it reads that state. onSizeChanged must run
 * initDrawingTools before any frame is drawn, because every paint, path, rectangle and marker
 * bitmap is built there. While attached, the view redraws once a second from a Timer and listens
 * to display preferences; it stops both on detach.
 */
package com.dranotro.tachoguardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also listens for preference changes so it can restyle itself. The wedge colour comes from the
 * activity, and the inner band comes from the workAllowed flag of each NextActivity entry.
 */
public class PlannerView extends View implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final float degsec = 1 / 120f; //degrees per second
    private boolean useLightColours;
    /**
     * Set by the preference listener and cleared in onDraw, so the marker bitmaps are rebuilt
     * inside the locked draw rather than in the listener.
     */
    private boolean triggerUpdateOptionalColours;
    private boolean showFineNotches;
    private boolean showWorkingTime;
    private SharedPreferences sharedPrefs;
    private Paint paintCentreText;
    private Paint paintCentreTime;
    private Paint paintCentreCircle;
    private Path pathCentreTextTop;
    private Path pathCentreTextBottom;

    private boolean bComp1Owed;
    private boolean bComp2Owed;
    private boolean bReducedWeeklyRestEnabled;
    /**
     * Counts compared against 1, 2 and 3 in drawMarkers: a count of n crosses out the first n
     * markers of its row.
     */
    private int iExtUsed;
    private int iRedUsed;

    /**
     * A seconds count, shown as hh:mm in the upper half of the centre.
     */
    private int iTimeCurrent;
    /**
     * Time-ordered entries; onDraw treats element 0 as the current activity and its time as "now",
     * and draws nothing on the dial unless there are at least two.
     */
    private ArrayList<NextActivity> arNextActivity;

    private Paint paintBackground;
    private Paint paintFace;
    private Paint paintFaceText;
    private Paint paintNotch;
    private Paint paintDrive;
    private Paint paintRest;
    private Paint paintOther;
    private Paint paintPOA;
    private Paint paintGradientArc;
    private Path mHandPath;
    private Paint mHandPaint;
    /**
     * Bounds of the activity wedges, at 0.98 of the radius; mRectFArcWork bounds the inner
     * work-allowed band, at 0.72.
     */
    private RectF mRectFArc;
    private RectF mRectFArcWork;
    private Bitmap bitmapExtOK;
    private Bitmap bitmapExtUsed;
    private Bitmap bitmapRedOK;
    private Bitmap bitmapRedUsed;
    private Bitmap bitmapCompOk;
    private Bitmap bitmapCompOwed;

    private float fMarkerLeft;
    private float fMarkerRight;
    private float fMarkerBottom;
    private float fMarkerTop;
    private float fMarkerRadius;
    private float fMarkerOffset;

    /**
     * Source rectangle covering a whole marker bitmap; drawMarkers reuses rectMarkerDst for each
     * marker instead of allocating.
     */
    private Rect rectMarkerSrc;
    private RectF rectMarkerDst;

    private float mRadius;
    private float mCentreX;
    private float mCentreY;

    /**
     * Created on each attach and cancelled on detach, so at most one ticker runs per attachment.
     */
    private Timer autoUpdate;

    public PlannerView(Context context) {
        super(context);
        init(context);
    }

    public PlannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Like the other setters, it is synchronized against onDraw and only schedules a redraw, so it
     * may be called from any thread.
     */
    public synchronized void setComp1Owed(boolean owed) {
        bComp1Owed = owed;
        postInvalidate();
    }

    public synchronized void setComp2Owed(boolean owed) {
        bComp2Owed = owed;
        postInvalidate();
    }

    /**
     * Number of extended driving days used; 0, 1 or 2 crosses out that many of the two E markers.
     */
    public synchronized void setExtDaysUsed(int used) {
        iExtUsed = used;
        postInvalidate();
    }

    /**
     * Number of reduced daily rests used; up to three R markers are crossed out.
     */
    public synchronized void setRedRestUsed(int used) {
        iRedUsed = used;
        postInvalidate();
    }

    /**
     * When false, the two compensation markers are not drawn at all, whatever the owed flags say.
     */
    public synchronized void setReducedWeeklyRestEnabled(boolean enabled) {
        bReducedWeeklyRestEnabled = enabled;
        postInvalidate();
    }

    /**
     * At 120 seconds per degree, 43 200 s (twelve hours) spans 360 degrees. For example, 10 800 s
     * (3:00) gives 90, and convAngle turns that into 0, the canvas's 3 o'clock direction.
     */
    private float angleFromTime(int iTime) {
        //calculates the angle of the watch hand and arc based on the time of day
        return convAngle(degsec * iTime);
    }

    /**
     * Reads the three display preferences with the same defaults as the listener uses. Working
     * time shows only when both of its keys are true.
     */
    private void init(Context c) {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        useLightColours = sharedPrefs.getBoolean("use_light_colours", false);
        showFineNotches = sharedPrefs.getBoolean("show_fine_increments_on_planner", true);
        showWorkingTime = sharedPrefs.getBoolean("enable_wtd", true) && sharedPrefs.getBoolean("wtd_show_on_planner", true);
        arNextActivity = null;
        iTimeCurrent = 0;
        iExtUsed = 0;
        iRedUsed = 0;
        bComp1Owed = false;
        bComp2Owed = false;
        bReducedWeeklyRestEnabled = false;
    }

    /**
     * Example: 3725 s gives h = 1 and m = 2, so the result is "01:02". Seconds are dropped, not
     * rounded.
     */
    private String formatTime(int t) {
        //formats time in hours and mins (from seconds)
        int h = t / 3600;
        int m = (t % 3600) / 60;
        return String.format("%02d:%02d", h, m);
    }

    /**
     * Canvas angle 0 points right and grows clockwise, so adding 270 moves dial zero to the top.
     * For inputs from 0 up to 360, the result stays in that range.
     */
    private float convAngle(float inAngle) {
        //rotates an angle by 270 degs to account for oddities of Android canvas
        return (inAngle + 270) % 360;
    }

    /**
     * Rebuilds every size-dependent object from the new width and height, ending with the marker
     * bitmaps. It must run before onDraw, which uses all of these fields.
     */
    private void initDrawingTools(int w, int h) {
        // The double negation means true only for the pl, ru, es, pt and da languages, whose
        // centre labels are then drawn at 85% size.
        boolean useSmallText = !(!getResources().getConfiguration().locale.getLanguage().equals("pl") &&
                !getResources().getConfiguration().locale.getLanguage().equals("ru") &&
                !getResources().getConfiguration().locale.getLanguage().equals("es") &&
                !getResources().getConfiguration().locale.getLanguage().equals("pt") &&
                !getResources().getConfiguration().locale.getLanguage().equals("da"));

        // The dial fills 45% of the shorter side. For example, a 1000 x 800 view gives a radius of
        // 360, centred at (500, 400).
        mRadius = Math.min(w, h) * 0.45f;
        //centre in relation to window size
        mCentreX = w / 2f;
        mCentreY = h / 2f;

        //clock features
        paintFace = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFace.setColor(ContextCompat.getColor(getContext(), R.color.for_active));
        paintFace.setStrokeWidth(mRadius / 70);
        paintFace.setStyle(Paint.Style.STROKE);

        paintNotch = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintNotch.setColor(ContextCompat.getColor(getContext(), R.color.black));
        paintNotch.setStrokeWidth(mRadius / 50);
        paintNotch.setStyle(Paint.Style.STROKE);

        paintFaceText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFaceText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFaceText.setColor(ContextCompat.getColor(getContext(), R.color.black));
        paintFaceText.setTextAlign(Paint.Align.CENTER);
        paintFaceText.setTextSize(mRadius * 0.22f);
        paintFaceText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));


        // Square bounds for the outer activity wedges (0.98 r) and the inner work band (0.72 r). A
        // circle drawn later at 0.65 r hides their centres, leaving two rings.
        mRectFArc = new RectF(mCentreX - mRadius * 0.98f, mCentreY - mRadius * 0.98f, mCentreX + mRadius * 0.98f, mCentreY + mRadius * 0.98f);
        mRectFArcWork = new RectF(mCentreX - mRadius * 0.72f, mCentreY - mRadius * 0.72f, mCentreX + mRadius * 0.72f, mCentreY + mRadius * 0.72f);

        //initial driver activity arc
        paintDrive = new Paint();
        paintDrive.setColor(ContextCompat.getColor(getContext(), R.color.drive));
        paintDrive.setDither(true);

        paintRest = new Paint();
        paintRest.setColor(ContextCompat.getColor(getContext(), R.color.rest));
        paintRest.setDither(true);

        paintOther = new Paint();
        paintOther.setColor(ContextCompat.getColor(getContext(), R.color.other));
        paintOther.setDither(true);

        paintPOA = new Paint();
        paintPOA.setColor(ContextCompat.getColor(getContext(), R.color.poa));
        paintPOA.setDither(true);

        paintBackground = new Paint();
        paintBackground.setColor(Color.BLACK);
        paintBackground.setDither(true);

        //gradient arc
        paintGradientArc = new Paint();
        paintGradientArc.setColor(Color.YELLOW);
        paintGradientArc.setDither(true);
        // With null positions the nine colours are spread evenly around the sweep, so only the
        // last eighth (45 degrees) fades from transparent to black. The rest of the circle stays
        // transparent.
        final int FADE_BUFFER = 8;
        int[] arcShaderColours = new int[FADE_BUFFER + 1];
        for (int i = 0; i < FADE_BUFFER; i++) arcShaderColours[i] = Color.TRANSPARENT;
        arcShaderColours[FADE_BUFFER] = Color.BLACK;
        // The sweep starts at canvas angle 0 in local coordinates; onDraw rotates the canvas to
        // place the black end just past the last wedge.
        SweepGradient sweepGradient = new SweepGradient(mCentreX, mCentreY, arcShaderColours, null);
        paintGradientArc.setShader(sweepGradient);

        //tail end of hand (pick the length at which background colour subtracts then that should vanish)
        float tipLength = mRadius * 0.8f;
        float shoulderLength = mRadius * 0.7f;
        float baseSemiWidth = mRadius * 0.02f;

        float collarLength = mRadius * 0.65f;
        float lateralSemiWidth = mRadius * 0.04f;
        float lateralLength = mRadius * 0.65f;

        float collarOuterSemiWidth = mRadius * 0.02f;
        float collarOuterLength = mRadius * 0.6f;

        // The hand is built pointing straight down from the centre, with its tip at 0.8 r and a
        // collar near 0.6 to 0.65 r. onDraw rotates it into place, and the circle drawn later at
        // 0.65 r covers its inner part.
        mHandPath = new Path();
        mHandPath.moveTo(mCentreX, mCentreY + tipLength);
        mHandPath.lineTo(mCentreX + baseSemiWidth, mCentreY + shoulderLength);
        mHandPath.lineTo(mCentreX + baseSemiWidth, mCentreY + collarLength);
        mHandPath.lineTo(mCentreX + lateralSemiWidth, mCentreY + lateralLength);
        mHandPath.lineTo(mCentreX + collarOuterSemiWidth, mCentreY + lateralLength);
        mHandPath.lineTo(mCentreX + collarOuterSemiWidth, mCentreY + collarOuterLength);
        mHandPath.lineTo(mCentreX - collarOuterSemiWidth, mCentreY + collarOuterLength);
        mHandPath.lineTo(mCentreX - collarOuterSemiWidth, mCentreY + lateralLength);
        mHandPath.lineTo(mCentreX - lateralSemiWidth, mCentreY + lateralLength);
        mHandPath.lineTo(mCentreX - baseSemiWidth, mCentreY + collarLength);
        mHandPath.lineTo(mCentreX - baseSemiWidth, mCentreY + shoulderLength);
        mHandPath.lineTo(mCentreX, mCentreY + tipLength);

        mHandPaint = new Paint();
        mHandPaint.setColor(ContextCompat.getColor(getContext(), R.color.for_active));

        //paths for text on the centre of the face
        pathCentreTextTop = new Path();
        pathCentreTextBottom = new Path();
        // The upper text runs clockwise over the top half on radius 0.43 r. The lower path sweeps
        // from the left through the bottom on radius 0.57 r, so both labels read left to right and
        // upright, with the lower glyphs rising toward the centre.
        pathCentreTextTop.addArc(new RectF(mCentreX - mRadius * 0.43f, mCentreY - mRadius * 0.43f, mCentreX + mRadius * 0.43f, mCentreY + mRadius * 0.43f), -180, 180);
        pathCentreTextBottom.addArc(new RectF(mCentreX - mRadius * 0.57f, mCentreY - mRadius * 0.57f, mCentreX + mRadius * 0.57f, mCentreY + mRadius * 0.57f), -180, -180);
        paintCentreText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCentreText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintCentreText.setColor(ContextCompat.getColor(getContext(), R.color.for_active));
        paintCentreText.setTextAlign(Paint.Align.CENTER);
        paintCentreText.setTextSize(mRadius * 0.22f * (useSmallText ? 0.85f : 1f));
        paintCentreTime = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCentreTime.setStyle(Paint.Style.FILL_AND_STROKE);
        paintCentreTime.setColor(ContextCompat.getColor(getContext(), R.color.for_active));
        paintCentreTime.setTextAlign(Paint.Align.CENTER);
        paintCentreTime.setTextSize(mRadius * 0.22f);
        paintCentreCircle = new Paint();
        paintCentreCircle.setColor(0xff222222);

        //markers for RRs and EDs
        fMarkerOffset = (float) w / 10;
        fMarkerRadius = 0.45f * fMarkerOffset;
        fMarkerLeft = (float) w / 20;
        fMarkerRight = w - fMarkerLeft - 2 * fMarkerOffset;

        // Bottom and top marker rows sit 1.1 radii in from the edges, so the discs just clear the
        // view's border.
        fMarkerBottom = h - 1.1f * fMarkerRadius;
        fMarkerTop = 1.1f * fMarkerRadius;
        // Matches the bitmap size createMarker uses, since both truncate twice the radius to an
        // int.
        rectMarkerSrc = new Rect(0, 0, (int) (2 * fMarkerRadius), (int) (2 * fMarkerRadius));
        rectMarkerDst = new RectF();

        updateOptionalColours();
    }

    /**
     * Applies useLightColours to the notches, face numbers and all six marker bitmaps. It depends
     * on fMarkerRadius and the drive and rest paints, so it only works after initDrawingTools has
     * built them.
     */
    private void updateOptionalColours() {
        paintNotch.setColor(ContextCompat.getColor(getContext(), useLightColours ? R.color.for_active : R.color.black));
        paintFaceText.setColor(ContextCompat.getColor(getContext(), useLightColours ? R.color.for_active : R.color.black));
        // Hungarian labels get a smaller font coefficient (1.4 instead of 1.75 radii).
        boolean useSmallFont = getResources().getConfiguration().locale.getLanguage().equals("hu");
        bitmapExtOK = createMarker(fMarkerRadius, getResources().getString(R.string.E), paintDrive, true, true, useSmallFont);
        bitmapExtUsed = createMarker(fMarkerRadius, getResources().getString(R.string.E), paintDrive, false, true, useSmallFont);
        bitmapRedOK = createMarker(fMarkerRadius, getResources().getString(R.string.R), paintRest, true, true, useSmallFont);
        bitmapRedUsed = createMarker(fMarkerRadius, getResources().getString(R.string.R), paintRest, false, true, useSmallFont);
        bitmapCompOk = createMarker(fMarkerRadius, getResources().getString(R.string.C), paintRest, true, false, useSmallFont);
        bitmapCompOwed = createMarker(fMarkerRadius, getResources().getString(R.string.C), paintRest, true, true, useSmallFont);
    }

    /**
     * Renders one round marker into its own bitmap: a filled disc, a centred label, an optional
     * cross when bOK is false, and an optional dimming overlay.
     */
    private Bitmap createMarker(float radius, String label, Paint colour, boolean bOK, boolean bNoBorder, boolean useSmallFont) {
        Paint paintDim = new Paint();
        paintDim.setStrokeWidth(10f);
        paintDim.setColor(0xaa000000);

        final float fontCoeff = useSmallFont ? 1.4f : 1.75f;
        Paint paintLabel = new Paint();
        paintLabel.setTextSize(radius * fontCoeff);
        paintLabel.setTypeface(Typeface.DEFAULT_BOLD);
        paintLabel.setColor(ContextCompat.getColor(getContext(), useLightColours ? R.color.for_active : R.color.black));
        Paint paintCross = new Paint();
        paintCross.setColor(ContextCompat.getColor(getContext(), useLightColours ? R.color.red : R.color.for_active));
        Rect textBounds = new Rect();
        paintLabel.getTextBounds(label, 0, label.length(), textBounds);
        // Text bounds are relative to the baseline origin, so subtracting their centre puts the
        // glyphs' box on the bitmap centre. For example, bounds centred at (10, -12) with radius
        // 45 draw at (35, 57).
        int xPos = (int) radius - textBounds.centerX();
        int yPos = (int) radius - textBounds.centerY();
        // Bitmap side is twice the radius, truncated to an int; a radius of 45 gives 90 x 90.
        Bitmap out = Bitmap.createBitmap((int) (radius * 2), (int) (radius * 2), Bitmap.Config.ARGB_4444);
        Canvas cvs = new Canvas(out);
        cvs.drawCircle(radius, radius, radius, colour);
        cvs.drawText(label, xPos, yPos, paintLabel);
        if (!bOK) {
            // The two diagonals run from 0.3 r to 1.7 r on both axes, with a stroke a quarter of
            // the radius wide.
            paintCross.setStrokeWidth(radius / 4f);
            cvs.drawLine(radius * 0.3f, radius * 0.3f, radius * 2f - radius * 0.3f, radius * 2f - radius * 0.3f, paintCross);
            cvs.drawLine(radius * 2f - radius * 0.3f, radius * 0.3f, radius * 0.3f, radius * 2f - radius * 0.3f, paintCross);
        }
        // paintDim keeps the default fill style, so this lays a translucent black disc over the
        // whole marker and dims it. Of the markers made in updateOptionalColours, only bitmapCompOk
        // passes false here.
        if (!bNoBorder) cvs.drawCircle(radius, radius, radius, paintDim);
        return out;
    }

    /**
     * Lays out the bottom row left to right, shifting the same destination rectangle by
     * fMarkerOffset between draws.
     */
    private void drawMarkers(Canvas canvas) {
        rectMarkerDst.top = fMarkerBottom - fMarkerRadius;
        rectMarkerDst.bottom = fMarkerBottom + fMarkerRadius;
        rectMarkerDst.left = fMarkerLeft - fMarkerRadius;
        rectMarkerDst.right = fMarkerLeft + fMarkerRadius;
        // A marker shows as used once the count reaches its position. With iExtUsed = 1, the first
        // E is crossed and the second is not.
        canvas.drawBitmap(iExtUsed < 1 ? bitmapExtOK : bitmapExtUsed, rectMarkerSrc, rectMarkerDst, null);
        rectMarkerDst.left += fMarkerOffset;
        rectMarkerDst.right += fMarkerOffset;
        canvas.drawBitmap(iExtUsed < 2 ? bitmapExtOK : bitmapExtUsed, rectMarkerSrc, rectMarkerDst, null);

        rectMarkerDst.left = fMarkerRight - fMarkerRadius;
        rectMarkerDst.right = fMarkerRight + fMarkerRadius;
        canvas.drawBitmap(iRedUsed < 1 ? bitmapRedOK : bitmapRedUsed, rectMarkerSrc, rectMarkerDst, null);
        rectMarkerDst.left += fMarkerOffset;
        rectMarkerDst.right += fMarkerOffset;
        canvas.drawBitmap(iRedUsed < 2 ? bitmapRedOK : bitmapRedUsed, rectMarkerSrc, rectMarkerDst, null);
        rectMarkerDst.left += fMarkerOffset;
        rectMarkerDst.right += fMarkerOffset;
        canvas.drawBitmap(iRedUsed < 3 ? bitmapRedOK : bitmapRedUsed, rectMarkerSrc, rectMarkerDst, null);

        // The compensation markers go in the top row, above the second and third R marker
        // positions (fMarkerRight plus one and two offsets).
        if (bReducedWeeklyRestEnabled) {
            rectMarkerDst.top = fMarkerTop - fMarkerRadius;
            rectMarkerDst.bottom = fMarkerTop + fMarkerRadius;
            rectMarkerDst.left = fMarkerRight - fMarkerRadius + fMarkerOffset;
            rectMarkerDst.right = fMarkerRight + fMarkerRadius + fMarkerOffset;
            canvas.drawBitmap(bComp1Owed ? bitmapCompOwed : bitmapCompOk, rectMarkerSrc, rectMarkerDst, null);
            rectMarkerDst.left += fMarkerOffset;
            rectMarkerDst.right += fMarkerOffset;
            canvas.drawBitmap(bComp2Owed ? bitmapCompOwed : bitmapCompOk, rectMarkerSrc, rectMarkerDst, null);
        }
    }

    /**
     * Registers for preference changes and starts a timer whose task, from its own thread, asks
     * for a redraw at once and then every 1000 ms.
     */
    @Override
    protected void onAttachedToWindow() {
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        autoUpdate = new Timer();
        autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                postInvalidate();
            }
        }, 0, 1000);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling here stops the timer thread from invalidating a detached view; a later attach
        // creates a new Timer.
        autoUpdate.cancel();
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Synchronized with the setters so the list and counters cannot change halfway through a
     * frame. The colour rebuild happens first so this frame already uses the new bitmaps.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (triggerUpdateOptionalColours) {
            updateOptionalColours();
            triggerUpdateOptionalColours = false;
        }

        canvas.save();
        // With fewer than two entries, only the markers are drawn.
        if (arNextActivity != null && arNextActivity.size() > 1) {
            EUDriveTime.DriverActivity currentDriverActivity = arNextActivity.get(0).driverActivity;
            EUDriveTime.DriverActivity firstDriverActivity = currentDriverActivity;
            boolean currentWorkAllowed = arNextActivity.get(0).workAllowed;

            //draw the arc
            float startAngle;

            Calendar calStart = Calendar.getInstance();
            long lStart = arNextActivity.get(0).time;
            long lNow = lStart;

            // Calendar.HOUR is the 0 to 11 twelve-hour field, matching a twelve-hour dial. For
            // example, 14:30 gives 9000 s, then 75 degrees, then canvas angle 345.
            calStart.setTimeInMillis(lStart);
            //determine arc start time (Android angles are really strange...)
            startAngle = angleFromTime(3600 * calStart.get(Calendar.HOUR) + 60 * calStart.get(Calendar.MINUTE) + calStart.get(Calendar.SECOND));
            final float nowAngle = startAngle;
            // The window is 11 h 45 min (42 300 s), which is 352.5 degrees, so the drawn arcs stop
            // 7.5 degrees short of the hand.
            long lEnd = lStart + 3600000 * 11 + 60000 * 45;

            int iAngleLen;
            EUDriveTime.DriverActivity nextDriverActivity = null;
            long lNextChange = 0;

            // Walks the entries, treating each run of equal activity and workAllowed as one
            // segment. A segment is drawn only when the next differing entry closes it, from
            // lStart to that entry's time.
            for (int i = 0; i < arNextActivity.size(); i++) {
                NextActivity iter = arNextActivity.get(i);
                if (iter.driverActivity != currentDriverActivity || iter.workAllowed != currentWorkAllowed) {
                    // The first differing entry fixes the activity named in the lower label and
                    // the time the countdown runs to.
                    if (nextDriverActivity == null) {
                        nextDriverActivity = iter.driverActivity;
                        lNextChange = iter.time;
                    }
                    Paint paintArc = null;
                    switch (currentDriverActivity) {
                        case DRIVING:
                            paintArc = paintDrive;
                            break;
                        case OTHER:
                            paintArc = paintOther;
                            break;
                        case POA_OTHER:
                        case POA_REST:
                            paintArc = paintPOA;
                            break;
                        case RESTING:
                            paintArc = paintRest;
                    }

                    // Skips segments that start at or after the window end, or that have no
                    // length. A segment that crosses lEnd is cut at lEnd.
                    if (lStart < lEnd && lStart < iter.time) {
                        long lSpanSecs;
                        if (iter.time > lEnd)
                            lSpanSecs = (int) ((lEnd - lStart) / 1000); // seconds
                        else
                            lSpanSecs = (int) ((iter.time - lStart) / 1000); // seconds
                        iAngleLen = (int) lSpanSecs;
                        // A run of 7200 s gives 60 degrees, drawn as 61. The extra degree overlaps
                        // the start of the following wedge, which is drawn over it.
                        canvas.drawArc(mRectFArc, startAngle, 1 + iAngleLen * degsec, true, paintArc);
                        if (showWorkingTime)
                            canvas.drawArc(mRectFArcWork, startAngle, 1 + iAngleLen * degsec, true, currentWorkAllowed ? paintOther : paintRest);
                        // Advances by the exact span without the extra degree, so the next wedge
                        // starts where this one truly ends.
                        startAngle += iAngleLen * degsec;
                    }

                    currentDriverActivity = iter.driverActivity;
                    currentWorkAllowed = iter.workAllowed;
                    lStart = iter.time;
                }
            } //end of arcmaker

            //rotate and draw the hand at the current time
            float handAngle = nowAngle - 90;
            // The path points down, which is canvas angle 90, so rotating by nowAngle minus 90
            // aims it at nowAngle. At 12:00 nowAngle is 270, a half turn that points the hand up.
            canvas.rotate(handAngle, mCentreX, mCentreY);
            canvas.drawPath(mHandPath, mHandPaint);
            canvas.rotate(-handAngle, mCentreX, mCentreY);

            //draw a band over the hand to make it disappear behind the gradient
            canvas.rotate(startAngle + 2, mCentreX, mCentreY);
            // After the rotation by startAngle + 2, the black end of the sweep lands 2 degrees
            // past the last wedge. The fade darkens the 45 degrees before that point, including
            // any of the hand beneath it.
            canvas.drawArc(mRectFArc, convAngle(0), 360, true, paintGradientArc);
            canvas.rotate(-startAngle - 2, mCentreX, mCentreY);

            //draw centre background circle where the hand is -- fading out under hand
            canvas.drawCircle(mCentreX, mCentreY, mRadius * 0.65f, paintBackground);

            //draw notches round edge circle
            if (useLightColours) canvas.drawCircle(mCentreX, mCentreY, mRadius * 0.98f, paintFace);
            // 72 steps of 5 degrees make a full turn, leaving the rotation where it began. Every
            // sixth step (30 degrees, one hour) gets a long notch; the others (10 minutes each)
            // get short ones when fine notches are enabled.
            for (int i = 0; i < 72; i++) {
                if (i % 6 == 0) {
                    canvas.drawLine(mCentreX, mCentreY - mRadius * 0.98f, mCentreX, mCentreY - mRadius * 0.92f, paintNotch);
                } else if (showFineNotches)
                    canvas.drawLine(mCentreX, mCentreY - mRadius * 0.98f, mCentreX, mCentreY - mRadius * 0.96f, paintNotch);
                canvas.rotate(5, mCentreX, mCentreY);
            }

            //draw 12,3,6 and 9
            canvas.drawText("12", mCentreX, mCentreY - mRadius * 0.75f, paintFaceText);
            canvas.drawText("3", mCentreX + mRadius * 0.85f, mCentreY + mRadius * 0.082f, paintFaceText);
            canvas.drawText("6", mCentreX, mCentreY + mRadius * 0.9f, paintFaceText);
            canvas.drawText("9", mCentreX - mRadius * 0.85f, mCentreY + mRadius * 0.082f, paintFaceText);

            //refills the big cirle so only the outline remains from the background colour
            canvas.drawCircle(mCentreX, mCentreY, mRadius * 0.6f, paintBackground);

            // Undoes the save made before the dial was drawn, so the centre text below is not
            // rotated.
            canvas.restore();

            //sets the centre circle colour so the hand disappears behind it
            canvas.drawCircle(mCentreX, mCentreY, mRadius * 0.6f, paintCentreCircle);

            //centre layer foreground hiding the hand
            canvas.drawRect(mCentreX - mRadius * 0.6f, mCentreY - mRadius * 0.025f, mCentreX + mRadius * 0.6f, mCentreY + mRadius * 0.025f, paintBackground);

            // Centre text is drawn only if some entry differs from the first, since the countdown
            // needs a next change.
            if (nextDriverActivity != null) {
                String sTop;
                switch (firstDriverActivity) {
                    case RESTING:
                        sTop = getResources().getString(R.string.Resting);
                        break;
                    case OTHER:
                        sTop = getResources().getString(R.string.Working);
                        break;
                    case DRIVING:
                        sTop = getResources().getString(R.string.Driving);
                        break;
                    case POA_OTHER:
                    case POA_REST:
                        sTop = getResources().getString(R.string.POA);
                        break;
                    default:
                        sTop = null;
                        break;
                }
                if (sTop != null)
                    canvas.drawTextOnPath(sTop, pathCentreTextTop, 0, 0, paintCentreText);

                // The upper time is the seconds value given to updateNextActivities, not a clock
                // reading.
                String sTime = formatTime(iTimeCurrent);
                canvas.drawText(sTime, mCentreX + mRadius * 0.005f, mCentreY - mRadius * 0.1f, paintCentreTime);

                String sBottom;
                switch (nextDriverActivity) {
                    case RESTING:
                        sBottom = getResources().getString(R.string.Until_break);
                        break;
                    case OTHER:
                        sBottom = getResources().getString(R.string.Until_work);
                        break;
                    case DRIVING:
                        sBottom = getResources().getString(R.string.Until_drive);
                        break;
                    case POA_OTHER:
                    case POA_REST:
                        sBottom = getResources().getString(R.string.Until_POA);
                        break;
                    default:
                        sBottom = null;
                        break;
                }
                if (sBottom != null)
                    canvas.drawTextOnPath(sBottom, pathCentreTextBottom, 0, 0, paintCentreText);

                // Countdown from the first entry's time to the first change. For example, 5 400
                // 000 ms apart gives 5400 s, shown as "01:30".
                sTime = formatTime((int) ((lNextChange - lNow) / 1000));
                canvas.drawText(sTime, mCentreX + mRadius * 0.005f, mCentreY + mRadius * 0.24f, paintCentreTime);
            }
        }
        // Markers are drawn for every frame, including frames where the dial is skipped.
        drawMarkers(canvas);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean triggerOnDraw = false;
        // matches() takes a regular expression, but these keys contain only letters and
        // underscores, so it acts as an exact comparison.
        if (key.matches("use_light_colours")) {
            useLightColours = sharedPrefs.getBoolean("use_light_colours", false);
            // Only sets flags here; the bitmaps are rebuilt in onDraw under the view's lock.
            triggerUpdateOptionalColours = true;
            triggerOnDraw = true;
        } else if (key.matches("show_fine_increments_on_planner")) {
            showFineNotches = sharedPrefs.getBoolean("show_fine_increments_on_planner", true);
            triggerOnDraw = true;
        } else if (key.matches("enable_wtd") || key.matches("wtd_show_on_planner")) {
            // Recomputed from both keys whichever one changed, so turning off either hides the
            // inner band.
            showWorkingTime = sharedPrefs.getBoolean("enable_wtd", true) && sharedPrefs.getBoolean("wtd_show_on_planner", true);
            triggerOnDraw = true;
        }
        if (triggerOnDraw) postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Rebuilds all geometry, paints and marker bitmaps for the new size. This is how the tools
        // first get created before drawing.
        initDrawingTools(w, h);
    }

    /**
     * Keeps the caller's list itself, not a copy, along with the seconds value shown in the
     * centre. onDraw reads both under the same lock.
     */
    public synchronized void updateNextActivities(ArrayList<NextActivity> arNextActivity, int iTimeCurrent) {
        this.arNextActivity = arNextActivity;
        this.iTimeCurrent = iTimeCurrent;
        postInvalidate();
    }
}
