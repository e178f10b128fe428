package com.ixrator.psengine;

import android.content.DialogInterface;

// Listener fired when user cancels operation.
final class CancelWithoutSpaceListener implements DialogInterface.OnClickListener {

    // Parent listener.
    private StorageCheckListener parent;

    // Constructor of the Listener.
    CancelWithoutSpaceListener(StorageCheckListener listener) {
        // Cancelling only closes the dialog; no download starts and no state changes.
        parent = listener;
    }

    // Dismiss the message box.
    public final void onClick(DialogInterface dialog, int button) {
        // Nothing more to do.
    }
}
