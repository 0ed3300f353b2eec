/*
 * Describes a place to render: either an offscreen target that has only a size, or one tied to an
 * Android Surface. Each target also has a mutable viewport rectangle and an EGL surface that
 * starts as EGL_NO_SURFACE.
 */
package com.valrivex.loveframes.camerarender;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

public class RenderTarget {


    public static class Viewport {
        public int x, y, width, height;
    }

    protected final int kind;
    protected EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    protected Viewport viewport = new Viewport();

    protected Object window;

    public RenderTarget(int w, int h) {
        setBounds(0, 0, w, h);
        window = null;
        // kind is 1 for offscreen targets and 0 for Surface-backed ones.
        kind = 1;
    }

    public RenderTarget(Surface window, int width, int height) {
        this(window, 0, 0, width, height);
    }

    public RenderTarget(Surface window, int x, int y, int width, int height) {
        setBounds(x, y, width, height);
        this.window = window;
        kind = 0;
    }

    /**
     * Returns the live Viewport object, so later setBounds calls show through the returned
     * reference.
     */
    public Viewport getViewport() {
        return viewport;
    }

    public void setBounds(int x, int y, int width, int height) {
        viewport.x = x;
        viewport.y = y;
        viewport.width = width;
        viewport.height = height;
    }


}
