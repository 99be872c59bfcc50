/*
 * Extends the stock Preference only in binding, and its three constructors pass straight through.
 * The divider flags are set after super.onBindViewHolder, which sets them from the preference's
 * own settings, so these calls override that choice.
 */
package com.dranotro.tachoguardlib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Preference that, after the default binding, allows the dividers above and below. Any exception
 * there is ignored.
 */
public class MyPreference extends Preference
{
    public MyPreference(Context context)
    {
        super(context);
    }

    public MyPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        try
        {
            holder.setDividerAllowedAbove(true);
            holder.setDividerAllowedBelow(true);
        }
        catch(Exception ex){}
    }
}
