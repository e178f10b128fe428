package com.ixrator.psengine;

import android.content.DialogInterface;

// Package helper class that hands the dialog button over to the downloader.
final class RefreshDialogListener implements DialogInterface.OnClickListener {

    // Stored reference to this downloader.
    private ObbDownloader owner;

    // Constructor of the Listener.
    RefreshDialogListener(ObbDownloader parent) {
        // Stored reference to this downloader.
        owner = parent;
    }

    // Close the dialog and let the downloader continue.
    public final void onClick(DialogInterface dialog, int button) {
        // Any button calls refresh; neither the dialog nor the button index is passed on.
        owner.refresh();
    }
}
