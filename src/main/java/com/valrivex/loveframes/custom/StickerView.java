/*
 * Draws one sticker bitmap through a matrix and lets the user edit that matrix by touch. The first
 * layout with a non-zero width places the sticker once, and after that only touches change the
 * matrix. A touch that starts inside the sticker's mapped bounds makes it the only active sticker
 * among its siblings. Moves then translate it with one finger or scale it about the fingers'
 * midpoint with two. lastX, lastY and lastSpan carry positions between events, so each move
 * applies only the change since the last one.
 */
package com.valrivex.loveframes.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A bitmap sticker over the collage editor. One finger moves it, two fingers scale it; while
 * active it shows a frame. Touches outside the sticker pass through to the views below.
 */
public class StickerView extends View {
    private final Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean active = true;
    /**
     * Once placement has happened, later size changes do not reset the user's position and scale.
     */
    private boolean placed;
    private float lastX;
    private float lastY;
    private float lastSpan;

    public StickerView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(Color.WHITE);
    }

    /** Shows or hides the frame around the sticker. */
    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    /** The sticker's bounds in this view. */
    private RectF getStickerBounds() {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // mapRect gives the axis-aligned box of the transformed bitmap, used both for the frame
        // and for hit-testing.
        matrix.mapRect(rect);
        return rect;
    }

    /** The sticker layer is the square editor canvas, as wide as the editor. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored, so the view is always square at the width it is offered.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!placed && w > 0) {
            // A new sticker takes a third of the editor's width, at its centre.
            float scale = w / 3f / bitmap.getWidth();
            matrix.setScale(scale, scale);
            matrix.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
            placed = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, matrix, null);
        if (active) {
            canvas.drawRect(getStickerBounds(), framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!getStickerBounds().contains(event.getX(), event.getY())) {
                    // Returning false on DOWN means this view receives none of the gesture's later
                    // events, so they go to views below it.
                    return false;
                }
                ViewGroup parent = (ViewGroup) getParent();
                // Every sibling sticker, this one included, loses its frame first, then only this
                // one is set active, so exactly one frame shows among the siblings.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    if (parent.getChildAt(i) instanceof StickerView) {
                        ((StickerView) parent.getChildAt(i)).setActive(false);
                    }
                }
                setActive(true);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The span is taken when the second finger lands, so the first two-finger move
                // scales by the change since then.
                lastSpan = span(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = span(event);
                    // The scale is relative to the previous move, and postScale compounds it. For
                    // example, a span going from 100 to 110 multiplies the size by 1.1 about the
                    // midpoint of the fingers.
                    float scale = span / lastSpan;
                    matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    lastSpan = span;
                } else {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The saved point is moved to the finger that stays, so the next one-finger move
                // does not jump by the distance between the fingers.
                int kept = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(kept);
                lastY = event.getY(kept);
                // The early return skips the update below, which would read pointer 0, the pointer
                // that may be the one lifting.
                return true;
            default:
                break;
        }
        // DOWN, POINTER_DOWN and MOVE all end here and save pointer 0's position for the next
        // translation.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private static float span(MotionEvent event) {
        // The floor of 1 keeps the span from being zero, so the scale ratio never divides by zero.
        return Math.max(1, (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)));
    }
}
