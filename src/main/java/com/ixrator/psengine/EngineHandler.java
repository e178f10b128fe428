package com.ixrator.psengine;

import android.os.Handler;
import android.os.Message;

// Handler of the PSEngine's messages.
final class EngineHandler extends Handler {

    // Stored reference to the this application object.
    private PSEngine engine;

    // Constructor of the Handler.
    EngineHandler(PSEngine engineParam) {
        // Set this application parent reference.
        engine = engineParam;
    }

    // Handles various messages.
    public final void handleMessage(Message msg) {
        // Codes: 0 takes a TrackInfo video source from obj, 1 and 2 start and stop subtitles and
        // both set movieActive, and 3 does nothing with its arg1 and arg2. 4 switches
        // sensors on when arg1 is non-zero, and 5 ends the video. Other codes are ignored.
        if (msg.what == 0) {
            // Prepare new video selection.
            engine.videoSource = (TrackInfo) msg.obj;
            engine.initVideoView();
        } else {
            if (msg.what == 1) {
                // Enabling subtitles.
                engine.movieActive = true;
                engine.extHost.startSubtitles(msg.arg1);

            } else {
                if (msg.what == 2) {
                    // Disabling subtitles.
                    engine.movieActive = true;
                    engine.extHost.stopSubtitles();

                } else if (msg.what == 3) {
                    // Its timeout (arg1) and period (arg2) are not used.

                } else if (msg.what == 4) {
                    // Enables or disables sensor listening.
                    engine.setSensorListening(msg.arg1 != 0);

                } else if (msg.what == 5) {
                    // Stopping video player.
                    engine.onCompletion(null);
                }
            }
        }
    }
}
