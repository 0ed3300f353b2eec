/*
 * Wraps a Drawable as a sticker whose own coordinates run from 0 to the intrinsic width and
 * height; StickerItem draws it under the sticker's matrix.
 */
package com.valrivex.loveframes.StickerViewPIP;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** A sticker showing a drawable at its intrinsic size. */
public class DrawableSticker extends StickerItem {
    private final Drawable drawable;

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
        // Bounds are set once, here; the drawable draws into them, and getWidth and getHeight read
        // the same intrinsic sizes.
        drawable.setBounds(0, 0, getWidth(), getHeight());
    }

    @Override
    public int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        drawable.draw(canvas);
    }
}
