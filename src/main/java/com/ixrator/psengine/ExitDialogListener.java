package com.ixrator.psengine;

import android.content.DialogInterface;

// Package helper class for exit and finish the PSEngine application.
final class ExitDialogListener implements DialogInterface.OnClickListener {

    // Parent reference.
    private ObbDownloader owner;

    // Constructor of the Listener.
    ExitDialogListener(ObbDownloader parent) {
        // Stored reference to this downloader.
        owner = parent;
    }

    /**
     * Any button finishes the engine activity reached through the downloader.
     */
    public final void onClick(DialogInterface dialog, int button) {
        // Finishes the activity.
        owner.engine.finish();
    }
}
