package com.ixrator.psengine;

// Runs native callback for event triggering.
final class NativeEventRunnable implements Runnable {

    // Native engine parent reference.
    private PSEngineGLSurface surface;
    // Native callback parameters.
    private int param2;
    private int param1;
    private int event;

    // Constructor of the Runnable.
    NativeEventRunnable(PSEngineGLSurface parent, int event, int param1, int param2) {
        // Set native engine parent reference.
        surface = parent;
        // Set native callback parameters.
        this.event = event;
        // Values are kept as given and passed to nativeEvent in the same order: event, param1,
        // param2.
        this.param1 = param1;
        this.param2 = param2;
    }

    // Passes the event to the native code.
    public void run() {
        // Native callback.
        PSEngineGLSurface.nativeEvent(event, param1, param2);
    }
}
