package com.ixrator.psengine;

import android.content.DialogInterface;

// Listener that just dismisses the storage message box.
final class StorageDismissListener implements DialogInterface.OnClickListener {

    // Parent listener.
    private StorageCheckListener parent;

    // Constructor of the Listener.
    StorageDismissListener(StorageCheckListener listener) {
        // Clicking only closes the dialog; nothing is retried or started.
        parent = listener;
    }

    // Dismiss the message box.
    // It isn't possible to continue without storage usage.
    public final void onClick(DialogInterface dialog, int button) {
        // Nothing more to do.
    }
}
