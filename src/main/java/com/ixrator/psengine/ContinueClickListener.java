/*
 * Click listener that calls notifyMovieDone(false) on the owning BillingController's activity each
 * time the attached view is clicked.
 */
package com.ixrator.psengine;

import android.view.View;

final class ContinueClickListener implements View.OnClickListener {
    private BillingController owner;

    ContinueClickListener(BillingController billingController) {
        owner = billingController;
    }

    public final void onClick(View view) {
        owner.activity.notifyMovieDone(false);
    }
}
