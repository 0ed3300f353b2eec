/*
 * Collects the settings for one image load and hands them to the view in a single call. The
 * setters only fill fields, and execute passes their current values to CropImageView.load along
 * with the listener. Without the setters, rect stays null, which means the default frame, and
 * autoZoom stays false.
 */
package com.valrivex.loveframes.cropimgViewLove;

import android.graphics.RectF;
import android.net.Uri;

import com.valrivex.loveframes.cropimgViewLove.callback.CropLoadListener;

/** Loads an image into a CropImageView, optionally with a starting frame. */
public class CropLoadRequest {
    private final CropImageView view;
    private final Uri uri;
    private RectF rect;
    private boolean autoZoom;

    /**
     * The constructor is package-private, so only code in this package can create a request.
     */
    CropLoadRequest(CropImageView view, Uri uri) {
        this.view = view;
        this.uri = uri;
    }

    /** Starting frame in source pixels (as getActualCropRect gives it); null for the default. */
    public void setRect(RectF rect) {
        this.rect = rect;
    }

    /** True scales the image up to fill the view; false shows it at most at its own size. */
    public void setAutoZoom(boolean autoZoom) {
        this.autoZoom = autoZoom;
    }

    /**
     * The values are read at the moment of the call, so setters called after execute do not change
     * that load.
     */
    public void execute(CropLoadListener listener) {
        view.load(uri, rect, autoZoom, listener);
    }
}
