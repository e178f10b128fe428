package com.ixrator.psengine;

import android.content.DialogInterface;

// Listener used to continue download even though
// there may not be enough space.
final class ContinueWithoutSpaceListener implements DialogInterface.OnClickListener {

    // Parent listener.
    private StorageCheckListener parent;

    // Constructor of the Listener.
    ContinueWithoutSpaceListener(StorageCheckListener listener) {
        // This leads to the downloader, whose download starts even when free space is below
        // totalSize.
        parent = listener;
    }

    // Dismiss the message box and start the download.
    public final void onClick(DialogInterface dialog, int button) {
        // Start the download on the progress screen.
        ObbDownloader.showProgressScreen(parent.owner);
    }
}
