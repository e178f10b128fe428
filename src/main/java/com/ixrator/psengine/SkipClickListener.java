/*
 * Click listener that passes notifyMovieStopped(false) to the owning BillingController's activity
 * whenever the attached view is tapped.
 */
package com.ixrator.psengine;

import android.view.View;

final class SkipClickListener implements View.OnClickListener {
    private BillingController owner;

    SkipClickListener(BillingController billingController) {
        owner = billingController;
    }

    public final void onClick(View view) {
        owner.activity.notifyMovieStopped(false);
    }
}
