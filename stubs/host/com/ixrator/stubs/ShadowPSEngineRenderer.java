/*
 * Stand-in for the native engine library's renderer part (the game itself is not here), as a
 * Robolectric shadow of PSEngineRenderer's natives. It keeps what it receives: nativeInit's
 * arguments, the size, and each call in order. A frame applies the engine request that the host's
 * part queued, as the engine does when it stops for a video.
 */
package com.ixrator.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(className = "com.ixrator.psengine.PSEngineRenderer")
public class ShadowPSEngineRenderer {
    /** nativeInit's arguments, or null before it is called. */
    public static volatile List<Object> initArguments;
    public static volatile int[] size;
    /** "render" and "lowMemory", in the order of the calls. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private static final Queue<Object[]> requests = new ConcurrentLinkedQueue<>();

    public static void reset() {
        initArguments = null;
        size = null;
        calls.clear();
        requests.clear();
    }

    /**
     * The engine, at its next frame, stops running and asks for EngineHandler code mode with
     * state and movie, through the given NativeHelper.
     */
    public static void queueRequest(Object nativeHelper, int mode, int state, Object movie) {
        requests.add(new Object[]{nativeHelper, mode, state, movie});
    }

    @Implementation
    protected static void nativeInit(String assetPath, String libraryPath, String dataPath, String cachePath, String language,
                                     int width, int height, int dpi, int memory, int detectTouches) {
        initArguments = Arrays.asList(assetPath, libraryPath, dataPath, cachePath, language, width, height, dpi, memory,
                detectTouches);
    }

    @Implementation
    protected static void nativeResize(int width, int height) {
        size = new int[]{width, height};
    }

    @Implementation
    protected static void nativeRender() {
        calls.add("render");
        Object[] request = requests.poll();
        if (request != null) {
            ReflectionHelpers.setField(request[0], "glMode", request[1]);
            ReflectionHelpers.setField(request[0], "glState", request[2]);
            ReflectionHelpers.setField(request[0], "movie", request[3]);
            ReflectionHelpers.<AtomicBoolean>getField(request[0], "running").set(false);
        }
    }

    @Implementation
    protected static void nativeLowMemory() {
        calls.add("lowMemory");
    }
}
