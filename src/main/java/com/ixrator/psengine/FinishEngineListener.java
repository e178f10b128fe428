package com.ixrator.psengine;

import android.content.DialogInterface;

// Attached listener to finish the PSEngine's application.
final class FinishEngineListener implements DialogInterface.OnClickListener {

    // Stored reference to this application.
    private PSEngine engine;

    // Constructor of the Listener.
    FinishEngineListener(PSEngine engineParam) {
        // Set application reference.
        engine = engineParam;
    }

    // Shuts down the application.
    public final void onClick(DialogInterface dialog, int button) {
        // Calling the Activity's finish()
        engine.finish();
    }
}
