/*
 * Stand-in for the frame renderer of the CGE image library (org.wysaid.nativePort, native code
 * that no registry serves here). Members as CameraGLRenderer calls them; it keeps the sizes,
 * transforms and texture it is handed and sets the GL viewport, but draws nothing itself.
 */
package org.wysaid.nativePort;

import android.opengl.GLES20;

public class CGEFrameRenderer {
    private int srcWidth, srcHeight, dstWidth, dstHeight;
    private float rotation;
    private final float[] srcFlipScale = {1f, 1f};
    private final float[] renderFlipScale = {1f, 1f};
    private int textureId;
    private float[] transform;

    /** Prepares for frames of srcWidth x srcHeight drawn into dstWidth x dstHeight. */
    public boolean a(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        h(srcWidth, srcHeight);
        this.dstWidth = dstWidth;
        this.dstHeight = dstHeight;
        return true;
    }

    /** Releases the renderer; it takes no frames after this. */
    public void b() {
        textureId = 0;
        transform = null;
    }

    /** The area of the current surface to draw into. */
    public void c(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    /** Draws the last texture handed to i; this stand-in has nothing to draw with. */
    public void d() {
    }

    /** Scale of the output in x and y (-1 mirrors). */
    public void e(float x, float y) {
        renderFlipScale[0] = x;
        renderFlipScale[1] = y;
    }

    /** Scale of the source in x and y (-1 mirrors). */
    public void f(float x, float y) {
        srcFlipScale[0] = x;
        srcFlipScale[1] = y;
    }

    /** Rotation of the source, in radians. */
    public void g(float radians) {
        rotation = radians;
    }

    /** Size of the source frames. */
    public void h(int width, int height) {
        srcWidth = width;
        srcHeight = height;
    }

    /** The external texture holding the newest frame, with its texture transform. */
    public void i(int textureId, float[] transform) {
        this.textureId = textureId;
        this.transform = transform;
    }
}
