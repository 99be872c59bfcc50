package com.dranotro.ads;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the maker's ads library, which no registry serves: a plain placeholder for the ad
 * banner, or the message passed under "not_licesnsed" when there is one.
 */
public class Ads extends Fragment {

    public Ads() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView banner = new TextView(inflater.getContext());
        String message = getArguments() == null ? null : getArguments().getString("not_licesnsed");
        banner.setText(message == null ? "Ad" : message);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setTextColor(Color.BLACK);
        return banner;
    }
}
