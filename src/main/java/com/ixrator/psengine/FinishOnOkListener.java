package com.ixrator.psengine;

import android.content.DialogInterface;

// Package helper class for exit this application after a dialog button tap.
final class FinishOnOkListener implements DialogInterface.OnClickListener {

    // Stored reference to this downloader.
    private ObbDownloader owner;

    // Constructor of the Listener.
    FinishOnOkListener(ObbDownloader parent) {
        // Stored reference to this downloader.
        owner = parent;
    }

    // Closes the activity.
    public final void onClick(DialogInterface dialog, int button) {
        // Finishes the activity.
        owner.engine.finish();
    }
}
