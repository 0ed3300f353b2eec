/*
 * Receives either the bitmap cut out by a CropRequest or the error that stopped it.
 */
package com.valrivex.loveframes.cropimgViewLove.callback;

import android.graphics.Bitmap;

/** Outcome of a CropRequest, delivered on the main thread. */
public interface BitmapCropListener {
    void onBitmapCropped(Bitmap bitmap);

    void onCropFailed(Throwable e);
}
