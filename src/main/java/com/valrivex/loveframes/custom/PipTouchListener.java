/*
 * Gives any view one-finger panning and two-finger pinch scaling by changing its translation and
 * scale properties. ACTION_DOWN resets the state. ACTION_POINTER_DOWN records the starting finger
 * distance and scale. ACTION_MOVE then either scales or translates, never both. Every event is
 * consumed.
 */
package com.valrivex.loveframes.custom;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the touched view with one finger and scales it about its centre with two, through its
 * translation and scale, so whatever draws its parent draws it moved.
 */
public class PipTouchListener implements View.OnTouchListener {
    private float lastX, lastY, startDistance, startScale;
    /** Stays set until the next touch, so the photo does not jump to the finger left after a pinch. */
    private boolean pinching;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pinching = false;
                // Raw coordinates are used for panning because they do not change when the view
                // itself moves under the finger.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Local distances shrink with the view's scale, so they are scaled back to the screen's.
                startDistance = distance(event) * view.getScaleX();
                startScale = view.getScaleX();
                // A zero starting distance would make the scale divide by zero, so a pinch only
                // starts when the two fingers are apart.
                pinching = startDistance > 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // After one finger of a pinch lifts, the count drops to 1 while pinching stays
                // set, so neither branch runs and the view stays still.
                if (pinching && event.getPointerCount() >= 2) {
                    // The current local distance is also turned into screen distance, and the
                    // scale is the start scale times the ratio of screen distances. For example,
                    // fingers 200 px apart at scale 1 that spread to 300 px give a scale of 1.5.
                    float scale = startScale * distance(event) * view.getScaleX() / startDistance;
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                } else if (!pinching) {
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
