/*
 * Base for stickers: subclasses supply the size and content in their own coordinates, and the
 * shared matrix maps those to view coordinates for drawing, for hit tests and for the border that
 * StickerView draws.
 */
package com.valrivex.loveframes.StickerViewPIP;

import android.graphics.Canvas;
import android.graphics.Matrix;

/** A sticker placed on a StickerView: its content and the matrix that places it there. */
public abstract class StickerItem {
    private final Matrix matrix = new Matrix();

    public Matrix getMatrix() {
        return matrix;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /** Draws the content in its own coordinates, 0..getWidth() x 0..getHeight(). */
    protected abstract void drawContent(Canvas canvas);

    public void draw(Canvas canvas) {
        // save and restore keep this sticker's matrix out of the canvas state that later stickers
        // and the border are drawn with.
        canvas.save();
        canvas.concat(matrix);
        drawContent(canvas);
        canvas.restore();
    }

    /** The four corners in view coordinates: left-top, right-top, right-bottom, left-bottom. */
    public float[] getMappedCorners() {
        // These are x, y pairs; mapPoints rewrites them in place.
        float[] corners = {0, 0, getWidth(), 0, getWidth(), getHeight(), 0, getHeight()};
        matrix.mapPoints(corners);
        return corners;
    }

    public float[] getMappedCenter() {
        float[] center = {getWidth() / 2f, getHeight() / 2f};
        matrix.mapPoints(center);
        return center;
    }

    /** True when the view point (x, y) falls on the sticker. */
    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        // A matrix with zero scale cannot be inverted, so such a sticker is never hit.
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        // Edges count as inside, so a point exactly on the border is a hit.
        return point[0] >= 0 && point[1] >= 0 && point[0] <= getWidth() && point[1] <= getHeight();
    }
}
