/*
 * Draws a round alarm button that shows the current speed as a number and acts as a click target.
 * Its radius, centre and text size come from the view size in onSizeChanged. onDraw paints three
 * nested circles and the centred number. Touch handling tracks a press so that a click fires only
 * for a press that starts inside the circle, and setSpeed stores the value and asks for a redraw.
 */
package com.dranotro.tachoguardlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

public class SpeedAlarmView extends View {
    private Paint paintbase, paintOuterRing, paintInnerRing, paintFacePressed;
    private Paint paintText;
    private float radius, centerX, centerY;
    /**
     * True from a down inside the circle until the next up or cancel; it chooses the face colour
     * in onDraw.
     */
    private boolean buttonPressed;
    /**
     * Reset to 0 each time the view is attached, until setSpeed is called.
     */
    private int speed;

    /**
     * Compares squared distances, so no square root is needed, and a point exactly on the edge
     * counts as outside. With centre (100,100) and radius 90, the point (160,160) gives 7200,
     * which is less than 8100, so it is inside.
     */
    private boolean inCircle(float x, float y, float centerX, float centerY, float radius) {
        boolean distanceOk = ((Math.pow((x - centerX), 2) + Math.pow((y - centerY), 2)) < Math.pow(radius, 2));
        return distanceOk;
    }

    public SpeedAlarmView(Context context) {
        super(context);
        init(context, null);
    }

    public SpeedAlarmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SpeedAlarmView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        initDrawingTools();
    }

    /**
     * The paints are made once and reused on every draw; the text size is set later, in
     * onSizeChanged, once the radius is known.
     */
    private void initDrawingTools() {
        // base
        paintbase = new Paint();
        paintbase.setStyle(Paint.Style.FILL);
        paintbase.setColor(Color.BLACK);
        // outer ring
        paintOuterRing = new Paint();
        paintOuterRing.setStyle(Paint.Style.FILL);
        paintOuterRing.setColor(Color.RED);
        // inner ring
        paintInnerRing = new Paint();
        paintInnerRing.setStyle(Paint.Style.FILL);
        paintInnerRing.setColor(ContextCompat.getColor(getContext(), R.color.for_active));
        // button face
        paintFacePressed = new Paint();
        paintFacePressed.setStyle(Paint.Style.FILL);
        paintFacePressed.setColor(0xFF2D84A5);
        // text position
        paintText = new Paint();
        paintText.setColor(Color.BLACK);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setTypeface(Typeface.SANS_SERIF);
        paintText.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        speed = 0;
        buttonPressed = false;
    }

    /**
     * Paints from the back: a black base at full radius, a red ring at 95 percent, then the face
     * at 75 percent in the normal or pressed colour. This leaves a red band between 75 and 95
     * percent.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // draw base
        canvas.drawCircle(centerX, centerY, radius, paintbase);
        // draw outer ring
        canvas.drawCircle(centerX, centerY, radius * 0.95f, paintOuterRing);
        //draw inner ring
        if (!buttonPressed) {
            canvas.drawCircle(centerX, centerY, radius * 0.75f, paintInnerRing);
        } else {
            canvas.drawCircle(centerX, centerY, radius * 0.75f, paintFacePressed);
        }

        // Subtracting half of descent plus ascent centres the glyphs on centerY. Ascent is
        // negative, so with ascent -40 and descent 10 the baseline sits 15 pixels below the
        // centre.
        canvas.drawText(String.format("%d", speed), centerX, centerY - (paintText.descent() + paintText.ascent()) / 2, paintText);
    }

    /**
     * The radius is 45 percent of the shorter side. A 200 by 300 view gets radius 90, centre
     * (100,150) and text size 76.5.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // radius
        radius = Math.min(w, h) * 0.45f;
        // position
        centerX = w / 2f;
        centerY = h / 2f;
        // text
        paintText.setTextSize(radius * 0.85f);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float curDownX = event.getX();
                float curDownY = event.getY();

                // A down outside the circle is consumed but leaves the button unpressed, so the
                // later up does not click.
                if (!inCircle(curDownX, curDownY, centerX, centerY, radius))
                    return true;
                else
                    buttonPressed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                // Only a press that began inside the circle clicks.
                if (buttonPressed)
                    performClick();
                buttonPressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                buttonPressed = false;
                break;
            default:
                return true;
        }

        // Redraws only after a down, an up or a cancel. Move and other actions return early without
        // a redraw.
        postInvalidate();
        // Returning true for every event keeps this view receiving the rest of the gesture.
        return true;
    }

    public void setSpeed(int speed) {
        // invalidate must run on the UI thread, unlike the postInvalidate used for touch.
        this.speed = speed;
        invalidate();
    }

}
