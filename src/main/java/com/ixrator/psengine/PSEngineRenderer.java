package com.ixrator.psengine;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ixrator.opengl.SurfaceRenderer;
import com.ixrator.polda5cze.R;

/**
 * Handle render events.
 */
class PSEngineRenderer implements SurfaceRenderer {
/**
 * Engine.
 */
private PSEngine engine;
/**
 * Native helper.
 */
private NativeHelper nativeHelper;
/**
 * Asset path.
 */
private String assetPath;
/**
 * Library path.
 */
private String libraryPath;
/**
 * Engine low memory.
 */
public boolean lowMemoryPending;
private String cachePath;
private String dataPath;

/**
 * Constructor.
 *
 * @param engine        engine
 * @param _nativeHelper   native helper
 */
public PSEngineRenderer(final PSEngine engine, final NativeHelper _nativeHelper,
                        final String path, final String library, final String data, final String cache) {
    this.engine = engine;
    assetPath = path;
    libraryPath = library;
    nativeHelper = _nativeHelper;
    lowMemoryPending = false;
    dataPath = data;
    cachePath = cache;
    }

/**
 * Initialize native library.
 */
private static native void nativeInit(final String assetPath, final String libraryPath, final String dataPath, final String cachePath, final String language, final int width, final int height, final int dpi, final int memory, final int detectTouches);
/**
 * Resize.
 *
 * @param width   screen width
 * @param height  screen height
 */
private static native void nativeResize(final int width, final int height);
/**
 * Render the current frame.
 */
private static native void nativeRender();
/**
 * Tell the native engine that memory is low.
 */
private static native void nativeLowMemory();

/**
 * Init.
 */
@Override
public final void initialize() {
    DisplayMetrics dm = new DisplayMetrics();
    engine.getWindowManager().getDefaultDisplay().getMetrics(dm);
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) engine.getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(memoryInfo);
    // Memory budget is three quarters of available bytes above the low-memory threshold, clamped
    // to 15,000,000..70,000,000. For example, 200,000,000 available minus a threshold of
    // 80,000,000 gives 90,000,000, clamped to 70,000,000. A negative result rises to 15,000,000,
    // and the clamp keeps the int cast in range.
    long memory = (memoryInfo.availMem - memoryInfo.threshold) * 3L / 4L;
    if (memory > 70000000) {
        memory = 70000000;
        }
    if (memory < 15000000) {
        memory = 15000000;
        }
    // Vertical density, truncated to int.
    int dpi = (int) dm.ydpi;
// Hide off-line interruption initial text
    TextView tv = engine.findViewById(R.id.offLine_subtitleText);
    if (tv != null) {
        tv.setVisibility(View.INVISIBLE);
        }
    nativeInit(assetPath, libraryPath, dataPath, cachePath, engine.getString(R.string.language), dm.widthPixels, dm.heightPixels, dpi, (int) memory, engine.glSurface.detectTouches ? 1 : 0);
    }

/**
 * Surface resized.
 *
 * @param width   screen width
 * @param height  screen height
 */
@Override
public final void resize(final int width, final int height) {
    nativeResize(width, height);
    }

/**
 * Render.
 */
@Override
public final void render() {
    if (nativeHelper.running.get()) {
        // The low-memory request is handled once, before the frame, and only while running.
        if (lowMemoryPending) {
        Log.w("PSEngine", "Native low memory called!");
            nativeLowMemory();
            lowMemoryPending = false;
            }
            nativeRender();
// Native engine has quit ?
        if (!nativeHelper.running.get() && nativeHelper.glMode >= 0) {
// Create a message for the engine, use native helper args
        Message msg = Message.obtain(engine.engineHandler, nativeHelper.glMode, nativeHelper.glState, 0, nativeHelper.movie);
        engine.engineHandler.sendMessage(msg);
        nativeHelper.glMode = -1;
            }
        }
    }

/**
 * Clear cache.
 */
@Override
public final void clearCache() {
      Log.w("PSEngine", "onClearCache called!");
      // Calls native directly, without the running check used in render.
      nativeLowMemory();
      }
}
