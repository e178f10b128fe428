/*
 * Adapts a SurfaceRenderer to GLSurfaceView's renderer callbacks and picks the EGL config for the
 * surface. setRenderer stores the renderer and forwards surface creation, size changes and frames
 * to it; surfaceDestroyed later uses that stored renderer to queue clearCache onto the GL thread.
 * When a config is requested by sizes, a subclass that implements ConfigChooser is asked first.
 * EglConfigChooser is the fallback, and it does the matching against the display.
 */
package com.ixrator.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that drives a SurfaceRenderer and lets a ConfigChooser view pick its own config.
 */
public class BaseGLSurfaceView extends GLSurfaceView {

    /**
     * Null until setRenderer is called, and surfaceDestroyed skips the cache clearing while it is
     * null.
     */
    private SurfaceRenderer surfaceRenderer;

    public BaseGLSurfaceView(Context context) {
        super(context);
    }

    public void setRenderer(final SurfaceRenderer renderer) {
        surfaceRenderer = renderer;
        // The anonymous Renderer captures the renderer parameter, so each callback reaches the
        // same object that surfaceRenderer holds.
        super.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // GLSurfaceView calls this whenever a new surface or EGL context is created, so
                // initialize may run more than once in a view's life.
                renderer.initialize();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.resize(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.render();
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Reading the field into a final local fixes which renderer the queued Runnable will call.
        final SurfaceRenderer renderer = surfaceRenderer;
        if (renderer != null) {
            // clearCache then runs on the GL thread, where the renderer's GL calls belong, and it
            // is queued before the superclass handles the destruction.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.clearCache();
                }
            });
        }
        super.surfaceDestroyed(holder);
    }

    @Override
    public void setEGLConfigChooser(final int red, final int green, final int blue, final int alpha,
                                    final int depth, final int stencil) {
        // The requested sizes only feed the fallback chooser, because the view's own choice is
        // tried first.
        super.setEGLConfigChooser(new EGLConfigChooser() {
            @Override
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                EGLConfig config = null;
                // Only a subclass that also implements ConfigChooser gets its chooseConfig2
                // called; a null result from it falls through to the sizes.
                if (BaseGLSurfaceView.this instanceof ConfigChooser) {
                    config = ((ConfigChooser) BaseGLSurfaceView.this).chooseConfig2(egl, display);
                }
                if (config == null) {
                    // Samples is 0 here, so EGL_SAMPLES is left out of the request.
                    config = new EglConfigChooser(red, green, blue, alpha, depth, stencil, 0).chooseConfig(egl, display);
                }
                return config;
            }
        });
    }

    /**
     * Chooses a config with exactly the given colour sizes and at least the given depth, stencil
     * and (when above 0) samples; null when the display has none.
     */
    public static class EglConfigChooser {
        /**
         * Holds the sizes in ATTRIBUTES order: red, green, blue, alpha, depth, stencil, then
         * samples at index 6.
         */
        private final int[] sizes;

        public EglConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil, int samples) {
            sizes = new int[]{red, green, blue, alpha, depth, stencil, samples};
        }

        private static final int[] ATTRIBUTES = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
                EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_SAMPLES};

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // Samples is added only when above 0. For example, samples 4 gives 7 pairs and a spec
            // of 15 ints, while samples 0 gives 6 pairs and 13 ints.
            int count = sizes[6] > 0 ? 7 : 6;
            int[] spec = new int[count * 2 + 1];
            for (int i = 0; i < count; i++) {
                spec[i * 2] = ATTRIBUTES[i];
                spec[i * 2 + 1] = sizes[i];
            }
            spec[count * 2] = EGL10.EGL_NONE;
            int[] found = new int[1];
            // This first call passes a null array, so it only counts the matching configs; no
            // match or a failed call yields null.
            if (!egl.eglChooseConfig(display, spec, null, 0, found) || found[0] <= 0) {
                return null;
            }
            EGLConfig[] configs = new EGLConfig[found[0]];
            if (!egl.eglChooseConfig(display, spec, configs, configs.length, found)) {
                return null;
            }
            int[] value = new int[1];
            // eglChooseConfig also returns configs that are larger than requested, so this loop
            // keeps the first config whose colour sizes are exact. For example, a 5-6-5-0 request
            // skips an 8-8-8-8 config.
            for (EGLConfig config : configs) {
                boolean fits = config != null;
                for (int i = 0; fits && i < count; i++) {
                    // Indices 0 to 3 (the colour and alpha sizes) must match exactly, and depth,
                    // stencil and samples need only reach the request; a failed attribute query
                    // rejects the config.
                    fits = egl.eglGetConfigAttrib(display, config, ATTRIBUTES[i], value)
                            && (i < 4 ? value[0] == sizes[i] : value[0] >= sizes[i]);
                }
                if (fits) {
                    return config;
                }
            }
            return null;
        }
    }
}
