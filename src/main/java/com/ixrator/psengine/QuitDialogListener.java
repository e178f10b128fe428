package com.ixrator.psengine;

import android.content.DialogInterface;

// Package helper class for exit and finish the PSEngine application.
final class QuitDialogListener implements DialogInterface.OnClickListener {

    /**
     * Kept so a click can reach the engine activity and finish it.
     */
    private ObbDownloader owner;

    // Constructor of the Listener.
    QuitDialogListener(ObbDownloader parent) {
        // Stored reference to this downloader.
        owner = parent;
    }

    // Close the dialog.
    public final void onClick(DialogInterface dialog, int button) {
        // Finishes the activity.
        owner.engine.finish();
    }
}
