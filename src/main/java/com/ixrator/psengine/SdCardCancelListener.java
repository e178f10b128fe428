package com.ixrator.psengine;

import android.content.DialogInterface;

// Package helper class for canceling and hiding
// the modal card form dialog.
final class SdCardCancelListener implements DialogInterface.OnClickListener {

    // Parent listener.
    private SdCardChooserListener parent;

    // Constructor of the Listener.
    SdCardCancelListener(SdCardChooserListener chooser) {
        // Closing keeps chosenCard; pickedCard is reset from it when the chooser opens again.
        parent = chooser;
    }

    // Click to hide dialog.
    public final void onClick(DialogInterface dialog, int button) {
        // Nothing more to do.
    }
}
