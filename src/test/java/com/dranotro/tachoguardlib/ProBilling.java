package com.dranotro.tachoguardlib;

import com.dranotro.billing.Billing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only: sets the billing stand-in to paid, for the pro jobs. Use with
 * {@code @Config(shadows = ProBilling.class)}.
 */
@Implements(Billing.class)
public class ProBilling {

    @Implementation
    public boolean isPro() {
        return true;
    }

    @Implementation
    public boolean isPurchased() {
        return true;
    }
}
