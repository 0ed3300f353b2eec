/*
 * Tells the caller of a CropLoadRequest whether its image was loaded or failed.
 */
package com.valrivex.loveframes.cropimgViewLove.callback;

/** Outcome of a CropLoadRequest, delivered on the main thread. */
public interface CropLoadListener {
    void onLoadComplete();

    void onLoadFailed(Throwable e);
}
