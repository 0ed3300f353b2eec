/*
 * Shows one collage piece and turns touches on it into calls on the editor activity. onDraw masks
 * the photo with an alpha bitmap. onTouchEvent tells a tap from a drag by the system touch slop. A
 * tap opens the activity's pop menu. A drag puts the activity's drag image over the piece, moves
 * it with the finger, and on release asks the activity to swap slots and hide its drag views. The
 * activity is reached through its static instance field, so one must exist while pieces take
 * touches.
 */
package com.valrivex.loveframes.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.valrivex.loveframes.ui.NewPipActLoveFrames;

/**
 * One piece of the collage: its photo, cropped to fill the piece, shows only where the mask is
 * opaque. A tap opens the pop menu for its slot (its tag); a drag onto another piece swaps them.
 */
public class CutImageView extends AppCompatImageView {
    private final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int touchSlop;
    private Bitmap mask;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean dragging;

    public CutImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        // DST_IN keeps the already drawn photo only where the mask has alpha, scaled by that
        // alpha, so transparent mask areas erase the photo.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMaskBitmap(Bitmap mask) {
        this.mask = mask;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mask == null) {
            super.onDraw(canvas);
            return;
        }
        // The offscreen layer confines DST_IN to the photo. Without it, the mask would also cut
        // away whatever was drawn behind this view.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        // A null source rect stretches the whole mask to the view's size, whatever the mask's own
        // dimensions.
        canvas.drawBitmap(mask, null, new Rect(0, 0, getWidth(), getHeight()), maskPaint);
        canvas.restoreToCount(save);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        NewPipActLoveFrames activity = NewPipActLoveFrames.instance;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the drag image moves in screen space,
                // and this view's local coordinates would not follow the finger once it leaves the
                // piece.
                downX = lastX = event.getRawX();
                downY = lastY = event.getRawY();
                dragging = false;
                // Returning true for DOWN is what makes the later MOVE and UP events of the
                // gesture arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // For example, with a slop of 16 px, a finger moved 10 px right and 10 px down
                // (about 14.1 px) is still a tap, while 12 and 12 (about 17 px) starts a drag.
                if (!dragging && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > touchSlop) {
                    dragging = true;
                    startDrag(activity);
                }
                if (dragging) {
                    // The deltas passed are movement since the previous MOVE, not since the touch
                    // went down, so lastX and lastY must be updated after each call.
                    activity.moveDragImage((int) (event.getRawX() - lastX), (int) (event.getRawY() - lastY), event);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    activity.swapSlots(event);
                    activity.hideDragViews();
                } else {
                    // The tag must hold an Integer slot index, or the cast fails. The point is in
                    // this view's local coordinates, unlike the raw ones used for dragging.
                    activity.showPopMenu(this, (int) getTag(), new Point((int) event.getX(), (int) event.getY()));
                }
                return true;
            // A cancelled drag only hides the drag views, with no swap.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    activity.hideDragViews();
                }
                return true;
            default:
                return true;
        }
    }

    /** Shows the drag image over this piece, at its place on screen. */
    private void startDrag(NewPipActLoveFrames activity) {
        // The activity records this piece as the drag source before the drag image is shown.
        activity.selectedSlotView = this;
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        // The drag image is given this piece's size and drawable, so it looks like the piece
        // lifted out of place.
        ViewGroup.LayoutParams params = activity.dragImageView.getLayoutParams();
        params.width = getWidth();
        params.height = getHeight();
        activity.dragImageView.setLayoutParams(params);
        activity.dragImageView.setImageDrawable(getDrawable());
        activity.dragImageView.setX(loc[0]);
        activity.dragImageView.setY(loc[1]);
        activity.dragImageView.setVisibility(VISIBLE);
    }
}
