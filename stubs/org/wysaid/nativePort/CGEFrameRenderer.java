/*
 * Stand-in for the frame renderer of the CGE image library (org.wysaid.nativePort, native code
 * that no registry serves here). Members as CameraGLRenderer calls them; with no native renderer
 * behind it, it sets the GL viewport it is given and draws nothing.
 */
package org.wysaid.nativePort;

import android.opengl.GLES20;

public class CGEFrameRenderer {

    /** Prepares for frames of srcWidth x srcHeight drawn into dstWidth x dstHeight. */
    public void a(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
    }

    /** Releases the renderer; it takes no frames after this. */
    public void b() {
    }

    /** The area of the current surface to draw into. */
    public void c(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    /** Draws the last texture handed to i. */
    public void d() {
    }

    /** Scale of the output in x and y (-1 mirrors). */
    public void e(float x, float y) {
    }

    /** Scale of the source in x and y (-1 mirrors). */
    public void f(float x, float y) {
    }

    /** Rotation of the source, in radians. */
    public void g(float radians) {
    }

    /** Size of the source frames. */
    public void h(int width, int height) {
    }

    /** The external texture holding the newest frame, with its texture transform. */
    public void i(int textureId, float[] transform) {
    }
}
