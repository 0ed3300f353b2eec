/*
 * Reads the uri from its start intent into cropUri and adds CropFragment once. It finishes with
 * either a cancel or an OK result, which MainActLoveFrames reads under CROP_REQUEST.
 */
package com.valrivex.loveframes.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valrivex.loveframes.ui.fragment.CropFragment;

/**
 * Crop screen: hosts CropFragment on the image it was opened with and returns the cropped
 * image's uri as the "croppedUri" extra.
 */
public class CropImageActLoveFrames extends AppCompatActivity {
    private static final String EXTRA_CROP_URI = "cropUri";

    /** The image to crop, read by CropFragment. */
    public Uri cropUri;

    public static Intent createIntent(Context context, Uri uri) {
        return new Intent(context, CropImageActLoveFrames.class).putExtra(EXTRA_CROP_URI, uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every creation, so cropUri is set again after the activity is recreated.
        cropUri = getIntent().getParcelableExtra(EXTRA_CROP_URI);
        // After recreation the fragment manager restores CropFragment itself; adding it again
        // would put two on screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, CropFragment.newInstance()).commit();
        }
    }

    public void cancelCrop() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void setCroppedResult(Uri uri) {
        // The key croppedUri must match the one MainActLoveFrames reads.
        setResult(RESULT_OK, new Intent().putExtra("croppedUri", uri));
        finish();
    }
}
