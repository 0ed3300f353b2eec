/*
 * Receives the uri a CropSaveRequest wrote to, or the error that stopped the write.
 */
package com.valrivex.loveframes.cropimgViewLove.callback;

import android.net.Uri;

/** Outcome of a CropSaveRequest, delivered on the main thread. */
public interface CropSaveListener {
    void onSaveComplete(Uri uri);

    void onSaveFailed(Throwable e);
}
