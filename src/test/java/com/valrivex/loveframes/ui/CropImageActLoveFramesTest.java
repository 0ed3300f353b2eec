/*
 * Robolectric tests for CropImageActLoveFrames and its CropImageView, run on native graphics with
 * pictures whose left half is red and right half blue. Each test opens the screen on a picture
 * written to the cache and waits for the load. It then checks the initial square frame, rotation,
 * touch resizing and moving, cancel, load failure, recreation, and a save that finishes after the
 * screen is destroyed. Background crop and load work reports back through the main looper, so the
 * tests poll with await, which idles that looper until a condition holds. Done results are checked
 * by decoding the file behind the "croppedUri" extra and sampling its colours.
 */
package com.valrivex.loveframes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentManager;
import org.robolectric.RuntimeEnvironment;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.cropimgViewLove.CropImageView;
import com.valrivex.loveframes.cropimgViewLove.callback.BitmapCropListener;
import com.valrivex.loveframes.cropimgViewLove.callback.CropLoadListener;
import com.valrivex.loveframes.ui.fragment.ProgressDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActLoveFramesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void doneReturnsASquareCropOfThePictureAndRemovesTheProgressDialog() throws Exception {
        // A 400 x 300 picture gets the largest centred square frame: side 300, left (400 - 300) /
        // 2 = 50.
        CropImageActLoveFrames activity = open(picture("wide.png", 400, 300));
        CropImageView view = activity.findViewById(R.id.cropImageView);
        assertEquals(new RectF(50, 0, 350, 300), view.getActualCropRect());

        done(activity, 300);
        // By the time the activity is finishing, the progress dialog has been removed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
    }

    @Test
    public void rotatingTurnsTheCropAndRotatingBackRestoresIt() throws Exception {
        // 200 x 500 picture; after a right turn it is 500 x 200, so the square side is 200.
        CropImageActLoveFrames activity = open(picture("tall.png", 200, 500));
        CropImageView view = activity.findViewById(R.id.cropImageView);
        activity.findViewById(R.id.buttonRotateRight).performClick();
        // The crop is queued after the rotation, so it sees the turned picture.
        Bitmap turned = crop(view, () -> { });
        // A quarter turn clockwise brings the picture's left (red) half to the top.
        assertColor(Color.RED, turned.getPixel(100, 20));
        assertColor(Color.BLUE, turned.getPixel(100, 180));

        activity.findViewById(R.id.buttonRotateLeft).performClick();
        // Turning back must give the unturned result again: a 200 square, red on the left and blue
        // on the right.
        done(activity, 200);
    }

    @Test
    public void cancelEndsWithResultCanceled() throws Exception {
        CropImageActLoveFrames activity = open(picture("wide.png", 400, 300));
        activity.findViewById(R.id.buttonCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void anUnreadableUriReportsAFailedLoadAndTheScreenStaysUsable() throws Exception {
        // The file is never written, so the load fails.
        Uri missing = Uri.fromFile(new File(context.getCacheDir(), "missing.png"));
        CropImageActLoveFrames activity = Robolectric.buildActivity(CropImageActLoveFrames.class,
                CropImageActLoveFrames.createIntent(context, missing)).setup().get();
        CropImageView view = activity.findViewById(R.id.cropImageView);
        Throwable[] failure = new Throwable[1];
        // The result goes into an array because the listener cannot assign a local variable.
        view.prepareLoad(missing).execute(new CropLoadListener() {
            @Override
            public void onLoadComplete() {
            }

            @Override
            public void onLoadFailed(Throwable e) {
                failure[0] = e;
            }
        });
        await(() -> failure[0] != null);
        // A failed load leaves no source URI.
        assertNull(view.getSourceUri());

        // Done fails without an image; the dialog comes down and the buttons still answer.
        FragmentManager manager = pressDone(activity);
        await(() -> manager.findFragmentByTag("ProgressDialog") == null);
        assertFalse(activity.isFinishing());
        // Neither click may throw, and cancel still sets its result.
        activity.findViewById(R.id.buttonRotateRight).performClick();
        activity.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aCornerDragResizesTheSquareAndADragInsideMovesItWithinThePicture() throws Exception {
        CropImageActLoveFrames activity = open(picture("wide.png", 400, 300));
        CropImageView view = activity.findViewById(R.id.cropImageView);
        // The initial frame in picture coordinates, mapped through the image matrix into view
        // coordinates for the touch events.
        float[] corners = {50, 0, 350, 300};
        view.getImageMatrix().mapPoints(corners);
        // The bottom right corner dragged a third of the frame up and left.
        float third = (corners[2] - corners[0]) / 3;
        drag(view, corners[2], corners[3], corners[2] - third, corners[3] - third);
        RectF resized = view.getActualCropRect();
        // The top-left corner stays put while the dragged corner moves; the tolerances absorb
        // mapping and rounding error.
        assertEquals(50, resized.left, 1);
        assertEquals(0, resized.top, 1);
        assertEquals(200, resized.width(), 2);
        assertEquals(resized.width(), resized.height(), 0.01);
        // Dragged far to the right from its middle: it stops at the picture's edge.
        float midX = (corners[0] + corners[2] - third) / 2;
        float midY = (corners[1] + corners[3] - third) / 2;
        drag(view, midX, midY, midX + 1000, midY);
        RectF moved = view.getActualCropRect();
        // The frame stops at the picture's right edge, 400, and keeps its size.
        assertEquals(400, moved.right, 1);
        assertEquals(resized.width(), moved.width(), 0.01);
    }

    @Test
    public void aRecreatedScreenKeepsThePictureAndItsFrame() throws Exception {
        Uri picture = picture("wide.png", 400, 300);
        ActivityController<CropImageActLoveFrames> controller = Robolectric.buildActivity(
                CropImageActLoveFrames.class, CropImageActLoveFrames.createIntent(context, picture)).setup();
        CropImageView view = controller.get().findViewById(R.id.cropImageView);
        await(() -> view.getSourceUri() != null);
        // Bottom-right corner of the initial frame, dragged 50 view pixels up and left so the
        // frame differs from the default.
        float[] corner = {350, 300};
        view.getImageMatrix().mapPoints(corner);
        drag(view, corner[0], corner[1], corner[0] - 50, corner[1] - 50);
        RectF frame = view.getActualCropRect();

        // recreate builds a new activity and view that must load the picture again.
        CropImageView restored = controller.recreate().get().findViewById(R.id.cropImageView);
        await(() -> restored.getSourceUri() != null);
        assertEquals(picture, restored.getSourceUri());
        Rect before = new Rect();
        Rect after = new Rect();
        // Comparing rounded rectangles tolerates sub-pixel differences after recreation.
        frame.round(before);
        restored.getActualCropRect().round(after);
        assertEquals(before, after);
    }

    @Test
    public void aSaveThatEndsAfterTheScreenIsGoneIsDropped() throws Exception {
        // The controller is kept so the activity can be destroyed mid-save.
        ActivityController<CropImageActLoveFrames> controller = Robolectric.buildActivity(CropImageActLoveFrames.class,
                CropImageActLoveFrames.createIntent(context, picture("wide.png", 400, 300))).setup();
        CropImageView view = controller.get().findViewById(R.id.cropImageView);
        await(() -> view.getSourceUri() != null);
        pressDone(controller.get());
        // Crops run in turn: this one reports after Done's has handed its picture to the save, so
        // the screen goes before the save reports.
        crop(view, () -> controller.pause().stop().destroy());
        // A second crop still has to complete after the destroy, and neither the save nor this
        // crop may throw.
        crop(view, () -> { });
    }

    /** Crops the view's picture to its frame, after all work handed to the crop worker before, then runs next. */
    private static Bitmap crop(CropImageView view, Runnable next) throws InterruptedException {
        // The result goes into an array because the listener cannot assign a local variable.
        Bitmap[] cropped = new Bitmap[1];
        view.cropToBitmap(view.getSourceUri()).execute(new BitmapCropListener() {
            @Override
            public void onBitmapCropped(Bitmap bitmap) {
                cropped[0] = bitmap;
                next.run();
            }

            @Override
            public void onCropFailed(Throwable e) {
                // Any crop failure turns into a test failure when the callback runs.
                throw new AssertionError(e);
            }
        });
        await(() -> cropped[0] != null);
        return cropped[0];
    }

    /**
     * setup creates, starts and resumes the activity; a non-null source URI marks the load as
     * finished.
     */
    private CropImageActLoveFrames open(Uri picture) throws InterruptedException {
        CropImageActLoveFrames activity = Robolectric.buildActivity(CropImageActLoveFrames.class,
                CropImageActLoveFrames.createIntent(context, picture)).setup().get();
        CropImageView view = activity.findViewById(R.id.cropImageView);
        await(() -> view.getSourceUri() != null);
        return activity;
    }

    /** Presses Done and checks that the progress dialog went up (before any crop outcome can run). */
    private static FragmentManager pressDone(CropImageActLoveFrames activity) {
        activity.findViewById(R.id.buttonDone).performClick();
        FragmentManager manager = activity.getSupportFragmentManager();
        // Running the pending fragment transactions now shows the dialog without idling the main
        // looper, so no crop result can post first.
        manager.executePendingTransactions();
        assertTrue(manager.findFragmentByTag("ProgressDialog") instanceof ProgressDialogFragment);
        return manager;
    }

    /** Presses Done; "croppedUri" must point at a square of that side, red on the left, blue on the right. */
    private static void done(CropImageActLoveFrames activity, int side) throws Exception {
        pressDone(activity);
        // Done finishes the activity once the save has reported.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = shadowOf(activity).getResultIntent().getParcelableExtra("croppedUri");
        Bitmap cropped;
        // The extra is a file URI, so its path can be read directly.
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            cropped = BitmapFactory.decodeStream(in);
        }
        assertEquals(side, cropped.getWidth());
        assertEquals(side, cropped.getHeight());
        // Samples 20 px in from each side at mid-height, away from the red and blue boundary.
        assertColor(Color.RED, cropped.getPixel(20, side / 2));
        assertColor(Color.BLUE, cropped.getPixel(side - 20, side / 2));
    }

    /** A picture whose left half is red and right half blue. */
    private Uri picture(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills with blue, then paints the left half red; width / 2f keeps odd widths exact.
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, width / 2f, height, red);
        // Same-named pictures overwrite each other in the cache directory.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static void drag(CropImageView view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // One move carries the whole drag; all three events share one timestamp.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static void assertColor(int expected, int actual) {
        // Sum of channel differences: pure red against (240, 10, 10) gives 15 + 10 + 10 = 35,
        // which is under the limit of 60.
        int error = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        // The failure message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), error < 60);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, running queued main-looper work and sleeping 10 ms between
        // checks, which is about 5 s in all.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails if the condition still does not hold after the last poll.
        assertTrue(done.getAsBoolean());
    }
}
