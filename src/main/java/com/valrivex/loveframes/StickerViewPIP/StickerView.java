/*
 * Lays stickers over the editor's layers and turns touches into selection, moves, pinches and
 * deletion. Touch handling is a small state machine in mode: ACTION_DOWN picks the touched sticker
 * and sets TAP or DELETE, a move past the slop turns TAP into DRAG, a second finger turns it into
 * ZOOM, and ACTION_UP ends the gesture with the matching listener call. Every move rebuilds the
 * sticker's matrix from downMatrix, its state at the start of the gesture, so changes never pile
 * up. The list order is the drawing order, and hit tests walk it from the end so the sticker on
 * top wins.
 */
package com.valrivex.loveframes.StickerViewPIP;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the editor's image layers as children and draws the stickers over them. The current
 * sticker gets a border and a delete handle at its first corner while the view is unlocked.
 * Touch: a tap clicks a sticker, two taps within the double-tap timeout double-tap it, one finger
 * drags it, two fingers pinch (scale and turn) it, and a tap on the handle deletes it. A touch
 * down on a sticker is always reported, even while locked; while locked nothing moves.
 */
public class StickerView extends RelativeLayout {

    public interface StickerListener {
        void onStickerAdded(StickerItem sticker);

        void onStickerClicked(StickerItem sticker);

        void onStickerDeleted(StickerItem sticker);

        void onStickerDragFinished(StickerItem sticker);

        void onStickerTouchedDown(StickerItem sticker);

        void onStickerZoomFinished(StickerItem sticker);

        void onDoubleTapped(StickerItem sticker);
    }

    /**
     * These are the gesture states held in mode; DELETE means the touch began on the delete
     * handle.
     */
    private static final int NONE = 0, TAP = 1, DRAG = 2, ZOOM = 3, DELETE = 4;

    private final List<StickerItem> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private final int touchSlop;
    /**
     * currentSticker gets the border and handle, touchedSticker is the one the running gesture
     * acts on, and lastTapped with lastTapTime pairs taps into double taps.
     */
    private StickerItem currentSticker, touchedSticker, lastTapped;
    private StickerListener listener;
    private boolean locked, constrained;
    private int mode = NONE;
    private long lastTapTime;
    /**
     * downX, downY and downMatrix hold the gesture's start; startDistance and startAngle hold the
     * two-finger start.
     */
    private float downX, downY, startDistance, startAngle;
    private final Matrix downMatrix = new Matrix();

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // The drawn handle radius is 12 dp, which is 24 px at density 2.
        handleRadius = 12 * getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
        handlePaint.setColor(Color.RED);
    }

    public void setStickerListener(StickerListener listener) {
        this.listener = listener;
    }

    /** While locked, stickers neither move nor delete and no border or handle is drawn. */
    public void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    /** When constrained, a sticker's centre stays inside the view. */
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    /** Adds the sticker centred, its longer side half the view's shorter side, and selects it. */
    public void addSticker(StickerItem sticker) {
        // Example: a 1000 x 800 view and a 200 x 100 sticker give 800 / 2 / 200 = 2, so the
        // sticker shows at 400 x 200. Width and height are read now; before layout both are 0, and
        // so is the scale. Math.max(1, …) keeps a sticker of size 0 from dividing by zero.
        float scale = Math.min(getWidth(), getHeight()) / 2f / Math.max(1, Math.max(sticker.getWidth(), sticker.getHeight()));
        // Translating first puts the sticker's centre on the view's centre; scaling about that
        // point then keeps it there.
        sticker.getMatrix().setTranslate((getWidth() - sticker.getWidth()) / 2f, (getHeight() - sticker.getHeight()) / 2f);
        sticker.getMatrix().postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        stickers.add(sticker);
        currentSticker = sticker;
        invalidate();
        if (listener != null) {
            listener.onStickerAdded(sticker);
        }
    }

    /** Removes the sticker, and the selection when it was the current one. */
    public void removeSticker(StickerItem sticker) {
        // Only the list and the selection change; touchedSticker and lastTapped keep their
        // reference.
        stickers.remove(sticker);
        if (currentSticker == sticker) {
            currentSticker = null;
        }
        invalidate();
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public StickerItem getLastSticker() {
        // This is the sticker added last, which is drawn on top.
        return stickers.isEmpty() ? null : stickers.get(stickers.size() - 1);
    }

    public StickerItem getCurrentSticker() {
        return currentSticker;
    }

    public int findStickerIndex(StickerItem sticker) {
        return stickers.indexOf(sticker);
    }

    /** Makes the sticker at index the current one. */
    public void selectStickerAt(int index) {
        // An index outside the list throws, as List.get does.
        currentSticker = stickers.get(index);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children, the image layers, draw first, so every sticker lies over them, in list order.
        super.dispatchDraw(canvas);
        for (StickerItem sticker : stickers) {
            sticker.draw(canvas);
        }
        if (currentSticker != null && !locked) {
            float[] c = currentSticker.getMappedCorners();
            // Each step joins one corner to the next; the % 8 wraps the last corner back to the
            // first to close the outline.
            for (int i = 0; i < 8; i += 2) {
                canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], borderPaint);
            }
            // The handle sits on the first mapped corner, the sticker's own top left, so it turns
            // with the sticker.
            canvas.drawCircle(c[0], c[1], handleRadius, handlePaint);
            // The two lines through the handle's centre draw an X whose arms are half the radius.
            float d = handleRadius / 2;
            canvas.drawLine(c[0] - d, c[1] - d, c[0] + d, c[1] + d, borderPaint);
            canvas.drawLine(c[0] + d, c[1] - d, c[0] - d, c[1] + d, borderPaint);
        }
    }

    private boolean onHandle(float x, float y) {
        if (currentSticker == null || locked) {
            return false;
        }
        float[] c = currentSticker.getMappedCorners();
        // The hit area is 1.5 times the drawn radius, which is 36 px around the corner at density
        // 2.
        return Math.hypot(x - c[0], y - c[1]) <= handleRadius * 1.5;
    }

    /** The topmost sticker under the point, or null. */
    private StickerItem findStickerAt(float x, float y) {
        // The walk runs from the end, so the sticker drawn last, on top, is found first.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    /** Takes a touch from the layers below when it starts on a sticker or the delete handle. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the down event decides. Once it is taken, the rest of the gesture goes straight to
        // onTouchEvent; a touch elsewhere stays with the layers.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN
                && (onHandle(event.getX(), event.getY()) || findStickerAt(event.getX(), event.getY()) != null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The handle is tested before stickers, so it wins even where another sticker lies
                // over it.
                boolean handle = onHandle(x, y);
                touchedSticker = handle ? currentSticker : findStickerAt(x, y);
                if (touchedSticker == null) {
                    mode = NONE;
                    // Returning false gives up the gesture, so none of its later events arrive
                    // here.
                    return false;
                }
                mode = handle ? DELETE : TAP;
                if (listener != null) {
                    listener.onStickerTouchedDown(touchedSticker);
                }
                // While locked the gesture is still consumed, but with mode NONE every move and
                // the up are ignored. onHandle is false while locked, so DELETE never starts.
                if (locked) {
                    mode = NONE;
                    return true;
                }
                currentSticker = touchedSticker;
                downX = x;
                downY = y;
                // This snapshot is what every drag move applies to, rather than the last move's
                // result.
                downMatrix.set(touchedSticker.getMatrix());
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a zoom. A third finger leaves the mode alone, and
                // a gesture that began on the handle never zooms.
                if ((mode == TAP || mode == DRAG) && event.getPointerCount() == 2) {
                    mode = ZOOM;
                    startDistance = distance(event);
                    startAngle = angle(event);
                    // Restarting from the current matrix keeps any drag done before the second
                    // finger landed.
                    downMatrix.set(touchedSticker.getMatrix());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // touchSlop keeps small jitter a tap; a move farther than that from the down point
                // starts a drag.
                if (mode == TAP && Math.hypot(x - downX, y - downY) > touchSlop) {
                    mode = DRAG;
                }
                if (mode == DRAG) {
                    // The matrix is the down matrix plus the total offset since down, so rounding
                    // does not build up over moves.
                    touchedSticker.getMatrix().set(downMatrix);
                    touchedSticker.getMatrix().postTranslate(x - downX, y - downY);
                } else if (mode == ZOOM && event.getPointerCount() >= 2 && startDistance > 0) {
                    // Example: fingers 100 px apart at the start and 150 px apart now give scale
                    // 1.5. The turn is the change in the angle of the line between the fingers,
                    // and both are applied about their midpoint. The startDistance > 0 test avoids
                    // dividing by zero when both fingers began on one point.
                    float scale = distance(event) / startDistance;
                    float midX = (event.getX(0) + event.getX(1)) / 2, midY = (event.getY(0) + event.getY(1)) / 2;
                    touchedSticker.getMatrix().set(downMatrix);
                    touchedSticker.getMatrix().postScale(scale, scale, midX, midY);
                    touchedSticker.getMatrix().postRotate(angle(event) - startAngle, midX, midY);
                } else {
                    // Nothing changed, so there is no constrain and no redraw.
                    return true;
                }
                constrain(touchedSticker);
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM && listener != null) {
                    listener.onStickerZoomFinished(touchedSticker);
                }
                // Ending a zoom goes to NONE rather than DRAG, so the remaining finger neither
                // moves the sticker nor counts as a tap when lifted.
                mode = mode == ZOOM ? NONE : mode;
                return true;
            case MotionEvent.ACTION_UP:
                // The sticker is deleted only when the finger lifts still on the handle, so
                // sliding off cancels the delete.
                if (mode == DELETE && onHandle(x, y)) {
                    removeSticker(touchedSticker);
                    if (listener != null) {
                        listener.onStickerDeleted(touchedSticker);
                    }
                } else if (mode == DRAG && listener != null) {
                    listener.onStickerDragFinished(touchedSticker);
                } else if (mode == TAP) {
                    // Example: taps at 1000 ms and 1200 ms on one sticker, with a 300 ms timeout,
                    // make a double tap. lastTapped then goes to null, so a third tap starts a new
                    // pair. Every tap reports a click, and a double tap reports onDoubleTapped
                    // after it.
                    boolean doubleTap = lastTapped == touchedSticker
                            && event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout();
                    lastTapped = doubleTap ? null : touchedSticker;
                    lastTapTime = event.getEventTime();
                    if (listener != null) {
                        listener.onStickerClicked(touchedSticker);
                        if (doubleTap) {
                            listener.onDoubleTapped(touchedSticker);
                        }
                    }
                }
                mode = NONE;
                return true;
        }
        return true;
    }

    /** Moves the sticker back so that its centre lies inside the view, when constrained. */
    private void constrain(StickerItem sticker) {
        if (!constrained) {
            return;
        }
        float[] center = sticker.getMappedCenter();
        // The centre is clamped into 0..width and 0..height and the sticker shifts by the
        // difference; a centre at x = -50 moves 50 px right.
        float dx = Math.max(0, Math.min(getWidth(), center[0])) - center[0];
        float dy = Math.max(0, Math.min(getHeight(), center[1])) - center[1];
        sticker.getMatrix().postTranslate(dx, dy);
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        // This is the angle, in degrees, of the line from pointer 0 to pointer 1; only its change
        // matters, and the turn is applied about the midpoint.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
