/*
 * Shows a help screen locked to portrait. A full-screen TransparentView dims the layout beneath it
 * with a translucent layer that has four clear circles cut out, and an AlertDialog with Skip and
 * Next buttons floats above it. onCreate adds the view once, onResume builds a new dialog on every
 * resume and onPause dismisses it, so at most one dialog from this activity is open at a time.
 * Skip ends the activity, while Next only closes the dialog and leaves the overlay showing.
 */
package com.dranotro.tachoguardlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Help screen: a dimming overlay view plus a dialog that opens on every resume and closes on pause.
 */
public class HelpActivity extends Activity
{
    /**
     * Vertical offset at which the overlay bitmap is drawn. It is shared with TransparentView,
     * which resets it on each size change.
     */
    private int top;
    /**
     * Latest dialog from showHelp. onPause dismisses it, which relies on onResume having run
     * before.
     */
    private AlertDialog dialog;

    private void showHelp()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Help));
        builder.setMessage("Press the blody button");
        builder.setPositiveButton("Skip", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // finish() only schedules the end of the activity, so the dialog is still
                    // dismissed explicitly.
                    finish();
                    dialog.dismiss();
                }
            }
        );
        builder.setNegativeButton("Next", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            }
        );
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utility.setLocale(getBaseContext());
        setContentView(R.layout.activity_help);
        RelativeLayout whole = findViewById(R.id.rlHelpView);
        // Added last, the overlay sits above the layout's other children and covers the whole
        // RelativeLayout.
        TransparentView view = new TransparentView(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        whole.addView(view);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        showHelp();
    }

    @Override
    protected void onPause()
    {
        dialog.dismiss();
        super.onPause();
    }

    public class TransparentView extends View
    {
        Bitmap bitmap;
        Canvas canvas;
        Paint eraser;

        public TransparentView(Context context)
        {
            super(context);
            Init();
        }

        public TransparentView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            Init();
        }

        public TransparentView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
            Init();
        }

        /**
         * CLEAR mode makes every pixel this paint covers fully transparent instead of drawing a
         * colour, which is what cuts the holes in the dim layer.
         */
        private void Init()
        {
            eraser = new Paint();
            eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraser.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            try
            {
                // Drawing starts once a size change has made the bitmap; top is then 0.
                if(bitmap != null)
                {
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    // Radius of the two large circles is a quarter of the shorter side. For
                    // example, 1080 × 1920 gives 270, with centres at (270, 480) and (810, 1440).
                    // The two other circles have a 50 px radius and sit in the top-left and
                    // bottom-right corners.
                    int drawDimension = (bitmapWidth > bitmapHeight) ? bitmapHeight / 4 : bitmapWidth / 4;
                    //clear the bitmap, then dim it with translucent black
                    this.bitmap.eraseColor(Color.TRANSPARENT);
                    this.canvas.drawColor(0x99000000);
                    //Now cut transparent circles out of the dimmed layer
                    this.canvas.drawCircle(50, 50, 50, eraser);
                    this.canvas.drawCircle(bitmapWidth - 50, bitmapHeight - 50, 50, eraser);
                    this.canvas.drawCircle(bitmapWidth / 4, bitmapHeight / 4, drawDimension, eraser);
                    this.canvas.drawCircle(bitmapWidth - bitmapWidth / 4, bitmapHeight - bitmapHeight / 4,
                        drawDimension, eraser);
                    // The finished bitmap is copied onto the view's canvas, and its holes let what
                    // lies beneath show through.
                    canvas.drawBitmap(bitmap, 0, top, null);
                }
            }
            catch (Exception ex)
            {
            }
            super.onDraw(canvas);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            top = 0;
            // ARGB_8888 keeps an alpha channel, which the transparent holes need. The bitmap and
            // its canvas are replaced on every resize so they always match the view's size.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
