/*
 * Draws a progress bar with a centred text label and, when a count is set, a filled rounded badge
 * near the right edge showing that count. Layout attributes or setters store the text, colour and
 * count and request a redraw. onSizeChanged builds the paints and badge geometry from the view
 * size. onDraw paints the standard bar, then the label, then the badge, so drawing depends on a
 * size having been set first.
 */
package com.dranotro.tachoguardlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {

    /**
     * Scratch bounds filled by getTextBounds on each draw; rectBoundsText is reused by the label
     * and then by the badge number.
     */
    private Rect rectBoundsText, rectBoundsTextSmall;
    private RectF rectFMarker;
    private Paint paintText, paintTextSmall, paintMarkerText, paintMarker;
    /**
     * The badge centre point and half-height are computed in initDrawingTools from the view size.
     */
    private float fTextSize = 0f, fMarkerX, fMarkerY, fMarkerRadius;
    /**
     * Never null: setText turns null into an empty string, so getTextBounds in drawText always
     * gets a string.
     */
    private String stringText = "";
    private int iTextColor = Color.BLACK;
    private int iRedProgress = 0;
    /**
     * Count shown in the badge; zero or below hides the badge.
     */
    private int iShowMarkers = 0;

    public TextProgressBar(Context context) {
        super(context);
    }

    /**
     * Only the inflating constructors read XML attributes; the one-argument constructor keeps the
     * field defaults.
     */
    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttrs(attrs);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttrs(attrs);
    }

    /**
     * The badge's half-width and corner radius are both fMarkerRadius / 1.5. Example: height 60
     * gives radius 21, a 28 by 42 rectangle with 14 px corners, and the number in 42 px text.
     */
    private void drawMarkers(Canvas canvas)
    {
        canvas.drawRoundRect(rectFMarker, fMarkerRadius / 1.5f, fMarkerRadius / 1.5f, paintMarker);
        String str = ""+iShowMarkers;
        // Text bounds are relative to the baseline origin, so subtracting their centre from the
        // badge centre puts the digits' visual centre on the badge centre.
        paintMarkerText.getTextBounds(str, 0, str.length(), rectBoundsText);
        float x = fMarkerX - rectBoundsText.centerX();
        float y = fMarkerY  - rectBoundsText.centerY();
        canvas.drawText(str, x , y, paintMarkerText);
    }

    private void drawText(Canvas canvas) {
        // The colour is applied at each draw because setTextColor only stores the value.
        paintText.setColor(iTextColor);
        paintTextSmall.setColor(iTextColor);

        paintText.getTextBounds(stringText, 0,  stringText.length(), rectBoundsText);
        paintTextSmall.getTextBounds(stringText, 0,  stringText.length(), rectBoundsTextSmall);

        // Uses the larger paint while the label is narrower than the view; otherwise it uses the
        // smaller one without measuring it again. Example: width 100 and a label 120 px wide at
        // the large size switches to the small size.
        if(rectBoundsText.width() < getWidth()) {
            // View centre minus bounds centre puts the middle of the drawn glyphs at the middle of
            // the view.
            float x =  (getWidth() / 2) - (rectBoundsText.centerX());
            float y =  (getHeight() / 2) - (rectBoundsText.centerY());
            canvas.drawText(stringText, x,  y, paintText);
        } else {
            float x =  (getWidth() / 2) - (rectBoundsTextSmall.centerX());
            float y =  (getHeight() / 2) - (rectBoundsTextSmall.centerY());
            canvas.drawText(stringText, x,  y, paintTextSmall);
        }
    }

    /**
     * All sizes scale with height. At height 60 the label is 39 px, the fallback 30 px and the
     * badge number 42 px, and the badge centre sits 24 px in from the right edge at y 30.
     */
    private void initDrawingTools(int width, int height) {
        paintText = new Paint();
        paintText.setAntiAlias(true);
        paintText.setColor(iTextColor);
        paintText.setTextSize(height * 0.65f);

        paintTextSmall = new Paint();
        paintTextSmall.setAntiAlias(true);
        paintTextSmall.setColor(iTextColor);
        paintTextSmall.setTextSize(height * 0.5f);

        fMarkerX = width - (height / 2.5f);
        fMarkerY = height / 2.0f;

        fMarkerRadius = height * 0.35f;
        rectFMarker = new RectF(fMarkerX - (fMarkerRadius / 1.5f), fMarkerY - fMarkerRadius, fMarkerX + (fMarkerRadius / 1.5f), fMarkerY + fMarkerRadius);

        paintMarker = new Paint();
        paintMarker.setARGB(255,255,204,0);

        paintMarkerText = new Paint();
        paintMarkerText.setColor(Color.BLACK);
        paintMarkerText.setTextSize(height * 0.7f);

        rectBoundsText = new Rect();
        rectBoundsTextSmall = new Rect();
    }

    private void setAttrs(AttributeSet attrs) {
        if( attrs!=null ) {
            // Defaults are no text, black, size 0 and no badge. recycle releases the array, so it
            // must come after every read.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextProgressBar, 0, 0);
            setText(typedArray.getString(R.styleable.TextProgressBar_text));
            setTextColor(typedArray.getColor(R.styleable.TextProgressBar_textColor, Color.BLACK));
            setTextSize(typedArray.getDimension(R.styleable.TextProgressBar_textSize, 0f));
            setShowMarkers(typedArray.getInt(R.styleable.TextProgressBar_showMarkers, 0));
            typedArray.recycle();
        }
    }

    /**
     * Only stored and returned by getTextSize; drawing sizes come from the view height.
     */
    private synchronized void setTextSize(float textSize) {
        fTextSize = textSize;
        postInvalidate();
    }

    public String getText() {
        return stringText;
    }

    public int getTextColor() {
        return iTextColor;
    }

    public float getTextSize() {
        return fTextSize;
    }
    public int getiRedProgress() { return iRedProgress; }

    /**
     * Shares the setters' monitor, so the text, colour or count cannot change partway through a
     * draw.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawText(canvas);
        if(iShowMarkers > 0) {
            drawMarkers(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initDrawingTools(w, h);
    }

    /**
     * postInvalidate lets setters run off the UI thread; the redraw happens later on it.
     */
    public synchronized void setShowMarkers(int n)  {
        iShowMarkers = n;
        postInvalidate();
    }

    public synchronized void setText(String text) {
        stringText = (text==null?"":text);
        postInvalidate();
    }

    public synchronized void setTextColor(int color) {
        iTextColor = color;
        postInvalidate();
    }

    public synchronized void setiRedProgress(int red)  {
        iRedProgress = red;
        postInvalidate();
    }
}
