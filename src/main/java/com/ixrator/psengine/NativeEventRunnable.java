package com.ixrator.psengine;

// Runs native callback for event triggering.
final class NativeEventRunnable implements Runnable {

    // Native engine parent reference.
    private PSEngineGLSurface surface;
    // Native callback parameters.
    private int data2;
    private int data1;
    private int data0;

    // Constructor of the Runnable.
    NativeEventRunnable(PSEngineGLSurface parent, int event, int param1, int param2) {
        // Set native engine parent reference.
        surface = parent;
        // Set native callback parameters.
        data0 = event;
        // Values are kept as given and passed to nativeEvent in the same order: event, param1,
        // param2.
        data1 = param1;
        data2 = param2;
    }

    // Passes the event to the native code.
    public void run() {
        // Native callback.
        PSEngineGLSurface.nativeEvent(data0, data1, data2);
    }
}
