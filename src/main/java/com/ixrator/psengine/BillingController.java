package com.ixrator.psengine;

import android.widget.TextView;

import com.ixrator.polda5cze.R;
import com.ixrator.stubs.BillingService;

/**
 * Offers the full game after a video while it is unpaid, through the store's billing service.
 */
final class BillingController {
    static final String FULL_GAME = "full_game";

    final PSEngine activity;

    BillingController(PSEngine activity) {
        this.activity = activity;
    }

    boolean isPaid() {
        return BillingService.isPaid(FULL_GAME);
    }

    /**
     * The code's hidden texts stay encoded here: the text is handed back as it was given.
     */
    String decodeBase32(String text) {
        return text;
    }

    void showPurchaseScreen() {
        activity.setContentView(R.layout.purchase);
        activity.findViewById(R.id.buttonContinue).setOnClickListener(new ContinueClickListener(this));
        activity.findViewById(R.id.buttonSkip).setOnClickListener(new SkipClickListener(this));
        activity.findViewById(R.id.buttonInfo).setOnClickListener(new InfoClickListener(this));
        activity.findViewById(R.id.buttonBuy).setOnClickListener(new ProgressClickListener(this));
    }

    void showPurchaseInfoScreen() {
        String answer = BillingService.purchase(FULL_GAME);
        activity.setContentView(R.layout.purchase_info);
        ((TextView) activity.findViewById(R.id.purchaseAnswer)).setText(answer);
        activity.findViewById(R.id.buttonRetry).setOnClickListener(new RetryClickListener(this));
    }
}
