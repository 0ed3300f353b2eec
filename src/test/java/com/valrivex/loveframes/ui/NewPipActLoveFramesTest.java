/*
 * Drives the PIP collage editor through its own fields and views: picking a layout, filling its
 * slots with generated PNGs, building masked pieces, and the background, text, sticker and save
 * panels. Each test starts from a freshly set up activity, with AsyncTask work run on the calling
 * thread and write storage granted, so background loads finish inside idle(). buildEditor is the
 * common path: showMaskFragment picks a Cell, animateToPreview puts each image into the next slot,
 * and the count view acts as OK to build the pieces. Native graphics and a fixed 360 x 900 dp mdpi
 * screen let tests read real pixels and rely on stable child positions.
 */
package com.valrivex.loveframes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.FileProviderReset;
import com.valrivex.loveframes.custom.CutImageView;
import com.valrivex.loveframes.custom.StickerView;
import com.valrivex.loveframes.model.Cell;
import com.valrivex.loveframes.ui.fragment.AlbumFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp-mdpi")
public class NewPipActLoveFramesTest {
    /**
     * Replaced in setUp for each test; tests read its slot arrays, containers and fragment fields
     * directly.
     */
    private NewPipActLoveFrames act;

    @Before
    public void setUp() throws Exception {
        FileProviderReset.reset();
        // Runs AsyncTask bodies synchronously on the calling thread, so one idle() is enough for
        // loading or saving to finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The permission is granted before the activity is built, so it is already in place at the
        // activity's first check.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        act = Robolectric.buildActivity(NewPipActLoveFrames.class).setup().get();
        // Drains the main looper tasks posted during creation.
        idle();
    }

    @Test
    public void pickerListsEachGroupUnderItsHeaderAndATapOpensThatLayout() {
        RecyclerView recycler = act.findViewById(R.id.recycler);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            // Header rows are TextViews and are written out by their text; every other row is
            // written as L.
            rows.append(child instanceof TextView ? ((TextView) child).getText() : "L").append(',');
        }
        // Four headers, each followed by two layout rows, make twelve rows in all, which the tall
        // screen lets the RecyclerView lay out at once.
        assertEquals("Magazine Pip,L,L,1 Pic pip,L,L,2 Pic pip,L,L,3 Pic pip,L,L,", rows.toString());

        // Child 11 is the second layout row under the 3 Pic pip header; the test expects it to
        // select pack 2, index 1.
        recycler.getChildAt(11).performClick();
        assertEquals(2, act.selectedMask.pack);
        assertEquals(1, act.selectedMask.index);
        // That layout gives a preview strip of three slots.
        assertEquals(3, ((ViewGroup) act.findViewById(R.id.preview_image_scroll_container_view)).getChildCount());
    }

    @Test
    public void picksFillTheNextEmptySlotAndADeletedSlotIsFilledAgain() throws IOException {
        // Cell(2, 0) has three slots, as the 1/3 and 3/3 counts below show.
        act.showMaskFragment(new Cell(2, 0));
        Uri red = image(Color.RED, Color.RED);
        act.animateToPreview(red, null);
        // These two picks fill slots 0 and 1.
        act.animateToPreview(red, null);
        ViewGroup strip = act.findViewById(R.id.preview_image_scroll_container_view);
        TextView count = act.findViewById(R.id.preview_image_text_view);
        // Kept so the test can check that it is recycled once its slot is deleted.
        Bitmap deleted = act.slotBitmaps[0];
        strip.getChildAt(0).findViewById(R.id.item_preview_delete_button).performClick();
        assertTrue(deleted.isRecycled());
        // Slot 0 is empty again, so only slot 1 is counted.
        assertEquals("1/3", count.getText().toString());

        // Selecting the empty third slot, then making two more picks, fills it and the deleted
        // slot 0, giving 3/3.
        strip.getChildAt(2).performClick();
        act.animateToPreview(red, null);
        act.animateToPreview(red, null);
        assertEquals("3/3", count.getText().toString());
    }

    @Test
    public void okBuildsOneMaskedPiecePerCellAndTheFgTabSwitchesLayouts() throws IOException {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        // Each slot gets a solid image, so the centre pixel of each piece shows which image it
        // holds.
        buildEditor(new Cell(2, 0), image(colors[0], colors[0]), image(colors[1], colors[1]), image(colors[2], colors[2]));
        assertEquals(3, act.cutContainer.getChildCount());
        for (int i = 0; i < 3; i++) {
            CutImageView piece = piece(i);
            // The piece draws the very slot bitmap, not a copy of it.
            assertSame(act.slotBitmaps[i], bitmapOf(piece));
            Bitmap drawn = Bitmap.createBitmap(piece.getWidth(), piece.getHeight(), Bitmap.Config.ARGB_8888);
            piece.draw(new Canvas(drawn));
            // Pixel (1, 1) is transparent, so the piece's mask leaves its corner uncovered.
            assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));
            // The centre stays opaque and shows the slot's solid colour.
            assertEquals(colors[i], drawn.getPixel(piece.getWidth() / 2, piece.getHeight() / 2));
        }

        ((ViewGroup) act.findViewById(R.id.main_fg_image_scroll_container_view)).getChildAt(4).performClick();
        // Tapping the fifth foreground thumbnail switches to a layout with two pieces.
        assertEquals(2, act.cutContainer.getChildCount());
    }

    @Test
    public void okWithNoImageInTheSlotsOnlyToasts() {
        act.showMaskFragment(new Cell(1, 0));
        // The count view is the OK button; with every slot empty it is expected only to show a
        // toast.
        act.findViewById(R.id.preview_image_count_view).performClick();
        assertEquals("No image selected", ShadowToast.getTextOfLatestToast());
        // No pieces are built, and the gallery menu and AlbumFragment stay on screen.
        assertEquals(0, act.cutContainer.getChildCount());
        assertEquals(View.VISIBLE, act.findViewById(R.id.gallery_menu_view).getVisibility());
        assertTrue(act.currentFragment instanceof AlbumFragment);
    }

    @Test
    public void draggingAPieceOntoAnotherSwapsTheirImages() throws IOException {
        Uri red = image(Color.RED, Color.RED);
        Uri blue = image(Color.BLUE, Color.BLUE);
        buildEditor(new Cell(1, 0), red, blue);
        CutImageView first = piece(0);
        // The drag uses screen positions, so the drop point is the second piece's centre as it
        // appears on screen.
        int[] from = centreOnScreen(first);
        int[] to = centreOnScreen(piece(1));
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, from));
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, to));
        // Down, one move onto the other piece and up make a complete drag.
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, to));

        // The two slots trade their URIs.
        assertEquals(blue, act.slotUris[0]);
        assertEquals(red, act.slotUris[1]);
        // After the swap, each piece again draws its own slot's bitmap, so the arrays and the
        // views stay in step.
        assertSame(act.slotBitmaps[0], bitmapOf(first));
        assertSame(act.slotBitmaps[1], bitmapOf(piece(1)));
        // The floating copy shown during the drag is hidden when the drag ends.
        assertEquals(View.INVISIBLE, act.dragImageView.getVisibility());
    }

    @Test
    public void flipMirrorsTheCollageAndFlipsItBack() {
        View collage = act.findViewById(R.id.editor_image_view);
        act.findViewById(R.id.button_flip).performClick();
        // One press mirrors the collage with a 180 degree turn about the Y axis; a second press
        // turns it back to 0.
        assertEquals(180f, collage.getRotationY(), 0);
        act.findViewById(R.id.button_flip).performClick();
        assertEquals(0f, collage.getRotationY(), 0);
    }

    @Test
    public void clearEmptiesEverySlotAndPiece() throws IOException {
        buildEditor(new Cell(1, 0), image(Color.RED, Color.RED), image(Color.BLUE, Color.BLUE));
        // Clear empties both slot arrays and the pieces' bitmaps, and resets the count to 0/2.
        act.findViewById(R.id.main_button_clear).performClick();
        for (int i = 0; i < 2; i++) {
            assertNull(act.slotUris[i]);
            assertNull(act.slotBitmaps[i]);
            assertNull(bitmapOf(piece(i)));
        }
        assertEquals("0/2", ((TextView) act.findViewById(R.id.preview_image_text_view)).getText().toString());
    }

    @Test
    public void tapOnAPieceOpensThePopMenuWhoseDeleteEmptiesThatSlot() throws IOException {
        buildEditor(new Cell(1, 1), image(Color.RED, Color.RED), image(Color.BLUE, Color.BLUE));
        CutImageView second = piece(1);
        // A point at the piece's own centre is enough here, because a tap does not need to reach
        // another piece.
        int[] centre = {second.getWidth() / 2, second.getHeight() / 2};
        second.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, centre));
        // Down and up with no move in between count as a tap, which opens the pop menu.
        second.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, centre));
        assertEquals(View.VISIBLE, act.popMenuView.getVisibility());
        // The menu's tag holds the index of the piece it was opened for, 1 here.
        assertEquals(1, act.popMenuView.getTag());

        // Delete empties the slot named by the menu's tag and hides the menu.
        act.findViewById(R.id.main_popup_button_delete).performClick();
        assertNull(act.slotUris[1]);
        assertNull(bitmapOf(second));
        assertEquals(View.GONE, act.popMenuView.getVisibility());
    }

    @Test
    public void bundledAndAlbumBackgroundsAreBlurredIntoTheEditor() throws IOException {
        // Cell(0, 0) with one image is enough to get into the editor.
        buildEditor(new Cell(0, 0), image(Color.RED, Color.RED));
        act.findViewById(R.id.button_change_bg).performClick();
        ViewGroup backgrounds = act.findViewById(R.id.main_bg_image_scroll_container_view);
        // Child 2 of the background strip is a bundled background; idle lets its blur finish.
        backgrounds.getChildAt(2).performClick();
        idle();
        int pixel = background().getPixel(50, 50);
        // The expected channel values are fixed readings, each with a tolerance of 4.
        assertEquals(0xBA, Color.red(pixel), 4);
        assertEquals(0x68, Color.green(pixel), 4);
        assertEquals(0xC8, Color.blue(pixel), 4);

        // Child 0 opens the album to pick a background instead of applying one.
        backgrounds.getChildAt(0).performClick();
        assertTrue(act.currentFragment instanceof AlbumFragment);
        // Called directly with what a pick would deliver: an image that is half black and half
        // white.
        act.loadBackground(image(Color.BLACK, Color.WHITE), null);
        idle();
        Bitmap blurred = background();
        int h = blurred.getHeight() / 2;
        // The outermost columns are still pure black and pure white after blurring.
        assertEquals(Color.BLACK, blurred.getPixel(0, h));
        assertEquals(Color.WHITE, blurred.getPixel(blurred.getWidth() - 1, h));
        // Mid-row, where the two halves meet, red is expected near 128, within 20, as the blur
        // mixes them.
        assertEquals(128, Color.red(blurred.getPixel(blurred.getWidth() / 2, h)), 20);
    }

    @Test
    public void textPanelSetsTheWatermarkTextColourAndFont() {
        TextView watermark = act.findViewById(R.id.editor_watermark_text_view);
        watermark.performClick();
        // The panel is only checked for being open after the second click.
        watermark.performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.main_text_root_view).getVisibility());

        EditText editText = act.findViewById(R.id.editor_edit_text);
        // The text typed in the panel's own EditText is what OK copies to the watermark.
        editText.setText("Amor");
        ((ViewGroup) act.findViewById(R.id.editor_text_color_scroll_container_view)).getChildAt(1).performClick();
        ((ViewGroup) act.findViewById(R.id.editor_text_font_scroll_container_view)).getChildAt(1).performClick();
        // The second font choice is applied to the EditText first; its Typeface is captured so the
        // watermark can be checked for that same instance.
        Typeface font = editText.getTypeface();
        act.findViewById(R.id.button_text_ok).performClick();

        assertEquals("Amor", watermark.getText().toString());
        // The second colour swatch is #FF4081.
        assertEquals(Color.parseColor("#FF4081"), watermark.getCurrentTextColor());
        assertSame(font, watermark.getTypeface());
        // OK hides the panel as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, act.findViewById(R.id.main_text_root_view).getVisibility());
    }

    @Test
    public void downloadedAndBundledStickersAreAddedToTheEditor() throws IOException {
        buildEditor(new Cell(0, 1), image(Color.RED, Color.RED));
        // A downloaded sticker is set up by copying a solid PNG into the Love category folder
        // under LoveFrames/.sticker.
        File love = new File(Environment.getExternalStorageDirectory(), "LoveFrames/.sticker/Love");
        love.mkdirs();
        // image returns a file URI, so its path is the PNG on disk.
        Files.copy(new File(image(Color.BLUE, Color.BLUE).getPath()).toPath(), new File(love, "1.png").toPath());
        // Stickers are added as children of editorView, so the count taken here is the baseline.
        int before = act.editorView.getChildCount();

        act.findViewById(R.id.button_sticker).performClick();
        // idle lets the sticker list load before its first entry is tapped.
        idle();
        ((RecyclerView) act.findViewById(R.id.recyclerSticker)).getChildAt(0).findViewById(R.id.ivSticker).performClick();
        // The panel is opened again so a bundled sticker can be picked from the grid.
        act.findViewById(R.id.button_sticker).performClick();
        ((GridView) act.findViewById(R.id.editor_sticker_grid_view)).performItemClick(null, 3, 3);

        // Each tap adds exactly one StickerView at the end, in tap order.
        assertEquals(before + 2, act.editorView.getChildCount());
        assertTrue(act.editorView.getChildAt(before) instanceof StickerView);
        assertTrue(act.editorView.getChildAt(before + 1) instanceof StickerView);
        assertEquals(View.INVISIBLE, act.findViewById(R.id.main_sticker_root_view).getVisibility());

        // Offline, the category lists the sticker that was downloaded, and a tap adds it.
        shadowOf(act.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network, the category listing comes from what is already on disk.
        act.findViewById(R.id.button_sticker).performClick();
        ((RecyclerView) act.findViewById(R.id.recyclerStickerCategory)).getChildAt(0).performClick();
        idle();
        RecyclerView stickers = act.findViewById(R.id.recyclerSticker);
        // Only the downloaded 1.png is listed.
        assertEquals(1, stickers.getAdapter().getItemCount());
        stickers.getChildAt(0).findViewById(R.id.ivSticker).performClick();
        // Tapping it adds a third sticker.
        assertEquals(before + 3, act.editorView.getChildCount());
    }

    @Test
    public void aSaveThatCannotWriteStopsTheWheelAndSaysSo() throws IOException {
        buildEditor(new Cell(0, 0), image(Color.RED, Color.RED));
        // A plain file named LoveFrames takes the folder's path, so the save cannot create its
        // directory.
        new File(Environment.getExternalStorageDirectory(), "LoveFrames").createNewFile();
        act.findViewById(R.id.main_button_save).performClick();
        idle();
        // The progress wheel is hidden again and the failure toast is shown, while the screen
        // stays open.
        assertEquals(View.GONE, act.findViewById(R.id.main_blur_progress_wheel).getVisibility());
        assertEquals(act.getString(R.string.txt_save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
    }

    @Test
    public void saveWritesA1024JpegIntoTheAppFolderAndOpensTheShareScreen() throws IOException {
        buildEditor(new Cell(0, 0), image(Color.RED, Color.RED));
        act.findViewById(R.id.main_button_save).performClick();
        idle();

        // Exactly one file is expected in the folder after one save.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "LoveFrames").listFiles();
        assertEquals(1, saved.length);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only reads the size and MIME type without allocating pixels.
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(saved[0])) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // The saved image is 1024 x 1024 even though the source image is 200 x 200.
        assertEquals(1024, options.outWidth);
        assertEquals(1024, options.outHeight);
        assertEquals("image/jpeg", options.outMimeType);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(ShareLoveFramesAct.class.getName(), next.getComponent().getClassName());
        // The share screen receives a URI string that must open through the content resolver to
        // the same number of bytes as the saved file.
        try (InputStream shared = act.getContentResolver().openInputStream(Uri.parse(next.getStringExtra("uriImage")))) {
            assertEquals(saved[0].length(), shared.readAllBytes().length);
        }
        // The editor finishes after handing off to the share screen.
        assertTrue(act.isFinishing());
    }

    /** Picks a layout, flies each image into the next slot as the gallery does, and presses OK. */
    private void buildEditor(Cell layout, Uri... images) {
        // This must run first, because the chosen layout decides how many slots the picks can
        // fill.
        act.showMaskFragment(layout);
        for (Uri uri : images) {
            act.animateToPreview(uri, null);
        }
        // The count view is OK; idle lets the pieces finish building.
        act.findViewById(R.id.preview_image_count_view).performClick();
        idle();
    }

    /** A 200 x 200 PNG, left half one colour and right half another. */
    private Uri image(int left, int right) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // eraseColor fills the whole bitmap with the left colour first.
        bitmap.eraseColor(left);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits the next fill to x 100 to 199, the right half.
        canvas.clipRect(100, 0, 200, 200);
        canvas.drawColor(right);
        // Written to the activity's cache dir, with a unique name on each call.
        File file = File.createTempFile("img", ".png", act.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps the solid colours exact, which the pixel checks rely on.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This is a file URI, so getPath gives the PNG's path on disk.
        return Uri.fromFile(file);
    }

    private CutImageView piece(int i) {
        // The cast holds because cutContainer's children are the pieces that OK builds.
        return (CutImageView) act.cutContainer.getChildAt(i);
    }

    private Bitmap background() {
        return bitmapOf(act.findViewById(R.id.editor_bg_image_view));
    }

    /**
     * Tests that expect null here rely on the view holding a BitmapDrawable whose bitmap is null;
     * a null drawable would throw instead.
     */
    private static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int[] centreOnScreen(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // Adds half the width and height to the top-left screen position, giving the centre.
        return new int[]{loc[0] + view.getWidth() / 2, loc[1] + view.getHeight() / 2};
    }

    private static MotionEvent touch(int action, int[] at) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event, with both down time and event time set to now and no meta state.
        return MotionEvent.obtain(now, now, action, at[0], at[1], 0);
    }

    private static void idle() {
        // Runs every task queued on the main looper, including ones those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
