package com.ixrator.psengine;

import android.view.View;

/**
 * Starts and stops the subtitle updates of the video that plays.
 */
final class ExtHost {
    private final PSEngine engine;
    private final SubtitleUpdater updater;

    ExtHost(PSEngine engine) {
        this.engine = engine;
        updater = new SubtitleUpdater(engine);
    }

    void startSubtitles(int delayMs) {
        engine.subtitleHandler.postDelayed(updater, delayMs);
    }

    void stopSubtitles() {
        engine.subtitleHandler.removeCallbacks(updater);
        engine.subtitleText.setVisibility(View.INVISIBLE);
    }
}
