/*
 * Robolectric tests that start the game through launchGame and then feed the engine's surface,
 * handler, sensor listener, audio slots and config chooser. They judge the results by what the
 * shadow classes record in their static lists (events, floatEvents, calls, exitedSlots). resetHost
 * clears those lists before each test, so each expected array counts only that test's own input.
 * Input reaches the lists from another thread, so the tests poll with waitFor rather than read at
 * once. launchGame must come first, because it mounts storage, places the expansion file and sizes
 * the display.
 */
package com.ixrator.psengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrator.stubs.ShadowNativeHelper;
import com.ixrator.stubs.ShadowPSEngineGLSurface;
import com.ixrator.stubs.ShadowPSEngineRenderer;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EngineTest extends EngineTestBase {

    @Test
    public void keysTouchesAndTrackballReachTheEngineAsEventCodes() throws Exception {
        // Six inputs go in but only five entries are expected, so one of the three keys gives no
        // event; the expected array has two key entries ahead of the touches.
        PSEngine engine = launchGame();
        PSEngineGLSurface surface = engine.glSurface;
        surface.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        surface.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        surface.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // Touch positions are truncated to whole numbers: x 12.7 arrives as 12, not 13.
        surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12.7f, 30f, 0));
        surface.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 14f, 31f, 0));
        // Trackball motion is scaled by ten with the fraction dropped: 0.25 gives 2 and -0.5 gives
        // -5, under event code 3.
        surface.onTrackballEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 0.25f, -0.5f, 0));

        waitFor(() -> ShadowPSEngineGLSurface.events.size() >= 5);
        // Once five events are in, the short sleep gives a late sixth event time to arrive, so an
        // extra event makes the array comparison fail instead of slipping past.
        Thread.sleep(50);
        int[][] expected = {{4, 10, 0}, {5, 0, 0}, {0, 12, 30}, {1, 14, 31}, {3, 2, -5}};
        assertArrayEquals(expected, ShadowPSEngineGLSurface.events.toArray(new int[0][]));
    }

    /**
     * Builds a MotionEvent with one pointer per x,y pair in xy, with pointer ids running from 0;
     * an odd value left over at the end is ignored because the length is halved.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerGestureEndsAsSpreadOrPinch() throws Exception {
        PSEngineGLSurface surface = launchGame().glSurface;
        // Pointer index 1 goes in the action's index bits, so these two actions stand for the
        // second finger going down and up.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Each round starts the fingers 20 apart (100 and 120) and moves them to 90 and end: 200
        // leaves them 110 apart, a spread, and 105 leaves them 15 apart, a pinch.
        for (float end : new float[]{200f, 105f}) {
            surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100f, 100f));
            surface.onTouchEvent(touch(secondDown, 100f, 100f, 120f, 100f));
            // Movement is not forwarded: the move returns false and adds no event.
            assertFalse(surface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 90f, 100f, end, 100f)));
            surface.onTouchEvent(touch(secondUp, 90f, 100f, end, 100f));
            surface.onTouchEvent(touch(MotionEvent.ACTION_UP, 90f, 100f));
        }
        waitFor(() -> ShadowPSEngineGLSurface.events.size() >= 6);
        // Each round yields three events: down, second finger down, and the gesture's end code at
        // the first finger's position 90,100, which is 9 after the spread and 10 after the pinch.
        int[][] expected = {{0, 100, 100}, {8, 100, 100}, {9, 90, 100}, {0, 100, 100}, {8, 100, 100}, {10, 90, 100}};
        assertArrayEquals(expected, ShadowPSEngineGLSurface.events.toArray(new int[0][]));
    }

    @Test
    public void queuedEngineRequestReachesEngineHandlerAndStopsRendering() throws Exception {
        PSEngine engine = launchGame();
        // The accelerometer is added before the request is handled, so there is a sensor for the
        // engine to register on.
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        // Request code 4 with argument 1 is queued for the renderer; the frame hands it over, and
        // idling the main looper lets the engine's handler act on it.
        ShadowPSEngineRenderer.queueRequest(engine.nativeHelper, 4, 1, null);
        frame(engine);
        assertTrue(shadowOf(sensors).hasListener(engine, accelerometer));
        assertEquals(-1, engine.nativeHelper.glMode);
        // After two frames the calls list holds only one render, so one of the two frames draws
        // nothing.
        frame(engine);
        assertEquals(Arrays.asList("render"), ShadowPSEngineRenderer.calls);

        engine.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{1.5f, -2f, 9.8f}).build());
        // A sensor reading reaches the engine as a float event that starts with the sensor type
        // and is followed by its three values.
        waitFor(() -> ShadowPSEngineGLSurface.floatEvents.size() == 1);
        assertArrayEquals(new float[]{Sensor.TYPE_ACCELEROMETER, 1.5f, -2f, 9.8f},
                ShadowPSEngineGLSurface.floatEvents.get(0), 0f);

        // The same code 4 sent with argument 0 removes the listener, the opposite of argument 1.
        send(engine, 4, 0);
        assertFalse(shadowOf(sensors).hasListener(engine));
    }

    @Test
    public void slotWithStreamPlaysToItsEndAndIsTornDown() throws Exception {
        PSEngine engine = launchGame();
        // Slot 2 gets a 30000-byte stream and slot 3 gets none; both are marked active, but only
        // slot 2 is marked playing.
        AudioSlot played = engine.nativeHelper.slots[2];
        AudioSlot silent = engine.nativeHelper.slots[3];
        ShadowNativeHelper.giveStream(2, 2, 16, 22050, new byte[30000]);
        played.playing.set(true);
        played.active.set(true);
        silent.active.set(true);

        // Both slots go inactive. The played slot ends after its whole stream, so its pendingMark
        // equals the 30000 bytes, its track is set to null, and it alone appears in exitedSlots;
        // the silent slot ends with no such report.
        waitFor(() -> !played.active.get() && !silent.active.get());
        assertTrue(played.finished.get());
        assertNull(played.track);
        assertEquals(30000, played.pendingMark);
        assertEquals(Arrays.asList(2), ShadowNativeHelper.exitedSlots);
    }

    @Test
    public void pausedActivityHoldsTheAudioUntilItResumes() throws Exception {
        PSEngine engine = launchGame();
        // The activity is paused before the slot starts, and the slot is still active 100 ms
        // later, so playback is held while paused.
        controller.pause();
        Thread.sleep(50);
        AudioSlot slot = engine.nativeHelper.slots[0];
        ShadowNativeHelper.giveStream(0, 1, 8, 8000, new byte[100]);
        slot.playing.set(true);
        slot.active.set(true);
        Thread.sleep(100);
        assertTrue(slot.active.get());

        controller.resume();
        // Only after resume does the slot run through its 100 bytes and go inactive.
        waitFor(() -> !slot.active.get());
    }

    @Test
    public void lowMemoryLeadsToOneNativeLowMemoryBeforeTheNextFrame() throws Exception {
        PSEngine engine = launchGame();
        // The two frames after onLowMemory record lowMemory once, ahead of the first render, and
        // not again before the second render.
        engine.onLowMemory();
        frame(engine);
        frame(engine);
        assertEquals(Arrays.asList("lowMemory", "render", "render"), ShadowPSEngineRenderer.calls);
    }

    /** A config with its red, green, blue, alpha, depth and stencil sizes. */
    private static final class Config extends EGLConfig {
        final int[] sizes;

        Config(int... sizes) {
            this.sizes = sizes;
        }
    }

    /**
     * Its order matches the Config constructor's arguments: eglGetConfigAttrib finds an
     * attribute's index here and reads the same index of sizes.
     */
    private static final int[] ATTRIBUTES = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
            EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE};

    /**
     * An EGL of the test's own that offers the given configs and answers their sizes. It touches
     * none of EGL10's object constants, whose initializer needs native EGL.
     */
    private static final class FakeEgl implements EGL10 {
        private final Config[] offered;

        FakeEgl(Config... offered) {
            this.offered = offered;
        }

        /**
         * The spec is ignored, so the chooser's own filtering is what gets tested. Up to size
         * configs are copied, and the full offered count is always reported, so a caller can pass
         * null configs first to learn the count and then ask again with an array.
         */
        public boolean eglChooseConfig(EGLDisplay display, int[] spec, EGLConfig[] configs, int size, int[] count) {
            if (configs != null) {
                System.arraycopy(offered, 0, configs, 0, Math.min(size, offered.length));
            }
            count[0] = offered.length;
            return true;
        }

        /**
         * Answers only the six attributes in ATTRIBUTES; for any other it returns false and leaves
         * value untouched.
         */
        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            for (int i = 0; i < ATTRIBUTES.length; i++) {
                if (ATTRIBUTES[i] == attribute) {
                    value[0] = ((Config) config).sizes[i];
                    return true;
                }
            }
            return false;
        }

        /**
         * Every EGL call the chooser should not need throws this, so a chooser that reaches one
         * fails the test.
         */
        private static UnsupportedOperationException unused() {
            return new UnsupportedOperationException();
        }

        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw unused(); }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { throw unused(); }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { throw unused(); }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw unused(); }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { throw unused(); }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { throw unused(); }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { throw unused(); }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] n) { throw unused(); }
        public EGLContext eglGetCurrentContext() { throw unused(); }
        public EGLDisplay eglGetCurrentDisplay() { throw unused(); }
        public EGLSurface eglGetCurrentSurface(int which) { throw unused(); }
        public EGLDisplay eglGetDisplay(Object id) { throw unused(); }
        public int eglGetError() { throw unused(); }
        public boolean eglInitialize(EGLDisplay d, int[] version) { throw unused(); }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { throw unused(); }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw unused(); }
        public String eglQueryString(EGLDisplay d, int name) { throw unused(); }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw unused(); }
        public boolean eglReleaseThread() { throw unused(); }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { throw unused(); }
        public boolean eglTerminate(EGLDisplay d) { throw unused(); }
        public boolean eglWaitGL() { throw unused(); }
        public boolean eglWaitNative(int engine, Object target) { throw unused(); }
    }

    @Test
    public void configChooserTakesTrueColourElse565WithDepthAndStencil() throws Exception {
        // mEGLConfigChooser is GLSurfaceView's private field for the chooser set on the surface; a
        // null display is passed because FakeEgl ignores it.
        GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(launchGame().glSurface, "mEGLConfigChooser");
        Config trueColour = new Config(8, 8, 8, 0, 24, 4);
        Config shallow565 = new Config(5, 6, 5, 0, 8, 4);
        Config deep565 = new Config(5, 6, 5, 0, 24, 8);
        Config withAlpha = new Config(8, 8, 8, 8, 16, 4);
        // trueColour wins though listed second, so 8-8-8 colour is preferred over 565.
        assertSame(trueColour, chooser.chooseConfig(new FakeEgl(deep565, trueColour), null));
        // withAlpha is passed over for its alpha and shallow565 for its 8-bit depth, which leaves
        // deep565.
        assertSame(deep565, chooser.chooseConfig(new FakeEgl(withAlpha, shallow565, deep565), null));
        // No true-colour config is offered and the last 565 has depth 16 and no stencil, so none
        // qualifies and the chooser returns null.
        assertNull(chooser.chooseConfig(new FakeEgl(withAlpha, shallow565, new Config(5, 6, 5, 0, 16, 0)), null));
    }
}
