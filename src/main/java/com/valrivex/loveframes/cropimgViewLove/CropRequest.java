/*
 * Turns the view's current frame and rotation into a new cropped bitmap. execute reads the frame
 * and angle on the calling thread, then decodes, cuts and rotates on a background thread. The
 * result or the error is always handed to the listener through CropImageView.runOnMain. The source
 * bitmap is recycled once a separate cropped bitmap exists.
 */
package com.valrivex.loveframes.cropimgViewLove;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;

import com.valrivex.loveframes.cropimgViewLove.callback.BitmapCropListener;

/** Crops an image to a CropImageView's current frame and rotation, off the main thread. */
public class CropRequest {
    private final CropImageView view;
    private final Uri uri;

    CropRequest(CropImageView view, Uri uri) {
        this.view = view;
        this.uri = uri;
    }

    public void execute(final BitmapCropListener listener) {
        // The frame and angle are captured before the thread switch, so later edits in the view do
        // not affect a crop already running.
        final RectF rect = view.getActualCropRect();
        final int angle = view.getAngle();
        CropImageView.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null frame is thrown here rather than returned, so it reaches the listener
                    // through the same failure path as decode errors.
                    if (rect == null) {
                        throw new IllegalStateException("No image is loaded");
                    }
                    final Bitmap cropped = crop(rect, angle);
                    CropImageView.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBitmapCropped(cropped);
                        }
                    });
                } catch (final Exception | OutOfMemoryError e) {
                    CropImageView.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCropFailed(e);
                        }
                    });
                }
            }
        });
    }

    private Bitmap crop(RectF rect, int angle) throws java.io.IOException {
        int[] sample = new int[1];
        // decode writes a factor into sample[0], and the frame, given in source pixels, is divided
        // by that factor to land in the decoded bitmap's pixels.
        Bitmap source = CropImageView.decode(view.getContext(), uri, CropImageView.MAX_CROP_SIDE, sample);
        // For example, with sample 2, a frame left of 801 becomes round(400.5) = 401. Negative
        // results are clamped to 0.
        int left = Math.max(0, Math.round(rect.left / sample[0]));
        int top = Math.max(0, Math.round(rect.top / sample[0]));
        // One side for both keeps the square frame square after rounding.
        int side = Math.round(Math.min(rect.width(), rect.height()) / sample[0]);
        // The side is capped so the square fits inside the decoded bitmap from (left, top), and
        // floored at 1, because createBitmap rejects a zero size. For example, in a 1000x800
        // bitmap with left 300 and top 500, the side is at most min(700, 300) = 300.
        side = Math.max(1, Math.min(side, Math.min(source.getWidth() - left, source.getHeight() - top)));
        Matrix rotation = new Matrix();
        rotation.postRotate(angle);
        Bitmap cropped = Bitmap.createBitmap(source, left, top, side, side, rotation, true);
        // createBitmap can hand back the source bitmap itself when nothing changes, so recycling
        // it then would ruin the result.
        if (cropped != source) {
            source.recycle();
        }
        return cropped;
    }
}
