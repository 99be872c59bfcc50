package com.dranotro.billing;

import android.app.Activity;

/**
 * Stand-in for the maker's billing library (the app store's purchase of the pro upgrade), which no
 * registry serves. It answers unpaid: the app stays lite, the upgrade is offered, and a purchase
 * flow completes no purchase. Only the members that ABActivity calls.
 */
public class Billing {

    public Billing(Activity activity) {
    }

    public void create() {
    }

    public boolean isPro() {
        return false;
    }

    public boolean upgradeAllowed() {
        return true;
    }

    public void launchPurchaseFlow(Activity activity) {
    }

    public boolean isPurchased() {
        return false;
    }

    public String getPrice() {
        return "";
    }

    public void destroy() {
    }
}
