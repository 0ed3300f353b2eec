/*
 * Displays one saved image, named by the "uriImage" extra, in a zoomable view and offers back,
 * share and delete actions. The extra is parsed as a URI for display. For sharing, its path is
 * wrapped in a FileProvider content URI before it goes to ShareHelper. Deleting asks for
 * confirmation first, and a successful delete reports RESULT_OK to the caller before the activity
 * closes.
 */
package com.valrivex.loveframes.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.custom.TouchImageView;
import com.valrivex.loveframes.pattern.CrashRestartHandler;
import com.valrivex.loveframes.pattern.ShareHelper;

import java.io.File;

public class PhotoViewActLoveFrames extends PhotoEditorActivity {
    TouchImageView photoView;
    Uri imageUri;


    @Override
    public void onBackPressed() {
        // overridePendingTransition has to come right after finish() so the slide animations
        // replace the default exit transition.
        finish();
        overridePendingTransition(R.anim.anim_left_to_right, R.anim.anim_right_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo_view_love);

        // Replaces the process-wide handler for uncaught exceptions on every thread with one built
        // around this activity, overriding whatever an earlier screen installed.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashRestartHandler(PhotoViewActLoveFrames.this));

        AdView adView = findViewById(R.id.adView);

        setupBannerAd(adView);

        photoView = findViewById(R.id.iv_create_image);
        // The caller must supply this extra, because Uri.parse throws on null and the activity
        // would fail in onCreate.
        imageUri = Uri.parse(getIntent().getStringExtra("uriImage"));
        photoView.setImageURI(imageUri);

        findViewById(R.id.mIvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getUriForFile throws IllegalArgumentException unless the file lies under a path
                // configured for this provider authority, so the shared image must live in such a
                // directory.
                ShareHelper.share(PhotoViewActLoveFrames.this, getString(R.string.txt_app_share_info) + getPackageName(), FileProvider.getUriForFile(PhotoViewActLoveFrames.this, "com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.provider", new File(imageUri.getPath())));
            }
        });
        findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(PhotoViewActLoveFrames.this);
                dialog.setContentView(R.layout.delete_dialog_view_love);
                // The dialog takes 90% of the screen width, so a 1080 px wide display gives 972
                // px, and its height wraps the content.
                int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.findViewById(R.id.tvYes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Here the same extra is read as a filesystem path rather than as a URI.
                        // RESULT_OK and the toast follow only when delete() succeeds.
                        File file = new File(getIntent().getStringExtra("uriImage"));
                        if (file.delete()) {
                            Toast.makeText(PhotoViewActLoveFrames.this, getString(R.string.txt_file_delete_successfully), Toast.LENGTH_SHORT).show();
                            Intent returnIntent = new Intent();
                            setResult(Activity.RESULT_OK, returnIntent);
                        }
                        // The activity closes even when delete() fails, and then the caller gets
                        // the default RESULT_CANCELED.
                        finish();
                    }
                });
                dialog.findViewById(R.id.tvNo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing no only closes the dialog and leaves the image and the activity
                        // as they are.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }
}
