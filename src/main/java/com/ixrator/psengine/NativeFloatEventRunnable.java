package com.ixrator.psengine;

// Runs native callback for (float) event triggering.
final class NativeFloatEventRunnable implements Runnable {

    // Native engine parent reference.
    private PSEngineGLSurface surface;
    // Native callback parameters.
    private int code;
    private float floatA;
    private float floatB;
    private float floatC;

    // Constructor of the Runnable.
    NativeFloatEventRunnable(
            PSEngineGLSurface parent, int code,
            float floatA, float floatB, float floatC
    ) {
        // Set native engine parent reference.
        surface = parent;
        // Set native callback parameters.
        this.code = code;
        // Values are kept as given and passed to nativeFloatEvent in the same order: code, then
        // the three floats.
        this.floatA = floatA;
        this.floatB = floatB;
        this.floatC = floatC;
    }

    // Passes the event to the native code.
    public void run() {
        // Native callback.
        PSEngineGLSurface.nativeFloatEvent(code, floatA, floatB, floatC);
    }
}
