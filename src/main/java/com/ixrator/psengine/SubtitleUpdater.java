package com.ixrator.psengine;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

// Video subtitle updater task.
final class SubtitleUpdater implements Runnable {

    // Stored reference to the this application object.
    private PSEngine engine;

    // Constructor of the task.
    SubtitleUpdater(PSEngine parent) {
        // Stores this application Activity object.
        engine = parent;
    }

    // Keeps updating the subtitle display.
    public void run() {
        // Is there a video player?
        if (engine.player != null) {
            // Is the player playing?
            if (engine.player.isPlaying()) {
                // Try to get subtitle change to display.
                int chg = PSEngine.nativeVideoGetAction(engine.player.getCurrentPosition());
                // Action 1 shows a new line and 2 hides the current one; other values leave the
                // display as it is. This check repeats every 100 ms, even when nothing plays.
                if (chg == 1) {
                    // Display subtitle.
                    engine.subtitleText.setVisibility(View.VISIBLE);
                    engine.subtitleText.setTextColor(Color.WHITE);
                    // Getting subtitle text.
                    String str = PSEngine.nativeVideoGetText();
                    // Subtitle placement - first character.
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // The first character is the alignment code: 'l' bottom left, 'r' bottom
                    // right, anything else centred. The rest is the text, so "lHello" shows Hello
                    // at the bottom left. The string must hold at least the code character.
                    if (str.charAt(0) == 'l') {
                        // Bottom left.
                        flp.gravity = Gravity.BOTTOM | Gravity.START;
                        engine.subtitleText.setGravity(Gravity.START);
                    } else if (str.charAt(0) == 'r') {
                        // Bottom right.
                        flp.gravity = Gravity.BOTTOM | Gravity.END;
                        engine.subtitleText.setGravity(Gravity.END);
                    } else {
                        // Bottom centre.
                        flp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        engine.subtitleText.setGravity(Gravity.CENTER);
                    }
                    // New layout parameters are applied for every line shown.
                    engine.subtitleText.setLayoutParams(flp);
                    // Displaying the line of text itself.
                    if (str.length() > 1) {
                        // Setting new subtitle.
                        engine.subtitleText.setText(str.substring(1));
                    } else {
                        // A lone code character blanks the line but leaves it visible.
                        engine.subtitleText.setText("");
                    }
                } else if (chg == 2) {
                    // Hiding the subtitle.
                    engine.subtitleText.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Timer wait before next action.
        engine.subtitleHandler.postDelayed(this, 100);
    }
}
