/*
 * Lets an image be pinched between its fitted size and five times that size, and panned while
 * zoomed. A ScaleGestureDetector drives the zoom, and onTouchEvent adds the panning. Both edit one
 * zoomMatrix that is shown only in MATRIX scale type. Leaving the zoom at 1 returns the view to
 * FIT_CENTER, and the next pinch then starts again from the fitted matrix. The total zoom lives in
 * the zoom field, kept between 1 and MAX_ZOOM.
 */
package com.valrivex.loveframes.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that shows its image fitted and lets the user pinch it larger (up to five
 * times) and drag it while zoomed. Pinching back to the fitted size fits it again.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 5f;

    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so that zoom times factor stays within 1 to 5. For
                // example, at zoom 4 a factor of 1.5 is cut to 1.25, which gives exactly 5.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                if (getScaleType() != ScaleType.MATRIX) {
                    // Zoom starts from the fitted image.
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                zoom *= factor;
                // The small tolerance snaps float rounding near the fitted size back to exactly 1.
                // Switching to FIT_CENTER drops any pan, and zoomMatrix is rebuilt on the next
                // pinch.
                if (zoom <= 1.001f) {
                    zoom = 1f;
                    setScaleType(ScaleType.FIT_CENTER);
                    return true;
                }
                // Scaling about the gesture's focus keeps the point between the fingers still on
                // screen.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(zoomMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Panning applies only while zoomed and not in the middle of a pinch, so the scale
        // gesture's finger motion is not also applied as a translation.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()
                && getScaleType() == ScaleType.MATRIX) {
            zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(zoomMatrix);
        }
        // The last position is saved on every event, so the first move after DOWN starts from a
        // zero delta.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
