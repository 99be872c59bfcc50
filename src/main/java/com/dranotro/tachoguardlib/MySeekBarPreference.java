/*
 * Seek-bar preference with a custom row layout that adds a units label and minus and plus buttons.
 * The buttons step the value by one within its min and max. The units text comes from the units
 * XML attribute and can be replaced later through setUnits, which the GPS settings screen uses.
 * Views are looked up again on each bind, where the label is refreshed and both buttons are wired.
 */
package com.dranotro.tachoguardlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

public class MySeekBarPreference extends SeekBarPreference
{
    private TextView unitsView;
    /**
     * Starts empty; an empty value is shown as a single space.
     */
    private String stringUnits = "";

    public MySeekBarPreference(Context context)
    {
        super(context);
        init(context, null);
    }

    public MySeekBarPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public MySeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void decrementValue()
    {
        int newV = getValue() - 1;
        // The value is clamped at the bound: with min 0 and value 0, it stays 0.
        setValue((newV < getMin()) ? getMin() : newV);
    }

    private void incrementValue()
    {
        int newV = getValue() + 1;
        setValue((newV > getMax()) ? getMax() : newV);

    }

    private void init(Context context, AttributeSet attrs)
    {
        setLayoutResource(R.layout.seek_bar_preference_x);
        try
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.seek_bar_pref);
            // Units come from the XML attribute; without it, or if reading it throws, they stay empty.
            if (a.hasValue(R.styleable.seek_bar_pref_units))
                stringUnits = a.getString(R.styleable.seek_bar_pref_units);
            a.recycle();
        } catch (Exception ex) {}
        // Shows the number beside the bar and saves the value while the thumb is dragged, not only
        // on release.
        setShowSeekBarValue(true);
        setUpdatesContinuously(true);
    }

    private void updateUnits()
    {
        try
        {
            // Before the first bind unitsView is null, so the call throws and is ignored, and the
            // stored units appear at the next bind. For example, kph is shown as " kph".
            unitsView.setText((stringUnits.length() > 0) ? (" " + stringUnits) : " ");
        }
        catch(Exception ex){}
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        try
        {
            holder.setDividerAllowedAbove(true);
            unitsView = (TextView) holder.findViewById(R.id.seekbar_value_units);
            updateUnits();
            ImageView minusView = (ImageView) holder.findViewById(R.id.seek_bar_button_minus);
            minusView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    decrementValue();
                }
            });
            ImageView plusView = (ImageView) holder.findViewById(R.id.seek_bar_button_plus);
            plusView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    incrementValue();
                }
            });
        }
        catch(Exception ex){}
    }

    public void setUnits(String units)
    {
        stringUnits = units;
        updateUnits();
    }

}
