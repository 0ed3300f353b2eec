/*
 * Exercises the photo list screen and the photo viewer it opens, using three small JPEGs written
 * into the LoveFrames folder before each test with staggered modification times. The helpers chain
 * into one flow: openMyPhotos starts the list and drains the main looper, and tapPhoto clicks a
 * row and returns the intent the list started for a result. openPhotoView starts the viewer from
 * that intent, and answerDelete drives the delete dialog. The delete test passes the same intent
 * back through receiveResult, so the list takes the viewer's answer as the result of its own
 * request.
 */
package com.valrivex.loveframes.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.loveframes.FileProviderReset;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyPhotosTest {
    /**
     * Resolved once per test instance against the emulated external storage; every test reads and
     * writes through this same path.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "LoveFrames");

    @Before
    public void makePhotos() throws Exception {
        FileProviderReset.reset();
        // mkdirs returns false when the folder already exists, and that result is ignored; only
        // the files written below matter.
        folder.mkdirs();
        for (int i = 0; i < 3; i++) {
            File file = new File(folder, "LoveFrame_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // An 8 x 8 bitmap is enough for a real JPEG that the viewer can decode into a
                // drawable.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Times of 1,000,000, 2,000,000 and 3,000,000 ms make LoveFrame_2 the newest and
            // LoveFrame_0 the oldest, which fixes the order the list is checked against.
            file.setLastModified(1_000_000L * (i + 1));
        }
    }

    private MyCreatePhotosActLoveFrames openMyPhotos() {
        MyCreatePhotosActLoveFrames activity = Robolectric.buildActivity(MyCreatePhotosActLoveFrames.class).setup().get();
        // Draining the main looper lets posted work such as adapter binding finish before the
        // views are queried.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent tapPhoto(MyCreatePhotosActLoveFrames activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerMyPhotos);
        // This throws a NullPointerException if the position has no laid-out holder, so callers
        // only pass positions that are on screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Reading the next for-result intent fails the test if the tap started nothing that way.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private PhotoViewActLoveFrames openPhotoView(Intent intent) {
        return Robolectric.buildActivity(PhotoViewActLoveFrames.class, intent).setup().get();
    }

    private void answerDelete(PhotoViewActLoveFrames view, int answer) {
        view.findViewById(R.id.iv_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // answer is a view id inside the dialog; the tests below pass R.id.tvYes or R.id.tvNo.
        dialog.findViewById(answer).performClick();
        // Either answer is expected to dismiss the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void listsTheFolderNewestFirstWithTheAdSlotThird() {
        MyCreatePhotosActLoveFrames activity = openMyPhotos();
        // The list is sorted newest first, so index 0 is LoveFrame_2 and index 2 is LoveFrame_0.
        assertEquals("LoveFrame_2.jpg", activity.photoFiles.get(0).getName());
        assertEquals("LoveFrame_0.jpg", activity.photoFiles.get(2).getName());
        // Three photos plus one ad slot make four items; view type 1 at position 2 marks that slot
        // between the second and third photos.
        assertEquals(4, activity.adapter.getItemCount());
        assertEquals(1, activity.adapter.getItemViewType(2));
        // No ad loads here: the slot takes no room and the photos stay.
        RecyclerView list = activity.findViewById(R.id.recyclerMyPhotos);
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(2).itemView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relDataNotFound).getVisibility());
    }

    @Test
    public void tapOpensThatPhotoInThePhotoView() {
        Intent intent = tapPhoto(openMyPhotos(), 1);
        assertEquals(PhotoViewActLoveFrames.class.getName(), intent.getComponent().getClassName());
        // Position 1 holds LoveFrame_1 under the newest-first order, and the extra carries its
        // plain file path, not a content URI.
        assertEquals(new File(folder, "LoveFrame_1.jpg").getPath(), intent.getStringExtra("uriImage"));
        assertNotNull(((ImageView) openPhotoView(intent).findViewById(R.id.iv_create_image)).getDrawable());
    }

    /**
     * Builds one event with a pointer for each x value, all at y = 200, so the finger spread is
     * simply the difference of the x values.
     */
    private static void touch(View view, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // Down and event times are 0 and the remaining precision and flag fields are plain, since
        // only the action and pointer positions matter here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void photoViewZoomsByPinchAndFitsAgainWhenPinchedBack() {
        PhotoViewActLoveFrames view = openPhotoView(tapPhoto(openMyPhotos(), 1));
        ImageView image = view.findViewById(R.id.iv_create_image);
        float[] fitted = new float[9];
        image.getImageMatrix().getValues(fitted);
        touch(image, MotionEvent.ACTION_DOWN, 60);
        // The pointer index is packed into the action bits, so the second finger, id 1, lands at x
        // = 240.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 240);
        touch(image, MotionEvent.ACTION_MOVE, 40, 260);
        // The spread goes from 180 when the second finger lands, to 220 after the first move, to
        // 330 after this one.
        touch(image, MotionEvent.ACTION_MOVE, 0, 330);
        float[] zoomed = new float[9];
        image.getImageMatrix().getValues(zoomed);
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        // The expected 1.5 equals 330 / 220, the spread after this move over the spread after the
        // first move, not 330 / 180 from the moment the second finger landed.
        assertEquals(1.5f, zoomed[Matrix.MSCALE_X] / fitted[Matrix.MSCALE_X], 0.01f);
        // A spread of 200 is below the 220 reference, so pinching back this far is expected to
        // return the image to FIT_CENTER.
        touch(image, MotionEvent.ACTION_MOVE, 65, 265);
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
    }

    @Test
    public void photoViewSharesThePhotoThroughAChooser() throws Exception {
        PhotoViewActLoveFrames view = openPhotoView(tapPhoto(openMyPhotos(), 1));
        view.findViewById(R.id.iv_share).performClick();
        // Share is a plain start, not a start for result, so it is read with
        // getNextStartedActivity.
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The receiving app can read the photo it is sent.
        try (InputStream in = view.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // Comparing the bytes read through the content resolver with the file on disk proves
            // the stream URI points at LoveFrame_1.
            assertArrayEquals(Files.readAllBytes(new File(folder, "LoveFrame_1.jpg").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void deleteAfterYesRemovesThePhotoAndTheListShowsOneFewer() {
        MyCreatePhotosActLoveFrames myPhotos = openMyPhotos();
        Intent intent = tapPhoto(myPhotos, 1);
        PhotoViewActLoveFrames view = openPhotoView(intent);
        answerDelete(view, R.id.tvYes);
        assertFalse(new File(folder, "LoveFrame_1.jpg").exists());
        // After a confirmed delete, the viewer reports RESULT_OK and finishes itself.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertTrue(view.isFinishing());
        // Delivering the result with the original tap intent matches it to the list's pending
        // request.
        shadowOf(myPhotos).receiveResult(intent, Activity.RESULT_OK, new Intent());
        // Two photos remain and the count is 2, so the ad slot counted alongside three photos is
        // not counted here.
        assertEquals(2, myPhotos.adapter.getItemCount());
    }

    @Test
    public void deleteAnsweredNoKeepsThePhoto() {
        // Position 0 is the newest photo, LoveFrame_2, which is the file checked below.
        PhotoViewActLoveFrames view = openPhotoView(tapPhoto(openMyPhotos(), 0));
        answerDelete(view, R.id.tvNo);
        assertTrue(new File(folder, "LoveFrame_2.jpg").exists());
        assertFalse(view.isFinishing());
    }

    @Test
    public void emptyFolderShowsTheNoDataView() throws Exception {
        for (File file : folder.listFiles()) {
            file.delete();
        }
        MyCreatePhotosActLoveFrames activity = openMyPhotos();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relDataNotFound).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerMyPhotos).getVisibility());
        // A folder that can't be listed shows the same.
        folder.delete();
        // Replacing the folder with an empty regular file at the same path makes File.listFiles
        // return null, which is the case where listing fails.
        Files.write(folder.toPath(), new byte[0]);
        activity = openMyPhotos();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relDataNotFound).getVisibility());
        // Removes the plain file so the path is left empty.
        folder.delete();
    }

    @Test
    public void aPhotoDeletedElsewhereLeavesTheListWhenTheScreenComesBack() {
        // The controller is kept so the same activity can be paused and resumed after a file
        // disappears.
        ActivityController<MyCreatePhotosActLoveFrames> controller = Robolectric.buildActivity(MyCreatePhotosActLoveFrames.class).setup();
        new File(folder, "LoveFrame_0.jpg").delete();
        // Only the pause and resume happen after the delete, so the new count of 2 shows the list
        // is rebuilt on resume, not only on creation.
        controller.pause().resume();
        RecyclerView list = controller.get().findViewById(R.id.recyclerMyPhotos);
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
