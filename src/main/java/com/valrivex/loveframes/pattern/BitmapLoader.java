/*
 * Gathers gallery queries, bitmap decoding and saving behind one lazily made shared instance, with
 * decodeFile and sampleSize static. Albums come from MediaStore, then each album's image uris,
 * which loadThumbnail or decodeUri open through the content resolver. decodeUri and decodeFile
 * size an image in two passes, bounds first, with sampleSize choosing the halving. prepareBitmap
 * shrinks a bitmap for BlurProcessor, and saveBitmap writes a JPEG that registerImage enters into
 * MediaStore.
 */
package com.valrivex.loveframes.pattern;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.valrivex.loveframes.model.Album;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Loads, decodes and saves the images of the collage screen and its gallery. */
public class BitmapLoader {
    /** Decoded images are subsampled by powers of two down to at most this many pixels. */
    static final int MAX_PIXELS = 1024 * 1024;
    /** Longest side of the bitmap that prepareBitmap hands to the blur. */
    static final int PREPARED_SIZE = 480;

    private static BitmapLoader instance;

    /**
     * Synchronized so threads calling at once still share one instance.
     */
    public static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    /** The image at uri with width and height divided by sampleSize, or null. */
    public Bitmap loadThumbnail(Context context, Uri uri, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Example: sampleSize 4 on a 4000 x 3000 image gives 1000 x 750; no bounds pass is made
        // here.
        options.inSampleSize = sampleSize;
        return decode(context, uri, options);
    }

    /** The file path of a file or MediaStore uri, or null. */
    public String getPath(Context context, Uri uri) {
        // A file uri already holds its path; any other scheme goes to the _data column lookup,
        // which may give null.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return ImageUriUtils.getDataColumn(context, uri, null, null);
    }

    /** The buckets that hold images, by name, each with its image count. */
    public List<Album> loadAlbums(Context context) {
        String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Map<String, Album> albums = new LinkedHashMap<>();
        // Rows come sorted by bucket display name, one per image; the LinkedHashMap keeps
        // first-seen order, so the returned list follows that sort.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(0);
                // Keyed by bucket id, not name, so folders with the same name stay separate; three
                // rows of one bucket give one Album with count 3.
                Album album = albums.get(id);
                if (album == null) {
                    album = new Album(cursor.getString(1), id);
                    albums.put(id, album);
                }
                album.count++;
            }
        }
        return new ArrayList<>(albums.values());
    }

    /** The content uris of the album's images, newest first. */
    public List<Uri> loadImages(Context context, Album album) {
        List<Uri> uris = new ArrayList<>();
        // The bucket id is passed as a selection argument, and each _ID becomes a content uri
        // under the external images table.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.BUCKET_ID + "=?",
                new String[]{album.bucketId}, MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
        }
        return uris;
    }

    /** The bitmap of an asset file, or null when it cannot be read. */
    public Bitmap loadAssetBitmap(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The image at uri, or null. minPixels is read as the fewest pixels the result keeps: the image
     * is halved while it holds more than MAX_PIXELS and the half still holds minPixels, so a slot
     * (slotCount) and the background (480 * 480) both get a bitmap of at most about 1024 x 1024.
     */
    public Bitmap decodeUri(Context context, Uri uri, int minPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight, so the real size is known before
        // inSampleSize is set.
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, minPixels);
        options.inJustDecodeBounds = false;
        // decode opens a fresh stream, since the bounds pass consumed and closed the first one.
        return decode(context, uri, options);
    }

    /** A mutable ARGB_8888 copy, scaled to at most PREPARED_SIZE on its longer side, for the blur. */
    public Bitmap prepareBitmap(Bitmap bitmap) {
        // Example: 1920 x 1080 gives scale 0.25 and 480 x 270; a 300 x 200 bitmap keeps scale 1
        // and is never enlarged.
        float scale = Math.min(1f, (float) PREPARED_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max(1, ...) keeps thin images valid: 4800 x 4 would round its height to 0 and gets
        // 1 instead.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        return scaled.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Writes bitmap as a JPEG to directory/fileName and registers it in MediaStore under title and
     * timeMillis. Returns the new MediaStore uri, or null when writing fails.
     */
    public Uri saveBitmap(Context context, ContentResolver resolver, String title, long timeMillis,
                          String directory, String fileName, Bitmap bitmap) {
        File dir = new File(directory);
        dir.mkdirs();
        File file = new File(dir, fileName);
        // A folder that could not be made shows up as an IOException here, which returns null.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DATE_TAKEN, timeMillis);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // If registration fails, the JPEG stays on disk and null is returned.
        try {
            return registerImage(resolver, file, values);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Registers an image file in MediaStore with values and returns its uri. Before Android 10
     * the row points at the file; from Android 10 the media store refuses a path, so the row is
     * made under Pictures/ with the file's folder and name, and takes a copy of its bytes.
     */
    public Uri registerImage(ContentResolver resolver, File file, ContentValues values) throws IOException {
        // values is changed in place, so the caller's ContentValues ends up holding DATA, or the
        // display name and relative path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        // Example: /storage/x/LoveFrames/a.jpg gets DISPLAY_NAME a.jpg and RELATIVE_PATH
        // Pictures/LoveFrames.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + file.getParentFile().getName());
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert skips the copy and returns null; an IOException while copying reaches the
        // caller with the row already made.
        if (uri != null) {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                Files.copy(file.toPath(), out);
            }
        }
        return uri;
    }

    /** The image file at path, subsampled to at most MAX_PIXELS, or null. */
    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // minPixels 0, so only MAX_PIXELS limits the halving.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, 0);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Doubles sample while the image at that sample exceeds MAX_PIXELS and the next halving keeps
     * at least minPixels. For 4000 x 3000 with minPixels 0, 12,000,000 pixels lead to 2, 3,000,000
     * lead to 4, and 750,000 stops there. With minPixels 1,000,000 it stops at 2. The long casts
     * keep width times height from overflowing int.
     */
    static int sampleSize(int width, int height, int minPixels) {
        int sample = 1;
        while ((long) (width / sample) * (height / sample) > MAX_PIXELS
                && (long) (width / (sample * 2)) * (height / (sample * 2)) >= minPixels) {
            sample *= 2;
        }
        return sample;
    }

    private Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}
