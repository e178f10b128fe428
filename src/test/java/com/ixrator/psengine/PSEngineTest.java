/*
 * Robolectric tests of the activity's screens: the game screen after a launch with the expansion
 * file, the permission dialogs when write access is missing, and the video laid over the game with
 * its subtitles. Each test starts from the state EngineTestBase resets and drives the activity
 * through its helpers, then checks views, dialogs and what ShadowPSEngineRenderer recorded.
 */
package com.ixrator.psengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.ixrator.polda5cze.R;
import com.ixrator.stubs.BillingService;
import com.ixrator.stubs.ShadowPSEngine;
import com.ixrator.stubs.ShadowPSEngineRenderer;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Arrays;

public class PSEngineTest extends EngineTestBase {

    @Test
    public void launchWithExpansionFilesReachesTheGameScreen() throws Exception {
        PSEngine engine = launchGame();
        FrameLayout frame = engine.findViewById(R.id.gameFrame);
        assertSame(engine.glSurface, frame.getChildAt(0));
        assertEquals(View.INVISIBLE, engine.findViewById(R.id.offLine_subtitleText).getVisibility());
        assertTrue(engine.nativeHelper.running.get());
        String dataDir = engine.getExternalFilesDir(null).getAbsolutePath() + "/";
        // The first five init arguments are the main expansion file's path, null, the external
        // files directory with a trailing slash, the cache directory and "en"; index 5 holds the
        // display width.
        assertEquals(Arrays.asList(primaryObbDir() + "/" + mainObbName(), null, dataDir,
                        engine.getCacheDir().getAbsolutePath(), "en"),
                ShadowPSEngineRenderer.initArguments.subList(0, 5));
        assertEquals(engine.getResources().getDisplayMetrics().widthPixels, ShadowPSEngineRenderer.initArguments.get(5));
        assertEquals(1, ShadowPSEngineRenderer.initArguments.get(9));
        // 320 is the width launchGame passed to onSurfaceChanged.
        assertEquals(320, ShadowPSEngineRenderer.size[0]);
    }

    @Test
    public void withoutPermissionTheDialogAsksAndARefusalFinishes() {
        // Storage is mounted but the permission is not granted, so the launch opens the
        // explanatory dialog first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PSEngine engine = launch();
        AlertDialog why = dialog();
        assertEquals(engine.getString(R.string.permission_info), message(why));
        click(why, DialogInterface.BUTTON_POSITIVE);
        // The positive button makes the activity request the permission and mark itself as waiting
        // for the answer.
        assertTrue(engine.awaitingPermission);
        String[] asked = shadowOf(engine).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));

        // A denial brings a second dialog, and its button finishes the activity.
        engine.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refused = dialog();
        assertEquals(engine.getString(R.string.permission_refused), message(refused));
        click(refused, DialogInterface.BUTTON_POSITIVE);
        assertTrue(engine.isFinishing());
    }

    @Test
    public void grantedPermissionGoesOnToTheStorageCheck() {
        // No expansion file is placed here, so after the grant the launch goes on to a screen
        // where buttonReady0 is shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network("WIFI");
        PSEngine engine = launch();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        engine.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(engine.findViewById(R.id.buttonReady0).isShown());
    }

    @Test
    public void videoPlaysOverTheGameAndATapStopsItAndLeadsBack() throws Exception {
        BillingService.setPaid(true);
        PSEngine engine = launchGame();
        playVideo(engine);
        // While the video plays, the engine's running flag is off and the video's SurfaceView is
        // the last child of gameFrame, on top of the game.
        assertFalse(engine.nativeHelper.running.get());
        assertTrue(engine.player.isPlaying());
        assertTrue(engine.movieActive);
        FrameLayout frame = engine.findViewById(R.id.gameFrame);
        View video = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(video instanceof SurfaceView);

        // One touch down on the video stops it: the player is set to null, its view is removed,
        // the movie flag is cleared, and the engine runs again in the same gameFrame.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        assertNull(engine.player);
        assertEquals(-1, frame.indexOfChild(video));
        assertFalse(engine.movieActive);
        assertSame(frame, engine.findViewById(R.id.gameFrame));
        assertTrue(engine.nativeHelper.running.get());
    }

    @Test
    public void subtitlesShowPlacedByTheirFirstCharacterAndHideAfter() throws Exception {
        PSEngine engine = launchGame();
        playVideo(engine);
        // Each cue's first character picks its side (l for START, r for END) and is dropped from
        // the shown text; the cues run from 0 to 400 ms and from 500 to 700 ms.
        ShadowPSEngine.addCue(0, 400, "lHello");
        ShadowPSEngine.addCue(500, 700, "rBye");
        // Message code 1 with argument 100 starts the subtitles; after that the looper clock is
        // advanced by hand.
        send(engine, 1, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(View.VISIBLE, engine.subtitleText.getVisibility());
        assertEquals("Hello", engine.subtitleText.getText().toString());
        assertEquals(Gravity.BOTTOM | Gravity.START,
                ((FrameLayout.LayoutParams) engine.subtitleText.getLayoutParams()).gravity);

        // At 450 ms, past the first cue's end at 400, the text is hidden; at 550 ms, inside 500 to
        // 700, the second cue shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.INVISIBLE, engine.subtitleText.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Bye", engine.subtitleText.getText().toString());
        assertEquals(Gravity.BOTTOM | Gravity.END,
                ((FrameLayout.LayoutParams) engine.subtitleText.getLayoutParams()).gravity);

        // Message code 2 hides the text at once, while the second cue still had time to run, and
        // the text stays hidden as the clock goes on.
        send(engine, 2, 0);
        assertEquals(View.INVISIBLE, engine.subtitleText.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.INVISIBLE, engine.subtitleText.getVisibility());
    }
}
