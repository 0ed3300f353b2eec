/*
 * Robolectric tests, using native graphics, for BitmapLoader. One test decodes a real JPEG that
 * TestImages puts into the media store and checks the decoded size. The other checks the static
 * sampleSize calculation directly against a few size and pixel-count cases.
 */
package com.valrivex.loveframes.pattern;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared singleton, so both calls in the loop go through one loader.
     */
    private final BitmapLoader loader = BitmapLoader.getInstance();

    @Test
    public void decodeUriGivesAUsableBitmapToBothCallers() throws Exception {
        // A 2400 x 1600 JPEG in the Pictures album.
        Uri uri = TestImages.add("Pictures", 2400, 1600, 1);
        int slotCount = 3;
        // The third argument takes one kind of value from each caller, a small count and a pixel
        // count of 480 x 480; both must yield a 1200 x 800 bitmap, half the stored size.
        for (int third : new int[]{slotCount, 480 * 480}) {
            Bitmap bitmap = loader.decodeUri(context, uri, third);
            assertEquals(1200, bitmap.getWidth());
            assertEquals(800, bitmap.getHeight());
        }
    }

    @Test
    public void decodingHalvesTheImageOnlyWhileItKeepsTheLeastPixelsAsked() {
        // With no minimum, 1000 x 1000 keeps factor 1 and 4000 x 4000 gets 4. Asking for 2000 x
        // 2000 pixels stops at 2, because 4 would leave only 1000 x 1000.
        assertEquals(1, BitmapLoader.sampleSize(1000, 1000, 0));
        assertEquals(4, BitmapLoader.sampleSize(4000, 4000, 0));
        assertEquals(2, BitmapLoader.sampleSize(4000, 4000, 2000 * 2000));
    }
}
