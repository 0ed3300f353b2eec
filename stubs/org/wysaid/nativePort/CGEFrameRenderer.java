/*
 * Stand-in for the frame renderer of the CGE image library (org.wysaid.nativePort, native code
 * that no registry serves here). Members as CameraGLRenderer calls them; with no native renderer
 * behind it, it sets the GL viewport it is given and draws nothing.
 */
package org.wysaid.nativePort;

import android.opengl.GLES20;

public class CGEFrameRenderer {

    /** Prepares for frames of srcWidth x srcHeight drawn into dstWidth x dstHeight. */
    public void init(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
    }

    /** Releases the renderer; it takes no frames after this. */
    public void release() {
    }

    /** Draws the result into this area of the current surface. */
    public void render(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    /** Processes the last texture handed to update. */
    public void runProc() {
    }

    /** Scale of the output in x and y (-1 mirrors). */
    public void setRenderFlipScale(float x, float y) {
    }

    /** Scale of the source in x and y (-1 mirrors). */
    public void setSrcFlipScale(float x, float y) {
    }

    /** Rotation of the source, in radians. */
    public void setSrcRotation(float radians) {
    }

    /** Size of the source frames. */
    public void srcResize(int width, int height) {
    }

    /** The external texture holding the newest frame, with its texture transform. */
    public void update(int textureId, float[] transform) {
    }
}
