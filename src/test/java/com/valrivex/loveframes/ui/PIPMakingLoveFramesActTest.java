/*
 * Drives the PIP editor activity under Robolectric with native graphics. Every test starts it from
 * a solid-colour JPEG written to the cache, then taps its style, sticker, background and save
 * controls and checks the pixels it shows or writes. AsyncTask work runs on the calling thread,
 * and the main looper is drained after each tap, so results are in place by the next assertion.
 * The sticker server started by the download test is stopped after every test. Saved pictures are
 * looked for in the LoveFrames folder of external storage.
 */
package com.valrivex.loveframes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.FileProviderReset;
import com.valrivex.loveframes.StickerViewPIP.StickerViewTest;
import com.valrivex.loveframes.adapters.StickerListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import stickerserver.StickerServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PIPMakingLoveFramesActTest {
    /**
     * Fill colour of the source photo. Pixel checks compare against it with near, because JPEG
     * compression shifts the channels slightly.
     */
    private static final int PHOTO = Color.rgb(32, 64, 192);
    private PIPMakingLoveFramesAct act;

    @Before
    public void open() throws Exception {
        FileProviderReset.reset();
        // Makes any AsyncTask the activity starts complete inside the call that starts it, instead
        // of on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // The photo is 200x150, while the back frame checked later is 300 wide, so the picture
        // shown is not the photo at its own size.
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The activity reads these extras by name: FromMain set to Gallery, the photo path, and
        // CropReq true.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PIPMakingLoveFramesAct.class)
                .putExtra("FromMain", "Gallery").putExtra("selectedImagePath", photo.getPath()).putExtra("CropReq", true);
        ActivityController<PIPMakingLoveFramesAct> controller = Robolectric.buildActivity(PIPMakingLoveFramesAct.class, intent);
        // setup runs create, start, resume and makes the activity visible, so its views are laid
        // out before any test reads sizes or pixels.
        act = controller.setup().get();
        // In Robolectric's paused looper mode, posted work does not run on its own, so whatever
        // setup posted is drained here.
        idle();
    }

    @After
    public void stopServer() {
        StickerServer.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap decode(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Assumes the view holds a BitmapDrawable. Any other drawable makes the cast throw
     * ClassCastException and fails the test.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * A holder exists only for bound positions, so the list is scrolled and the looper drained
     * first. Otherwise findViewHolderForAdapterPosition gives null and the click throws
     * NullPointerException. The second idle lets work posted by the click run.
     */
    private static void click(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * True when each RGB channel differs by at most 11, ignoring alpha. For example, PHOTO (32,
     * 64, 192) matches (40, 60, 200) but not (45, 64, 192), since 45 - 32 = 13.
     */
    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 12 && Math.abs(Color.green(color) - Color.green(expected)) < 12
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 12;
    }

    @Test
    public void opensWithThePhotoThroughTheFirstStyle() {
        Bitmap back = shown(act.backFrameView);
        assertEquals(300, back.getWidth());
        // frame1_mask is opaque at the centre and at (60, 60): the blur is cut out there.
        assertEquals(0, Color.alpha(back.getPixel(150, 150)));
        // A corner outside the mask shows the blurred photo. A blur of one flat colour stays that
        // colour, hence near PHOTO.
        assertTrue(near(back.getPixel(5, 5), PHOTO));
        // movView shows the unblurred photo, whose centre is the fill colour.
        assertTrue(near(shown(act.movView).getPixel(150, 150), PHOTO));
        assertNotNull(act.mainFrameView.getDrawable());
    }

    @Test
    public void aStyleTapRecomposesWithThatStylesShape() {
        // Before any tap the first style is in use, and its mask cuts out (60, 60).
        assertEquals(0, Color.alpha(shown(act.backFrameView).getPixel(60, 60)));
        // Position 2 is the third item, hence frame3_mask in the note below. The adapter records
        // it as selectedIndex.
        click(act.pipStyleList, 2);
        assertEquals(2, act.frameAdapter.selectedIndex);
        // frame3_mask is transparent at (60, 60), so the blurred photo stays there.
        assertEquals(255, Color.alpha(shown(act.backFrameView).getPixel(60, 60)));
        // The centre stays cut out under this style too.
        assertEquals(0, Color.alpha(shown(act.backFrameView).getPixel(150, 150)));
    }

    @Test
    public void aDownloadedStickerIsAddedOnTap() throws Exception {
        StickerServer.start();
        ((TabLayout) act.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab 1 lists sticker categories. Tapping the first one fills stickerAdapter, which is
        // expected to then hold 116 entries.
        click(act.categoryList, 0);
        assertEquals(116, act.stickerAdapter.getItemCount());
        // Downloads for this category land in this hidden folder under external storage, named by
        // adapter position plus one: position 0 gives 1.png.
        File folder = new File(Environment.getExternalStorageDirectory(), "LoveFrames/.sticker/Love");
        for (int i = 0; i < 2; i++) {
            StickerListAdapter.StickerItemHolder holder =
                    (StickerListAdapter.StickerItemHolder) act.stickerList.findViewHolderForAdapterPosition(i);
            // The download does not finish within the click, so the loop below polls for the file.
            holder.downloadIcon.performClick();
            File file = new File(folder, (i + 1) + ".png");
            // Polls at most 200 times with 50 ms sleeps, about 10 seconds, draining the looper
            // each round so callbacks posted by the download run. If the file never appears,
            // decode throws FileNotFoundException and the test fails.
            for (int wait = 0; wait < 200 && !file.exists(); wait++) {
                Thread.sleep(50);
                idle();
            }
            assertTrue(decode(file).getWidth() > 0);
            // Tapping the downloaded picture adds it to the sticker view, so two rounds give two
            // stickers.
            holder.stickerImage.performClick();
            idle();
        }
        assertEquals(2, act.stickerView.getStickerCount());
        // Elements 0 and 1 are the x and y of the current sticker's first mapped corner. The count
        // dropping to 1 after a tap there shows that the icon at that corner deletes the sticker,
        // and currentSticker then follows the sticker left.
        float[] handle = act.stickerView.getCurrentSticker().getMappedCorners();
        touch(MotionEvent.ACTION_DOWN, handle[0], handle[1]);
        touch(MotionEvent.ACTION_UP, handle[0], handle[1]);
        assertEquals(1, act.stickerView.getStickerCount());
        assertSame(act.stickerView.getLastSticker(), act.currentSticker);
    }

    private void touch(int action, float... xy) {
        // Coordinates go as x, y pairs, one pair per pointer. The 0 is forwarded to
        // StickerViewTest.touch as is.
        StickerViewTest.touch(act.stickerView, 0, action, xy);
    }

    @Test
    public void dragAndPinchMoveThePhoto() {
        // With no sticker added, touches on the sticker view move the photo in movView. A drag of
        // 30, 40 shifts it by exactly that.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 140);
        assertEquals(30, act.movView.getTranslationX(), 0.01f);
        assertEquals(40, act.movView.getTranslationY(), 0.01f);
        // The second pointer goes down with index 1 packed into the action's index bits. The
        // pointers start 40 apart (130 to 170) and the move spreads them to 80 apart (110 to 190),
        // so the scale doubles to 2.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 140, 170, 140);
        touch(MotionEvent.ACTION_MOVE, 110, 140, 190, 140);
        assertEquals(2, act.movView.getScaleX(), 0.01f);
    }

    @Test
    public void offlineTheListHoldsJustTheDownloadedStickers() throws Exception {
        // With no active network, the category tap takes the offline path: an empty list and a
        // toast.
        shadowOf(act.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        ((TabLayout) act.findViewById(R.id.tabs)).getTabAt(1).select();
        click(act.categoryList, 0);
        assertEquals(0, act.stickerAdapter.getItemCount());
        assertEquals(act.getString(R.string.txt_no_internet_connection), ShadowToast.getTextOfLatestToast());
        File folder = new File(Environment.getExternalStorageDirectory(), "LoveFrames/.sticker/Love");
        folder.mkdirs();
        // A sticker copied by hand into the download folder is listed on its own once the category
        // is tapped again. The relative source path resolves against the directory the tests run
        // in.
        java.nio.file.Files.copy(new File("stubs/stickerserver/PIPStickers/sticker_love/2.png").toPath(), new File(folder, "2.png").toPath());
        click(act.categoryList, 0);
        assertEquals(1, act.stickerAdapter.getItemCount());
        ((StickerListAdapter.StickerItemHolder) act.stickerList.findViewHolderForAdapterPosition(0)).stickerImage.performClick();
        assertEquals(1, act.stickerView.getStickerCount());
    }

    /** Taps Save and returns the one JPEG kept in the app's folder. */
    private File save() {
        // The looper is drained so the save finishes before the folder is listed.
        act.saveButton.performClick();
        idle();
        // listFiles gives null if the folder is missing, and then the length check throws
        // NullPointerException. The test that saves twice relies on the second save still leaving
        // exactly one JPEG here.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "LoveFrames").listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, saved.length);
        return saved[0];
    }

    @Test
    public void aBackgroundReplacesTheBlurAndTheOriginalRestoresIt() throws Exception {
        ((TabLayout) act.findViewById(R.id.tabs)).getTabAt(2).select();
        // Tab 2 lists backgrounds. Item 4 paints the back frame the colour checked below, and item
        // 1 brings back the blurred photo.
        click(act.backChangeList, 4);
        assertTrue(near(shown(act.backFrameView).getPixel(5, 5), Color.rgb(82, 224, 148)));
        Bitmap withBackground = decode(save());
        click(act.backChangeList, 1);
        assertTrue(near(shown(act.backFrameView).getPixel(5, 5), PHOTO));
        Bitmap withPhoto = decode(save());
        // Above the frame's band, at the top middle, the background shows in the saved picture.
        int x = withPhoto.getWidth() / 2, y = withPhoto.getHeight() / 30;
        assertTrue(near(withBackground.getPixel(x, y), Color.rgb(82, 224, 148)));
        assertTrue(near(withPhoto.getPixel(x, y), PHOTO));
    }

    @Test
    public void saveWritesTheJpegAndOpensTheShareScreen() throws Exception {
        File saved = save();
        // The saved picture is as wide as the sticker view.
        assertEquals(act.stickerView.getWidth(), decode(saved).getWidth());
        // Reading the same number of bytes through savedUri as the file holds ties the URI to the
        // saved JPEG.
        try (InputStream registered = act.getContentResolver().openInputStream(act.savedUri)) {
            assertEquals(saved.length(), registered.readAllBytes().length);
        }
        // The share screen receives the URI as a string under uriImage.
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(ShareLoveFramesAct.class.getName(), next.getComponent().getClassName());
        assertEquals(act.savedUri.toString(), next.getStringExtra("uriImage"));
    }

    @Test
    public void blurOfAnImmutablePictureAtItsOwnSizeLeavesBothUsable() {
        // createBitmap from an int array gives an immutable bitmap. Blurring it at its own 40x30
        // size must recycle neither the input nor the result.
        Bitmap picture = Bitmap.createBitmap(new int[40 * 30], 40, 30, Bitmap.Config.ARGB_8888);
        Bitmap blurred = PhotoEditorActivity.blurBitmap(act, picture, 40, 30);
        assertFalse(picture.isRecycled());
        assertFalse(blurred.isRecycled());
    }

    @Test
    public void backAsksToDiscardOrKeep() {
        // Back opens a dialog. Keep leaves the activity running, while Discard finishes it.
        act.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvKeep).performClick();
        assertFalse(act.isFinishing());
        act.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDiscard).performClick();
        assertTrue(act.isFinishing());
    }
}
