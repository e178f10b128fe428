/*
 * Runs the game: onCreate reads the version code and the main file size, builds the helpers, and
 * either asks for storage permission or lets the downloader check storage. After the downloader
 * calls startGame, a GL surface and an audio thread run the native engine while
 * nativeHelper.running is true, and onPause and onResume pause and resume both. Sensor readings
 * reach the engine on the GL thread. Videos play in a SurfaceView added on top of the game view.
 * When a video ends, the app shows the purchase screen if the game is unpaid; otherwise it sets
 * the engine running again.
 */
package com.ixrator.psengine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixrator.polda5cze.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The program's activity: finds or offers to download the expansion files, then runs the native
 * engine in a GL surface, feeds it input and sensors, and plays its videos with subtitles.
 */
public class PSEngine extends Activity
        implements MediaPlayer.OnCompletionListener, SensorEventListener, SurfaceHolder.Callback {

    static {
        // Loads the native library when the class is initialised, before any native method here or
        // in NativeHelper can be called.
        System.loadLibrary("psengine");
    }

    EngineHandler engineHandler;
    /**
     * Created in onCreate on the UI thread, so ExtHost's subtitle updates run on the main looper.
     */
    Handler subtitleHandler;
    /**
     * Set in startGame, so it is null until the game screen exists.
     */
    TextView subtitleText;
    /**
     * Non-null only between initVideoView and onCompletion.
     */
    MediaPlayer player;
    TrackInfo videoSource;
    boolean movieActive;
    /**
     * Null until startGame, which is why the lifecycle methods check it.
     */
    PSEngineGLSurface glSurface;
    boolean awaitingPermission;
    /**
     * Stays 0 when the package info lookup fails, and it is sent with the licensing request.
     */
    int gameVersion;
    /**
     * The length that a finished download of the main file must have.
     */
    int mainObbSize;
    int startMode;
    ExtHost extHost;

    NativeHelper nativeHelper;
    ObbDownloader downloader;
    BillingController billing;
    private AudioThread audioThread;
    private FrameLayout gameView;
    private SurfaceView videoView;

    static native int nativeVideoGetAction(int positionMs);

    static native String nativeVideoGetText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handlers and ExtHost are created before the downloader starts, because it may call
        // startGame right away.
        engineHandler = new EngineHandler(this);
        subtitleHandler = new Handler();
        extHost = new ExtHost(this);
        try {
            gameVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PSEngine", "No package info", e);
        }
        mainObbSize = getResources().getInteger(R.integer.main_obb_size);
        startMode = getResources().getInteger(R.integer.start_mode);
        downloader = new ObbDownloader();
        downloader.engine = this;
        billing = new BillingController(this);

        // The dialog appears only when storage is mounted and write permission is missing. An
        // unmounted card goes straight to the downloader, which reports it.
        if (isStorageWritable() && PermissionCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.permission_info));
            dialog.setPositiveButton(getString(R.string.ok), new StoragePermissionListener(this));
            dialog.create().show();
        } else {
            downloader.checkStorageAndStart();
        }
    }

    boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores a result that the permission flow did not mark as awaited.
        if (!awaitingPermission) {
            return;
        }
        awaitingPermission = false;
        // A single refusal shows the closing dialog. An empty grantResults array passes the loop
        // and goes on to the storage check.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(getString(R.string.permission_refused));
                dialog.setPositiveButton(getString(R.string.cancel), new FinishEngineListener(this));
                dialog.create().show();
                return;
            }
        }
        downloader.checkStorageAndStart();
    }

    /**
     * Shows the game screen and starts the engine over the main expansion file.
     */
    void startGame(String storageDir, String extraDir, String mainObbName, String patchObbName) {
        // Inflated without a parent and kept in a field, so resumeAfterMovie can put it back after
        // the purchase screen has replaced it.
        gameView = (FrameLayout) getLayoutInflater().inflate(R.layout.game, null);
        setContentView(gameView);
        subtitleText = findViewById(R.id.subtitleText);
        nativeHelper = new NativeHelper();
        // The engine opens the main expansion file by its full path, storageDir followed by the
        // file name.
        glSurface = new PSEngineGLSurface(this, nativeHelper, storageDir + mainObbName,
                getApplicationInfo().nativeLibraryDir, extraDir, getCacheDir().getAbsolutePath());
        // Index 0 places the GL surface beneath the layout's other children, such as the subtitle
        // text; the video view added later goes on top.
        gameView.addView(glSurface, 0);
        // Running is set before the audio thread starts.
        nativeHelper.running.set(true);
        audioThread = new AudioThread(nativeHelper, nativeHelper.slots, NativeHelper.maxSlots);
        new Thread(audioThread, "Audiothread").start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (glSurface != null) {
            glSurface.onPause();
        }
        if (audioThread != null) {
            // The flag is written under pauseLock, and onResume clears it under the same lock and
            // then calls notifyAll to wake any thread waiting on that lock.
            synchronized (audioThread.pauseLock) {
                audioThread.paused = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (glSurface != null) {
            glSurface.onResume();
        }
        if (audioThread != null) {
            synchronized (audioThread.pauseLock) {
                audioThread.paused = false;
                audioThread.pauseLock.notifyAll();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (audioThread != null) {
            // The audio thread is stopped before the activity's own teardown.
            audioThread.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (glSurface != null) {
            // Only sets a flag on the renderer from the UI thread; nothing is called on the GL
            // thread here.
            glSurface.renderer.lowMemoryPending = true;
        }
    }

    void setSensorListening(boolean listening) {
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (listening) {
            sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        } else {
            sensors.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are queued to the GL thread together with the sensor type. glSurface must
        // exist, so listening should be turned on only after startGame.
        glSurface.queueEvent(new NativeFloatEventRunnable(glSurface, event.sensor.getType(),
                event.values[0], event.values[1], event.values[2]));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Plays videoSource over the game view: label names the file, offset where the video starts.
     */
    void initVideoView() {
        // Needs videoSource set and gameView attached; the touch listener lets the player stop the
        // video early.
        videoView = new SurfaceView(this);
        videoView.setOnTouchListener(new StopVideoTouchListener(this));
        videoView.getHolder().addCallback(this);
        gameView.addView(videoView);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        movieActive = true;
        // Plays from offset to the end of the file; for example, a 10 MB file with offset 2 MB
        // gives 8 MB. MediaPlayer allows the descriptor to be closed once setDataSource returns,
        // so the stream can be closed here.
        try (FileInputStream in = new FileInputStream(videoSource.label)) {
            player.setDataSource(in.getFD(), videoSource.offset,
                    new File(videoSource.label).length() - videoSource.offset);
            player.prepare();
        } catch (IOException e) {
            Log.e("PSEngine", "Cannot play " + videoSource.label, e);
            // A video that cannot be opened counts as stopped: passing null leads to
            // notifyMovieStopped.
            onCompletion(null);
            return;
        }
        player.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            // The display is attached once the view's surface exists; player is null if the video
            // has already ended.
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Ends the video; mp is null when it was stopped before its end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (player != null) {
            player.release();
            player = null;
        }
        // Removing the video view uncovers the GL surface again.
        gameView.removeView(videoView);
        extHost.stopSubtitles();
        movieActive = false;
        if (mp != null) {
            notifyMovieDone(true);
        } else {
            notifyMovieStopped(true);
        }
    }

    void notifyMovieDone(boolean offer) {
        resumeAfterMovie(offer);
    }

    void notifyMovieStopped(boolean offer) {
        resumeAfterMovie(offer);
    }

    private void resumeAfterMovie(boolean offer) {
        // When the game is unpaid, the engine is left not running, and the purchase screen's
        // buttons decide how to go on.
        if (offer && !billing.isPaid()) {
            billing.showPurchaseScreen();
            return;
        }
        // setContentView runs only when the purchase screen has detached gameView, so an attached
        // game view is not set again.
        if (gameView.getParent() == null) {
            setContentView(gameView);
        }
        // Setting this lets the engine, and render(), run again.
        nativeHelper.running.set(true);
    }
}
