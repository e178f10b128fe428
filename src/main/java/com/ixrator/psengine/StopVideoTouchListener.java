package com.ixrator.psengine;

import android.view.MotionEvent;
import android.view.View;

// User interaction listener for the video player.
// Terminates video playback upon user touch.
final class StopVideoTouchListener implements View.OnTouchListener {

    // Stored reference to the parent PSEngine object.
    private PSEngine engine;

    // Constructor for the Listener.
    StopVideoTouchListener(PSEngine parent) {
        // Set this application parent reference.
        engine = parent;
    }

    // The current action is assumed to be a tap to finish the movie.
    public final boolean onTouch(View view, MotionEvent event) {
        // Stop player if it is there.
        if (engine.player != null) {
            // Stopping the player.
            engine.player.stop();
            // Player needs to be reset.
            engine.player.reset();
            // Finish the video.
            engine.onCompletion(null);
        }
        // Action event is consumed.
        return true;
    }
}
