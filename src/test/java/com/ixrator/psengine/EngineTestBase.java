/*
 * Shared Robolectric setup for the engine tests. Before each test, resetHost clears the static
 * state of the shadow classes and gives every media source a VIDEO_MS length with no preparation
 * delay; after each test, destroy winds down any activity that was launched. The helpers put
 * device state in place (mounted storage, permission, network, expansion file) ahead of launch,
 * and launchGame also does the display's part by hand, creating and sizing the renderer. frame,
 * send and click each idle the main looper after acting, so callers can assert at once; waitFor
 * serves results that arrive from other threads.
 */
package com.ixrator.psengine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;

import com.ixrator.polda5cze.R;
import com.ixrator.stubs.BillingService;
import com.ixrator.stubs.ShadowNativeHelper;
import com.ixrator.stubs.ShadowPSEngine;
import com.ixrator.stubs.ShadowPSEngineGLSurface;
import com.ixrator.stubs.ShadowPSEngineRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

/**
 * Device state, the launch and the display's part, as the launcher does them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    static final int VIDEO_MS = 1000;
    Application app;
    ActivityController<PSEngine> controller;

    @Before
    public void resetHost() {
        ShadowPSEngine.reset();
        ShadowPSEngineGLSurface.reset();
        ShadowPSEngineRenderer.reset();
        ShadowNativeHelper.reset();
        BillingService.setPaid(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void destroy() {
        // controller stays null in tests that never launch, so nothing is torn down there.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    void mountAndAllowStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shadow keeps a storage state per directory, so the obb directory is marked mounted
        // as well as the general state.
        ShadowEnvironment.setExternalStorageState(primaryObbDir(), Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void network(String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so the name that getTypeName reports is set on the field
        // directly.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    File primaryObbDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
    }

    static String mainObbName() {
        // The version is fixed at 5, so this matches the name Launcher builds from the version
        // code only when that code is 5.
        return "main.5.com.ixrator.polda5cze.obb";
    }

    File placeFile(File dir, String name, long length) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // setLength gives a file of exactly the given length without writing content, and shortens
        // or extends any file already there.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        return file;
    }

    long mainObbSize() {
        return app.getResources().getInteger(R.integer.main_obb_size);
    }

    PSEngine launch() {
        controller = Robolectric.buildActivity(PSEngine.class).setup();
        // setup takes the activity through create, start and resume; idling then runs what those
        // steps posted, such as a first dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Expansion file in place: the launch reaches the game screen, and the display starts. */
    PSEngine launchGame() throws Exception {
        mountAndAllowStorage();
        placeFile(primaryObbDir(), mainObbName(), mainObbSize());
        PSEngine engine = launch();
        GLSurfaceView.Renderer display = display(engine);
        // The renderer is called by hand with a null GL, as no GL thread runs.
        display.onSurfaceCreated(null, null);
        // The width of 320 is what the launch test reads back from the resize.
        display.onSurfaceChanged(null, 320, 480);
        return engine;
    }

    static GLSurfaceView.Renderer display(PSEngine engine) {
        return ReflectionHelpers.getField(engine.glSurface, "mRenderer");
    }

    /** A frame of the display, then the main thread handles what it sent. */
    static void frame(PSEngine engine) {
        display(engine).onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine stops for a video held in a file of its own, starting at byte 100. */
    void playVideo(PSEngine engine) throws Exception {
        TrackInfo movie = new TrackInfo(engine.nativeHelper);
        movie.label = placeFile(app.getCacheDir(), "intro.bin", 5000).getPath();
        movie.offset = 100;
        // Request code 0 is queued with the track, and the frame then hands it to the engine.
        ShadowPSEngineRenderer.queueRequest(engine.nativeHelper, 0, 0, movie);
        frame(engine);
    }

    static void send(PSEngine engine, int code, int arg1) {
        Message.obtain(engine.engineHandler, code, arg1, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about five seconds. The main looper is idled on each try,
        // since background threads may post there before the condition can hold.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }
}
