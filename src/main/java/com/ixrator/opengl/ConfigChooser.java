package com.ixrator.opengl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A view's own EGL config choice, tried by BaseGLSurfaceView before the requested sizes.
 */
public interface ConfigChooser {
    EGLConfig chooseConfig2(EGL10 egl, EGLDisplay display);
}
