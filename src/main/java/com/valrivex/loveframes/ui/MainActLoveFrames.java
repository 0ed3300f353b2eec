/*
 * Wires eight buttons to their flows. PIP camera and more frames start PIPLoveFramesAct with the
 * button's label as FromMain. Gallery and hot stickers store that label, get storage permission,
 * pick an image with ACTION_GET_CONTENT, send it to CropImageActLoveFrames and pass the cropped
 * image's path to PIPMakingLoveFramesAct. Collage and my photos start their screens directly, and
 * fromMainSource is the only state carried across these steps.
 */
package com.valrivex.loveframes.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;

/**
 * The main screen: PIP camera and more frames open the camera screen; gallery and hot stickers
 * pick an image, crop it and open the editor; collage, my photos, share and rate.
 */
public class MainActLoveFrames extends PhotoEditorActivity implements View.OnClickListener {
    /**
     * Request codes that tell pick and crop results apart in onActivityResult, and mark the
     * permission request in onRequestPermissionsResult.
     */
    static final int PICK_REQUEST = 1;
    static final int CROP_REQUEST = 2;
    static final int STORAGE_REQUEST = 3;

    /** The "FromMain" value of the gallery or hot stickers entry whose pick is under way. */
    String fromMainSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main_love);
        // Restored because the activity may be recreated while the picker or crop screen is open,
        // and the last step still needs the source.
        if (savedInstanceState != null) {
            fromMainSource = savedInstanceState.getString("FromMain");
        }
        int[] buttons = {R.id.btnPipCam, R.id.btnMoreFrames, R.id.btnGallery, R.id.btnHotStickers,
                R.id.btnCollage, R.id.btnMyPhotos, R.id.btnShareApp, R.id.btnRateApp};
        // Every id must exist in act_main_love, since findViewById would give null and
        // setOnClickListener would then throw.
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("FromMain", fromMainSource);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPipCam:
                // The label text itself is the FromMain value that the next screen receives.
                openCamera(getString(R.string.txt_pip_cam));
                break;
            case R.id.btnMoreFrames:
                openCamera(getString(R.string.txt_more_frames));
                break;
            case R.id.btnGallery:
                pickImage(getString(R.string.txt_gallery));
                break;
            case R.id.btnHotStickers:
                pickImage(getString(R.string.txt_hot_stickers));
                break;
            case R.id.btnCollage:
                startActivity(new Intent(this, NewPipActLoveFrames.class));
                break;
            case R.id.btnMyPhotos:
                startActivity(new Intent(this, MyCreatePhotosActLoveFrames.class));
                break;
            case R.id.btnShareApp:
                shareApp(this);
                break;
            case R.id.btnRateApp:
                openUrl("https://play.google.com/store/apps/details?id=" + getPackageName());
                break;
        }
    }

    private void openCamera(String fromMain) {
        Intent intent = new Intent(this, PIPLoveFramesAct.class);
        intent.putExtra("FromMain", fromMain);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    private void pickImage(String fromMain) {
        // Set before the permission check, so both paths to openGallery, now or after the
        // permission dialog, lead to the same source.
        fromMainSource = fromMain;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            // The answer comes back through onRequestPermissionsResult with STORAGE_REQUEST.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
        }
    }

    private void openGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.txt_select_picture)), PICK_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_REQUEST) {
            // Reads the current permission state rather than grantResults; a denial only shows a
            // toast, and the pick is dropped.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                Toast.makeText(this, getString(R.string.media_access_denied_msg), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or crop, or one that sent no data, ends the flow without a message.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_REQUEST && data.getData() != null) {
            // The picked uri goes to the crop screen, whose answer comes back here under
            // CROP_REQUEST.
            startActivityForResult(CropImageActLoveFrames.createIntent(this, data.getData()), CROP_REQUEST);
        } else if (requestCode == CROP_REQUEST && data.hasExtra("croppedUri")) {
            Uri croppedUri = data.getParcelableExtra("croppedUri");
            Intent intent = new Intent(this, PIPMakingLoveFramesAct.class);
            intent.putExtra("FromMain", fromMainSource);
            // The editor gets a file path rather than the uri, plus CropReq set to Yes.
            intent.putExtra("selectedImagePath", getRealPathFromUri(croppedUri));
            intent.putExtra("CropReq", "Yes");
            startActivity(intent);
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        }
    }
}
