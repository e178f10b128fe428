/*
 * Click listener that calls notifyMovieDone(false) on the owning BillingController's activity, the
 * same call ContinueClickListener makes.
 */
package com.ixrator.psengine;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {
    private BillingController owner;

    RetryClickListener(BillingController billingController) {
        owner = billingController;
    }

    public final void onClick(View view) {
        owner.activity.notifyMovieDone(false);
    }
}
