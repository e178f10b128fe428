package com.ixrator.opengl;

/**
 * What BaseGLSurfaceView's GL thread calls: initialize when the surface is created, resize when
 * it changes, render each frame and clearCache when the surface is destroyed.
 */
public interface SurfaceRenderer {
    void initialize();

    void resize(int width, int height);

    void render();

    void clearCache();
}
