/*
 * Robolectric tests that drive a StickerView through synthetic touch events and check sticker
 * placement, selection and the order of listener callbacks. Before each test, layOut sizes the
 * view to 400 x 400, installs a listener that records each callback's name in events, and adds two
 * 100 x 50 stickers, so every test starts with the second sticker selected and with "added" logged
 * twice. The touch helpers share one event clock that moves 20 ms per event. Two taps in a row
 * therefore come close enough together to count as a double tap.
 */
package com.valrivex.loveframes.StickerViewPIP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ShapeDrawable;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerViewTest {
    /**
     * Callback names in the order they fired; tests clear it before the part of the gesture they
     * check.
     */
    private final List<String> events = new ArrayList<>();
    private StickerView view;
    private StickerItem first, second;
    /**
     * Event clock for the synthetic touches, advanced by 20 ms on each call to touch(int,
     * float...), so event times always increase.
     */
    private long time = 1000;

    /** A 400 x 400 view with two 100 x 50 stickers, both added at its centre. */
    @Before
    public void layOut() {
        view = new StickerView(RuntimeEnvironment.getApplication(), null);
        // Measuring and laying out before addSticker gives the view its 400 x 400 size, which the
        // placement checked in addCentresTheStickerAtHalfTheShorterSideAndSelectsIt relies on.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        view.setStickerListener(new StickerView.StickerListener() {
            public void onStickerAdded(StickerItem s) { events.add("added"); }
            public void onStickerClicked(StickerItem s) { events.add("clicked"); }
            public void onStickerDeleted(StickerItem s) { events.add("deleted"); }
            public void onStickerDragFinished(StickerItem s) { events.add("dragged"); }
            public void onStickerTouchedDown(StickerItem s) { events.add("down"); }
            public void onStickerZoomFinished(StickerItem s) { events.add("zoomed"); }
            public void onDoubleTapped(StickerItem s) { events.add("double"); }
        });
        first = sticker();
        second = sticker();
        view.addSticker(first);
        view.addSticker(second);
    }

    /**
     * The drawable's intrinsic 100 x 50 size is what the placement assertions scale from.
     */
    private static StickerItem sticker() {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        return new DrawableSticker(drawable);
    }

    /** Dispatches one event to view with a pointer at each (x, y) pair. */
    public static void touch(View view, long time, int action, float... xy) {
        // Coordinates are read in x, y pairs; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so an action carrying pointer index 1 refers to the
            // second pair.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The down time is 0 and the event time is the given clock. Meta state, button state,
        // device, edge flags, source and flags are all 0, and both precisions are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void touch(int action, float... xy) {
        time += 20;
        touch(view, time, action, xy);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void addCentresTheStickerAtHalfTheShorterSideAndSelectsIt() {
        // With no touches yet, the later-added sticker is both the last and the current one.
        assertEquals(2, view.getStickerCount());
        assertSame(second, view.getLastSticker());
        assertSame(second, view.getCurrentSticker());
        assertEquals(1, view.findStickerIndex(second));
        // A 100 x 50 sticker scaled to half of the 400 shorter side becomes 200 x 100; centred at
        // (200, 200), its corners are (100, 150), (300, 150), (300, 250) and (100, 250).
        assertArrayEquals(new float[]{100, 150, 300, 150, 300, 250, 100, 250}, first.getMappedCorners(), 0.01f);
        assertEquals(List.of("added", "added"), events);
    }

    @Test
    public void removeDropsTheStickerAndItsSelectionAndTheHandleDeletes() {
        // Removing the selected sticker also clears the current selection.
        view.removeSticker(second);
        assertNull(view.getCurrentSticker());
        assertEquals(-1, view.findStickerIndex(second));
        // Reselects first; its top-left corner sits at (100, 150), and tapping there removes it
        // through the handle.
        view.selectStickerAt(0);
        events.clear();
        tap(100, 150);
        assertEquals(0, view.getStickerCount());
        assertNull(view.getLastSticker());
        // A handle tap reports down and deleted but no click.
        assertEquals(List.of("down", "deleted"), events);
    }

    @Test
    public void touchSelectsClicksDoubleTapsDragsAndPinches() {
        // Constrained mode keeps a dragged sticker's centre within the view, as the drag to x =
        // 900 below shows.
        view.setConstrained(true);
        view.selectStickerAt(view.findStickerIndex(first));
        assertSame(first, view.getCurrentSticker());
        events.clear();
        // Both stickers cover (200, 200); the tap picks second, the one added last, even though
        // first was selected.
        tap(200, 200);
        tap(200, 200);
        assertSame(second, view.getCurrentSticker());
        // The second tap, 40 ms after the first, logs clicked and then double.
        assertEquals(List.of("down", "clicked", "down", "clicked", "double"), events);
        events.clear();

        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // Moving from (200, 200) to (250, 260) shifts the centre by (50, 60).
        touch(MotionEvent.ACTION_MOVE, 250, 260);
        touch(MotionEvent.ACTION_UP, 250, 260);
        assertArrayEquals(new float[]{250, 260}, second.getMappedCenter(), 0.01f);
        touch(MotionEvent.ACTION_DOWN, 250, 260);
        // An unconstrained centre would land at x = 850; the constraint stops it at the right
        // edge, x = 400.
        touch(MotionEvent.ACTION_MOVE, 900, 260);
        touch(MotionEvent.ACTION_UP, 900, 260);
        assertArrayEquals(new float[]{400, 260}, second.getMappedCenter(), 0.01f);
        assertEquals(List.of("down", "dragged", "down", "dragged"), events);
        events.clear();
        touch(MotionEvent.ACTION_DOWN, 350, 260);
        // A second finger lands at (390, 260), 40 px from the first; spreading the fingers to 330
        // and 410 doubles the distance to 80.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 350, 260, 390, 260);
        touch(MotionEvent.ACTION_MOVE, 330, 260, 410, 260);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 330, 260, 410, 260);
        touch(MotionEvent.ACTION_UP, 330, 260);
        // Doubling the 40 px finger gap doubles the sticker's 200 px width to 400, measured along
        // its unrotated top edge.
        float[] c = second.getMappedCorners();
        assertEquals(400, c[2] - c[0], 0.01f);
        // The pinch reports only its down and zoomed; it does not also log a drag.
        assertEquals(List.of("down", "zoomed"), events);
    }

    @Test
    public void lockedStickersReportTheTouchButNeitherMoveNorDelete() {
        // setLocked makes the stickers ignore moves and handle taps while still reporting touches.
        view.setLocked(true);
        events.clear();
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 260, 200);
        touch(MotionEvent.ACTION_UP, 260, 200);
        // (100, 150) is also second's top-left corner, where the delete handle would act.
        tap(100, 150);
        assertArrayEquals(new float[]{200, 200}, second.getMappedCenter(), 0.01f);
        assertEquals(2, view.getStickerCount());
        // Each of the two gestures logs only its down, with no dragged, clicked or deleted.
        assertEquals(List.of("down", "down"), events);
    }
}
