package com.ixrator.psengine;

import android.content.DialogInterface;

// Package helper class for finishing the PSEngine from a dialog button.
final class FinishDialogListener implements DialogInterface.OnClickListener {

    // Stored reference to this downloader.
    private ObbDownloader owner;

    // Constructor of the Listener.
    FinishDialogListener(ObbDownloader parent) {
        // Stored reference to this downloader.
        owner = parent;
    }

    /**
     * Ends the engine activity through the downloader, whichever button is pressed.
     */
    public final void onClick(DialogInterface dialog, int button) {
        // Finishes the activity.
        owner.engine.finish();
    }
}
