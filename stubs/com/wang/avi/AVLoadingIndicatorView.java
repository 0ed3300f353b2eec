/*
 * Stand-in for the AVLoadingIndicatorView library (served by no registry here): a plain spinning
 * ring that show() starts and hide() stops.
 */
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean spinning;
    private float angle;

    /**
     * Ignores style and color attributes and is always a white ring; the library draws what XML
     * sets.
     */
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
    }

    public void show() {
        spinning = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        spinning = false;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        oval.set(6, 6, getWidth() - 6, getHeight() - 6);
        canvas.drawArc(oval, angle, 270, false, paint);
        if (spinning) {
            angle = (angle + 10) % 360;
            postInvalidateDelayed(16);
        }
    }
}
