/*
 * Adds a generated image to the test environment's media store so that loader tests have a real
 * content URI to decode. It inserts a row with the name, album and time taken, then writes a solid
 * red JPEG through the returned URI and hands that URI back.
 */
package com.valrivex.loveframes.pattern;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;

/** Test fixture: puts a red w x h JPEG into the host's media store, in album DCIM or Pictures. */
public class TestImages {
    /**
     * taken sets DATE_TAKEN and is part of the display name, so images added with different times
     * get different names.
     */
    public static Uri add(String bucket, int w, int h, long taken) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        // For example, "Pictures" with taken 1 gives "Pictures1.jpg".
        values.put(MediaStore.Images.Media.DISPLAY_NAME, bucket + taken + ".jpg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, bucket);
        values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        // A device derives the bucket id from the folder; the host's store leaves it to the caller.
        values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(bucket.hashCode()));
        // The row must exist before its content can be opened for writing.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // JPEG at quality 90, so decoded pixels may differ slightly from pure red.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }
}
