/*
 * Encodes one bitmap and writes it to a uri on a background thread, then reports the outcome on
 * the main thread. The output format defaults to PNG and can be changed before saveTo. Success and
 * failure are funnelled into a single error variable, so the listener is called once per save.
 */
package com.valrivex.loveframes.cropimgViewLove;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.valrivex.loveframes.cropimgViewLove.callback.CropSaveListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a bitmap to a uri in the chosen format, off the main thread. */
public class CropSaveRequest {
    private final Context context;
    private final Bitmap bitmap;
    /**
     * The quality of 95 used in saveTo matters only for lossy formats; PNG ignores it.
     */
    private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.PNG;

    CropSaveRequest(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    public void setOutputFormat(Bitmap.CompressFormat outputFormat) {
        this.outputFormat = outputFormat;
    }

    public void saveTo(final Uri uri, final CropSaveListener listener) {
        CropImageView.runInBackground(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                // A file uri is written directly, as ContentResolver reads one; others go through it.
                try (OutputStream out = ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                        ? new FileOutputStream(uri.getPath()) : context.getContentResolver().openOutputStream(uri)) {
                    // openOutputStream can return null, and compress returns false when it fails.
                    // Both are turned into an IOException, so they are reported like any other
                    // write error.
                    if (out == null || !bitmap.compress(outputFormat, 95, out)) {
                        throw new IOException("Cannot write " + uri);
                    }
                } catch (Exception e) {
                    error = e;
                }
                // Reported once the stream is closed, so the file is complete when it is read.
                final Exception failure = error;
                CropImageView.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            listener.onSaveComplete(uri);
                        } else {
                            listener.onSaveFailed(failure);
                        }
                    }
                });
            }
        });
    }
}
