package com.ixrator.psengine;

import android.content.DialogInterface;

// Package helper class that only closes the dialog.
final class IgnoreDialogListener implements DialogInterface.OnClickListener {

    // Stored reference to this downloader.
    private ObbDownloader owner;

    // Constructor of the Listener.
    IgnoreDialogListener(ObbDownloader parent) {
        // Stored reference to this downloader.
        owner = parent;
    }

    // Nothing is done on click.
    public final void onClick(DialogInterface dialog, int button) {
        // Nothing more to do.
    }
}
