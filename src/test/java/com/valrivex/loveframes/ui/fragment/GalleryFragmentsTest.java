/*
 * Checks the gallery fragments against images added through TestImages under folder names, which
 * show up as albums with their counts. One test picks an album and then an image in the editor
 * activity and expects the image in the activity's first slot. Another recreates the activity
 * between steps to check that the background pickers come back in the same mode and album. The
 * last hosts the share result fragment alone in a plain FragmentActivity. Storage permissions are
 * granted before each test so the fragments can read the images.
 */
package com.valrivex.loveframes.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.model.Cell;
import com.valrivex.loveframes.pattern.TestImages;
import com.valrivex.loveframes.ui.NewPipActLoveFrames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryFragmentsTest {
    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void anAlbumOpensItsImagesAndAPickGoesToTheActivitysSlot() throws Exception {
        TestImages.add("DCIM", 40, 30, 1);
        TestImages.add("Pictures", 40, 30, 2);
        // The last image added is kept as newest, and the grid is expected to list it at position
        // 0.
        Uri newest = TestImages.add("Pictures", 40, 30, 3);
        NewPipActLoveFrames activity = Robolectric.buildActivity(NewPipActLoveFrames.class).setup().get();
        // showMaskFragment opens the album list as the activity's currentFragment.
        activity.showMaskFragment(new Cell(1, 0));
        AlbumFragment albums = (AlbumFragment) activity.currentFragment;

        ListView list = albums.getView().findViewById(R.id.gallery_album_list_view);
        // Two albums, DCIM and Pictures. Index 1 is Pictures with its 2 images in brackets, so
        // DCIM comes first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Pictures (2)", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        // The click reaches the list's item listener with position 1 even with a null view. Idling
        // lets the fragment switch to the gallery.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        GalleryFragment gallery = (GalleryFragment) activity.currentFragment;
        GridView grid = gallery.getView().findViewById(R.id.gallery_grid);
        assertEquals("Pictures", ((TextView) gallery.getView().findViewById(R.id.gallery_top_text_view)).getText());
        assertEquals(2, grid.getAdapter().getCount());
        // getView builds a cell outside the grid to pass to the click. The looper then advances
        // five seconds of fake time so delayed work after the pick can finish.
        View cell = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(cell, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Position 0 holds the newest image, which lands in slot 0 together with a bitmap.
        assertEquals(newest, activity.slotUris[0]);
        assertNotNull(activity.slotBitmaps[0]);
    }

    /**
     * Returns the first attached fragment of the type, or null. Callers go on to call getView, so
     * a missing fragment ends in NullPointerException.
     */
    private static <T> T shown(FragmentActivity activity, Class<T> type) {
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @Test
    public void theBackgroundPickersKeepTheirModeWhenTheScreenIsRecreated() throws Exception {
        TestImages.add("Pictures", 40, 30, 1);
        ActivityController<NewPipActLoveFrames> controller = Robolectric.buildActivity(NewPipActLoveFrames.class).setup();
        // The background change button and then the first child of the scroll container open the
        // album list for a background. After recreate, the hidden bottom placeholder shows that
        // mode survived.
        controller.get().findViewById(R.id.button_change_bg).performClick();
        ((ViewGroup) controller.get().findViewById(R.id.main_bg_image_scroll_container_view)).getChildAt(0).performClick();
        controller.recreate();
        AlbumFragment albums = shown(controller.get(), AlbumFragment.class);
        assertEquals(View.GONE, albums.getView().findViewById(R.id.gallery_album_bottom_placeholder).getVisibility());

        ((ListView) albums.getView().findViewById(R.id.gallery_album_list_view)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating again after the album pick must bring back the gallery in direct pick mode,
        // with the same album and its one image.
        controller.recreate();
        GalleryFragment gallery = shown(controller.get(), GalleryFragment.class);
        assertTrue(gallery.isDirectPick());
        assertEquals("Pictures", ((TextView) gallery.getView().findViewById(R.id.gallery_top_text_view)).getText());
        assertEquals(1, ((GridView) gallery.getView().findViewById(R.id.gallery_grid)).getAdapter().getCount());
    }

    @Test
    public void theResultScreenSharesItsImage() throws Exception {
        Uri uri = TestImages.add("Pictures", 100, 100, 1);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // imageUri is set before the fragment is added, since the fragment builds its view during
        // commitNow.
        ShareResultFragment fragment = new ShareResultFragment();
        fragment.imageUri = uri;
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ImageButton button = fragment.getView().findViewById(R.id.editor_share_image_button);
        assertNotNull(button.getDrawable());
        // The shown path contains /Pictures/Pictures1 for the first image added under Pictures.
        assertTrue(((TextView) fragment.getView().findViewById(R.id.editor_share_image_path_text_view)).getText().toString().contains("/Pictures/Pictures1"));
        button.performClick();
        // The share button starts ACTION_SEND directly with the URI as EXTRA_STREAM, not through a
        // chooser.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
