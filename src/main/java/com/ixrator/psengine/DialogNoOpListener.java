package com.ixrator.psengine;

import android.content.DialogInterface;

// Package helper class that only closes the message box
// after the related button was hit.
final class DialogNoOpListener implements DialogInterface.OnClickListener {

    // This downloader reference.
    private ObbDownloader owner;

    // Constructor of the Listener.
    DialogNoOpListener(ObbDownloader parent) {
        owner = parent;
    }

    /**
     * Any button only closes the message box; no downloader state changes.
     */
    public final void onClick(DialogInterface dialog, int button) {
        // Nothing more to do.
    }
}
