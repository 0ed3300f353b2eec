/*
 * Keeps a single android.hardware.Camera for the whole app behind a lazily made singleton.
 * tryOpenCamera must come first; startPreview then feeds the open camera into a SurfaceTexture and
 * records the preview size that callers read back, and stopCamera releases it. Every method locks
 * the one instance, so calls from different threads run one at a time.
 */
package com.valrivex.loveframes.camerarender;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;

/** The app's one open android.hardware.Camera: opened by facing, previewing into a texture. */
public class CameraManager {
    public interface CameraOpenCallback {
        void onCameraOpened();
    }

    private static CameraManager instance;
    private Camera camera;
    private boolean previewing;
    private int previewWidth, previewHeight;

    public static synchronized CameraManager getInstance() {
        // The instance is made on first use, and the synchronized method keeps two threads from
        // making two.
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /**
     * Closes any open camera, then opens the first one facing the given way
     * (Camera.CameraInfo.CAMERA_FACING_*) and tells the callback.
     */
    public synchronized void tryOpenCamera(CameraOpenCallback callback, int facing) {
        // Only one camera is held, so any open one is released before another opens.
        stopCamera();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    // Camera.open throws a RuntimeException when the camera is in use or cannot be
                    // reached.
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    Log.e("CameraManager", "cannot open camera " + id, e);
                    // On failure the callback is not called and no camera stays open; the same
                    // holds when no camera faces the given way.
                    return;
                }
                callback.onCameraOpened();
                return;
            }
        }
    }

    /** Streams the open camera's preview into the texture; the preview size is read here. */
    public synchronized void startPreview(SurfaceTexture texture) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            Log.e("CameraManager", "cannot preview", e);
            return;
        }
        // The size is read from the camera's parameters after the texture is set, so it matches
        // the stream that starts next.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera.startPreview();
        previewing = true;
    }

    public synchronized boolean isPreviewing() {
        return previewing;
    }

    public synchronized int getPreviewWidth() {
        return previewWidth;
    }

    public synchronized int getPreviewHeight() {
        return previewHeight;
    }

    /** Stops the preview and releases the camera, if one is open. */
    public synchronized void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // previewing is reset even when no camera was open.
        previewing = false;
    }

    public synchronized Camera getCamera() {
        // This is the live object, not a copy; after stopCamera it has been released and this
        // returns null.
        return camera;
    }
}
