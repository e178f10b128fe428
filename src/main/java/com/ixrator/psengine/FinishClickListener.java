package com.ixrator.psengine;

import android.view.View;

// Package helper class for exit this application after a button tap.
final class FinishClickListener implements View.OnClickListener {

    // Stored reference to this downloader.
    private ObbDownloader owner;

    // Constructor of the Listener.
    FinishClickListener(ObbDownloader parent) {
        // Stored reference to this downloader.
        owner = parent;
    }

    /**
     * Any tap on the attached view finishes the engine activity held by the downloader.
     */
    public final void onClick(View buttonView) {
        // Finishes the activity.
        owner.engine.finish();
    }
}
