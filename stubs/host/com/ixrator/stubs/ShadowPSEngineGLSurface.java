/*
 * Stand-in for the native engine library's input part (the game itself is not here), as a
 * Robolectric shadow of PSEngineGLSurface's natives: it keeps the events in arrival order.
 */
package com.ixrator.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(className = "com.ixrator.psengine.PSEngineGLSurface")
public class ShadowPSEngineGLSurface extends ShadowGLSurfaceView {
    /** {event, param1, param2} each. */
    public static final List<int[]> events = Collections.synchronizedList(new ArrayList<>());
    /** {code, value1, value2, value3} each. */
    public static final List<float[]> floatEvents = Collections.synchronizedList(new ArrayList<>());

    public static void reset() {
        events.clear();
        floatEvents.clear();
    }

    @Implementation
    protected static void nativeEvent(int event, int param1, int param2) {
        events.add(new int[]{event, param1, param2});
    }

    @Implementation
    protected static void nativeFloatEvent(int event, float param1, float param2, float param3) {
        floatEvents.add(new float[]{event, param1, param2, param3});
    }
}
