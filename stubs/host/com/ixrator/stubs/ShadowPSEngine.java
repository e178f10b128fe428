/*
 * Stand-in for the native engine library's subtitle part (the game itself is not here), as a
 * Robolectric shadow of PSEngine's natives. It answers from the cues that the host's part gave:
 * action 1 on entering a cue, 2 on leaving it, 0 otherwise; the text is the last entered cue's.
 */
package com.ixrator.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.ixrator.psengine.PSEngine")
public class ShadowPSEngine extends ShadowActivity {
    private static final List<Object[]> cues = new ArrayList<>();
    private static Object[] current;
    private static String text;

    public static synchronized void reset() {
        cues.clear();
        current = null;
        text = null;
    }

    /**
     * A cue shown from startMs to endMs; text is led by its alignment character.
     */
    public static synchronized void addCue(int startMs, int endMs, String cueText) {
        cues.add(new Object[]{startMs, endMs, cueText});
    }

    @Implementation
    protected static synchronized int nativeVideoGetAction(int positionMs) {
        Object[] cue = null;
        for (Object[] candidate : cues) {
            if ((int) candidate[0] <= positionMs && positionMs < (int) candidate[1]) {
                cue = candidate;
            }
        }
        if (cue == current) {
            return 0;
        }
        current = cue;
        if (cue == null) {
            return 2;
        }
        text = (String) cue[2];
        return 1;
    }

    @Implementation
    protected static synchronized String nativeVideoGetText() {
        return text;
    }
}
