/*
 * Click listener that asks the owning BillingController to show its purchase info screen each time
 * the view is tapped.
 */
package com.ixrator.psengine;

import android.view.View;

final class ProgressClickListener implements View.OnClickListener {
    private BillingController owner;

    ProgressClickListener(BillingController billingController) {
        owner = billingController;
    }

    public final void onClick(View view) {
        owner.showPurchaseInfoScreen();
    }
}
