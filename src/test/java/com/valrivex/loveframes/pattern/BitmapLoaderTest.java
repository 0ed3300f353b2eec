package com.valrivex.loveframes.pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.valrivex.loveframes.model.Album;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final BitmapLoader loader = BitmapLoader.getInstance();

    @Test
    public void albumsAndTheirImagesComeFromMediaStore() throws Exception {
        Uri older = TestImages.add("Pictures", 40, 30, 1000);
        TestImages.add("DCIM", 40, 30, 1500);
        Uri newer = TestImages.add("Pictures", 40, 30, 2000);

        List<Album> albums = loader.loadAlbums(context);
        assertEquals(2, albums.size());
        assertEquals("DCIM", albums.get(0).name);
        assertEquals("Pictures", albums.get(1).name);
        assertEquals(2, albums.get(1).count);
        assertEquals(Arrays.asList(newer, older), loader.loadImages(context, albums.get(1)));
    }

    @Test
    public void saveBitmapWritesAJpegAndRegistersIt() throws Exception {
        File dir = new File(folder.getRoot(), "LoveFrames");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Uri uri = loader.saveBitmap(context, context.getContentResolver(), "a.jpg", 5000, dir.getPath(), "a.jpg", bitmap);

        File file = new File(dir, "a.jpg");
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(2, in.read(head));
        }
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
        try (InputStream registered = context.getContentResolver().openInputStream(uri)) {
            assertEquals(file.length(), registered.readAllBytes().length);
        }
        assertTrue(loader.getPath(context, uri).contains("/Pictures/LoveFrames/a"));
    }

    @Test
    public void decodeUriGivesAUsableBitmapToBothCallers() throws Exception {
        Uri uri = TestImages.add("Pictures", 2400, 1600, 1);
        int slotCount = 3;
        for (int third : new int[]{slotCount, 480 * 480}) {
            Bitmap bitmap = loader.decodeUri(context, uri, third);
            assertEquals(1200, bitmap.getWidth());
            assertEquals(800, bitmap.getHeight());
        }
    }

    @Test
    public void decodingHalvesTheImageOnlyWhileItKeepsTheLeastPixelsAsked() {
        assertEquals(1, BitmapLoader.sampleSize(1000, 1000, 0));
        assertEquals(4, BitmapLoader.sampleSize(4000, 4000, 0));
        assertEquals(2, BitmapLoader.sampleSize(4000, 4000, 2000 * 2000));
    }
}
