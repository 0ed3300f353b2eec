/*
 * Feeds camera preview frames through a CGEFrameRenderer on the GL thread. setup creates a texture
 * with a SurfaceTexture on it, makes a 500 by 500 offscreen surface current and configures the CGE
 * renderer. The camera methods then open a camera and start its preview into that SurfaceTexture.
 * Each new frame calls requestRender, drawFrame latches the frame and runs the CGE processing, and
 * applyViewport draws the result into a target's viewport.
 */
package com.valrivex.loveframes.camerarender;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;

import org.wysaid.nativePort.CGEFrameRenderer;

import opengl.common.util.TextureUtils;

public class CameraGLRenderer extends BaseRenderer implements SurfaceTexture.OnFrameAvailableListener {
    private SurfaceTexture surfaceTexture;
    private CGEFrameRenderer frameRenderer;
    private int textureId;
    private RenderTarget fakeTarget;
    private float[] transformMatrix = new float[16];

    @Override
    public void setup() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);

        // The texture must exist before createSurfaceTexture, because the SurfaceTexture is built
        // on this id.
        textureId = TextureUtils.createTextureId();
        createSurfaceTexture();
        fakeTarget = new RenderTarget(500, 500);
        createSurface(fakeTarget);
        // The offscreen surface is made current before the CGE renderer is created and
        // initialised, so its GL calls have a context.
        EGL14.eglMakeCurrent(eglDisplay, fakeTarget.eglSurface, fakeTarget.eglSurface, eglContext);
        frameRenderer = new CGEFrameRenderer();
        frameRenderer.init(500, 500, 500, 500);
        // The rotation is in radians: 90 / 180 × π = π/2, about 1.5708, a quarter turn of the
        // source.
        frameRenderer.setSrcRotation(90.0f / 180.f * (float) Math.PI);
        // A y scale of -1 flips the source vertically, and the render flip below does the same for
        // the output.
        frameRenderer.setSrcFlipScale(1.0f, -1.0f);
        frameRenderer.setRenderFlipScale(1.0f, -1.0f);
    }

    @Override
    public void release() {
        // After this, frameRenderer is null. drawFrame and applyViewport must not run until setup
        // is called again. The camera's SurfaceTexture and setup's offscreen surface go with it.
        frameRenderer.release();
        frameRenderer = null;
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        textureId = 0;
        surfaceTexture.release();
        EGL14.eglDestroySurface(eglDisplay, fakeTarget.eglSurface);
    }

    @Override
    public void applyViewport(RenderTarget target) {
        RenderTarget.Viewport viewport = target.getViewport();
        frameRenderer.render(viewport.x, viewport.y, viewport.width, viewport.height);

    }

    @Override
    public void drawFrame() {
        // updateTexImage latches the newest camera frame into textureId and must run on the thread
        // whose context owns that texture. getTransformMatrix then gives the 4 by 4 texture
        // transform for that same frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transformMatrix);
        frameRenderer.update(textureId, transformMatrix);
        frameRenderer.runProc();

        //unbind
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    public CameraManager getCameraManager() {
        return CameraManager.getInstance();
    }

    public void createSurfaceTexture() {
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
    }


    public void openFrontCamera() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                getCameraManager().tryOpenCamera(new CameraManager.CameraOpenCallback() {
                    @Override
                    public void onCameraOpened() {

                        Log.i("GLRenderer", "tryOpenCamera OK...");
                    }
                }, 1);
                // The preview is started only once. srcResize then gives CGE the preview size so
                // that its source matches the camera frames.
                if (!getCameraManager().isPreviewing()) {
                    getCameraManager().startPreview(surfaceTexture);
                    frameRenderer.srcResize(getCameraManager().getPreviewWidth(), getCameraManager().getPreviewHeight());
                }
                requestRender();
            }
        });
    }

    public void openBackCamera() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                getCameraManager().tryOpenCamera(new CameraManager.CameraOpenCallback() {
                    @Override
                    public void onCameraOpened() {
                        Log.i("GLRenderer", "tryOpenCamera OK...");
                    }
                }, 0);
                if (!getCameraManager().isPreviewing()) {
                    getCameraManager().startPreview(surfaceTexture);
                    frameRenderer.srcResize(getCameraManager().getPreviewWidth(), getCameraManager().getPreviewHeight());
                }
                requestRender();
            }
        });
    }

    /**
     * Unlike the open methods, this is not queued, so stopCamera runs on the calling thread.
     */
    public void closeCamera() {
        getCameraManager().stopCamera();
        requestRender();
    }
}
