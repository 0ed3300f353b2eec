/*
 * Shows a live camera preview in a square surface under a selected love-frame overlay, and passes
 * either a captured photo or a cropped gallery image to PIPMakingLoveFramesAct. onCreate fills the
 * frame, mask and icon lists and picks the starting styleIndex from intent extras. It then starts
 * the GL renderer before adding the surface callback, which hands each surface to that renderer. A
 * capture takes the next preview frame, turns it into a rotated square bitmap and saves it through
 * SaveImageTask. The gallery path runs through a storage permission check, the picker, a crop
 * screen and onActivityResult. styleIndex, fromMainSource and the three lists are shared by both
 * hand-offs, and the flash state is kept in the flash button's tag.
 */
package com.valrivex.loveframes.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.adapters.StyleSelectAdapter;
import com.valrivex.loveframes.camerarender.CameraGLRenderer;
import com.valrivex.loveframes.camerarender.RenderTarget;
import com.valrivex.loveframes.custom.TintableImageView;
import com.valrivex.loveframes.model.FrameItem2;
import com.valrivex.loveframes.listeners.OnFrameSelectedListener;
import com.valrivex.loveframes.pattern.CrashRestartHandler;
import com.valrivex.loveframes.pattern.FilePathUtils;
import com.valrivex.loveframes.pattern.StringUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * loadFrameThumbs, loadDownloadedFrames, loadDownloadedMasks, getRealPathFromUri and
 * getMinDimension are not declared here and are inherited from the PhotoEditorActivity side of the
 * hierarchy.
 */
public class PIPLoveFramesAct extends PhotoEditorActivity implements View.OnClickListener {
    /**
     * Identifies the crop screen's result in onActivityResult; gallery picks come back with
     * request code 1.
     */
    int cropRequestCode = 4398;
    /**
     * Indexes frameItems and maskItems together and is forwarded as "Style"; it stays 0 unless a
     * launch extra or a tap in the style list changes it.
     */
    int styleIndex = 0;
    SurfaceView previewSurface;
    RecyclerView styleRecycler;
    private CameraGLRenderer cameraRenderer;
    private TintableImageView flipCameraButton, flashButton, galleryButton;
    ImageView mainFrameView;
    private AppCompatImageView captureButton;
    PreviewSurfaceCallback surfaceCallback;
    AVLoadingIndicatorView loadingIndicator;
    public String selectedImagePath, lastImagePath;
    Bitmap capturedBitmap = null;
    /**
     * Toggled by flipCamera; it chooses the capture rotation and which camera onResume and
     * flipCamera open.
     */
    public int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    RelativeLayout.LayoutParams previewLayoutParams;
    File savedFile;
    /**
     * Forwarded as "FromMain" to the next screen; it keeps the empty value when the launch intent
     * has no such extra.
     */
    String  fromMainSource = "";
    public ArrayList<FrameItem2> maskItems , frameItems, iconItems;
    Uri savedUri;
    public Uri pickedUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pip_cam_love);
        Thread.setDefaultUncaughtExceptionHandler(new CrashRestartHandler(this));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // All three start empty, and only the FromMain branches below fill them.
        maskItems = new ArrayList<>();
        frameItems = new ArrayList<>();
        iconItems = new ArrayList<>();
        if (getIntent() != null && getIntent().hasExtra("FromMain")) {
            fromMainSource = getIntent().getStringExtra("FromMain");
            if (fromMainSource.equalsIgnoreCase(getString(R.string.txt_pip_cam))) {
                iconItems = loadFrameThumbs();
                frameItems = loadDownloadedFrames();
                maskItems = loadDownloadedMasks();
            } else if (fromMainSource.equalsIgnoreCase(getString(R.string.txt_more_frames))) {
                iconItems = loadFrameThumbs();
                frameItems = loadDownloadedFrames();
                maskItems = loadDownloadedMasks();
                if (getIntent().hasExtra("Internet")) {
                    if (getIntent().getStringExtra("Internet").equalsIgnoreCase("OFF")) {
                        // Entries whose path is "offLine" are skipped. For the rest, "onlineFrame"
                        // is stripped from the wanted name and ".png" and "onlineMask" from the
                        // mask file name. For example, "onlineFrame7" and ".../onlineMask7.png"
                        // both reduce to "7" and match, and the last match wins.
                        for (int i = 0; i < maskItems.size(); i++) {
                            if (!maskItems.get(i).getPath().equalsIgnoreCase("offLine")) {
                                String wantedName = getIntent().getStringExtra("shortingPositionByName").replace("onlineFrame", "");
                                String maskName = new File(maskItems.get(i).getPath()).getName().replace(".png", "").replace("onlineMask", "");
                                try {
                                    if (wantedName.equalsIgnoreCase(maskName)) {
                                        styleIndex = i;
                                    }
                                } catch (NumberFormatException ex) {
                                    styleIndex = 0;
                                }

                            }
                        }
                    } else if (getIntent().getStringExtra("Internet").equalsIgnoreCase("ON")) {
                        // With Internet "ON" the same name matching runs, but only when the name
                        // extra is present.
                        if (getIntent().hasExtra("shortingPositionByName")) {
                            for (int i = 0; i < maskItems.size(); i++) {
                                if (!maskItems.get(i).getPath().equalsIgnoreCase("offLine")) {
                                    String wantedName = getIntent().getStringExtra("shortingPositionByName").replace("onlineFrame", "");
                                    String maskName = new File(maskItems.get(i).getPath()).getName().replace(".png", "").replace("onlineMask", "");
                                    try {
                                        if (wantedName.equalsIgnoreCase(maskName)) {
                                            styleIndex = i;
                                        }
                                    } catch (NumberFormatException ex) {
                                        styleIndex = 0;
                                    }

                                }
                            }
                        }
                    }
                }
            }
            // For the PIP camera source, the trending position is shifted by the count of
            // non-"offLine" masks. With 3 such masks and TrandingPos 2, styleIndex becomes 5.
            // Other sources use the position as given.
            if (getIntent().hasExtra("TrandingPos")) {
                if (getIntent().getStringExtra("FromMain").equalsIgnoreCase(getString(R.string.txt_pip_cam))) {
                    int p = 0;
                    for (int i = 0; i < maskItems.size(); i++) {
                        if (!maskItems.get(i).getPath().equalsIgnoreCase("offLine")) {
                            p++;
                        }
                    }
                    styleIndex = getIntent().getIntExtra("TrandingPos", 0) + p;
                } else {
                    styleIndex = getIntent().getIntExtra("TrandingPos", 0);
                }
            }
        }
        mainFrameView = findViewById(R.id.main_frame);
        RequestBuilder<Bitmap> frameRequest;
        // An entry whose path is "offLine" is a bundled drawable loaded by resource id; any other
        // entry is loaded from its path.
        if (!frameItems.get(styleIndex).getPath().equalsIgnoreCase("offLine")) {
            frameRequest = Glide.with(this).asBitmap();
            frameRequest.load(frameItems.get(styleIndex).getPath());
        } else {
            frameRequest = Glide.with(this).asBitmap().load(frameItems.get(styleIndex).getResId());
        }
        frameRequest.into(mainFrameView);
        previewSurface = findViewById(R.id.surfaceView);
        loadingIndicator = findViewById(R.id.avi);
        styleRecycler = findViewById(R.id.recyclerPIPStyle);
        flipCameraButton = findViewById(R.id.iv_flipCamera);
        flashButton = findViewById(R.id.iv_flash);
        galleryButton = findViewById(R.id.iv_gallery);
        flashButton.setTag(1);
        flashButton.setImageResource(R.drawable.ic_flash_off);
        captureButton = findViewById(R.id.captureImage);
        flipCameraButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        // The preview surface and the frame overlay share one square LayoutParams, one screen
        // width on each side and vertically centred, so the overlay lies exactly over the preview.
        // On a 1080-pixel-wide screen both become 1080×1080.
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int surfPreview = point.x;
        previewLayoutParams = new RelativeLayout.LayoutParams(surfPreview, surfPreview);
        previewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        previewSurface.setLayoutParams(previewLayoutParams);
        mainFrameView.setLayoutParams(previewLayoutParams);
        styleRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // A tap in the list updates styleIndex, which is later forwarded, and reloads the overlay
        // using the same "offLine" or path rule as above.
        StyleSelectAdapter adapter = new StyleSelectAdapter(this, iconItems, new OnFrameSelectedListener() {
            @Override
            public void onFrameSelected(int position) {
                styleIndex = position;
                RequestBuilder<Bitmap> selectedRequest;
                if (!frameItems.get(position).getPath().equalsIgnoreCase("offLine")) {
                    selectedRequest = Glide.with(PIPLoveFramesAct.this).asBitmap();
                    selectedRequest.load(frameItems.get(styleIndex).getPath());
                } else {
                    selectedRequest = Glide.with(PIPLoveFramesAct.this).asBitmap().load(frameItems.get(styleIndex).getResId());
                }
                selectedRequest.into(mainFrameView);
            }
        });
        styleRecycler.setAdapter(adapter);
        // Highlights and scrolls to the style chosen from the launch extras.
        adapter.setSelectedIndex(styleIndex);
        styleRecycler.scrollToPosition(styleIndex);
        // cameraRenderer must exist before the callback is added, because every callback method
        // dereferences it.
        surfaceCallback = new PreviewSurfaceCallback();
        cameraRenderer = new CameraGLRenderer();
        // The renderer is started before updateFlashButton below asks it to open the back camera,
        // which matches the default cameraFacing.
        cameraRenderer.start();
        previewSurface.getHolder().addCallback(surfaceCallback);
        updateFlashButton();
        // The flip button is only made visible when the device reports more than one camera.
        if (Camera.getNumberOfCameras() > 1)
            flipCameraButton.setVisibility(View.VISIBLE);
        if (!getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            flashButton.setVisibility(View.GONE);
        findViewById(R.id.mIvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The next preview frame is taken as the captured photo
                    cameraRenderer.getCameraManager().getCamera().setPreviewCallback(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(final byte[] bytes, Camera camera) {
                            // If the torch is on (tag 2), toggleFlash switches it off and sets the
                            // tag to 1 before the frame is processed.
                            if ((int) flashButton.getTag() == 2) {
                                toggleFlash();
                            }
                            // NV21 preview bytes are compressed to JPEG at quality 80 and decoded
                            // to a bitmap, then rotated. The rotated bitmap is re-encoded as JPEG
                            // at 100 and decoded again, only so that getMinDimension can read it.
                            // Finally the rotated bitmap is centre-cropped and scaled to a dim×dim
                            // square by extractThumbnail.
                            Camera.Size previewSize = camera.getParameters().getPreviewSize();
                            YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, previewSize.width, previewSize.height, null);
                            ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
                            yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 80, jpegStream);
                            byte[] jpegBytes = jpegStream.toByteArray();
                            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
                            ByteArrayOutputStream rotatedStream = new ByteArrayOutputStream();
                            Matrix matrix = new Matrix();
                            // The back camera rotates 90° clockwise. The front camera rotates −90°
                            // and is then mirrored about x=0. createBitmap with a matrix places
                            // the transformed result at the origin, so the mirror's negative
                            // coordinates do not matter. For example, a 1280×720 preview becomes
                            // 720×1280.
                            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                matrix.postRotate(90);
                            }
                            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                matrix.postRotate(-90);
                                matrix.postScale(-1, 1, 0, 0);
                            }
                            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, previewSize.width, previewSize.height, matrix, false);
                            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, rotatedStream);
                            byte[] rotatedBytes = rotatedStream.toByteArray();
                            capturedBitmap = BitmapFactory.decodeByteArray(rotatedBytes, 0, rotatedBytes.length);
                            int dim = getMinDimension(capturedBitmap);
                            capturedBitmap = ThumbnailUtils.extractThumbnail(rotatedBitmap, dim, dim);
                            // Stopping the preview and clearing the callback makes this a one-shot
                            // capture; otherwise every following frame would run the whole
                            // conversion again.
                            cameraRenderer.getCameraManager().getCamera().stopPreview();
                            cameraRenderer.getCameraManager().getCamera().setPreviewCallback(null);
                            loadingIndicator.setVisibility(View.VISIBLE);
                            loadingIndicator.show();
                            // Saving starts one second after the loading indicator is shown.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    SaveImageTask saveImageTask = new SaveImageTask();
                                    saveImageTask.execute();
                                }
                            }, 1000);

                        }
                    });
                } catch (Exception ex) {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Bridges the preview SurfaceView to the renderer: each created surface becomes a
     * RenderTarget, a size change updates its bounds and refreshes the preview, and a destroyed
     * surface is removed.
     */
    private class PreviewSurfaceCallback implements SurfaceHolder.Callback {
        /**
         * Set in surfaceCreated; surfaceChanged relies on it already being set, which
         * SurfaceHolder's callback order (created before changed) provides.
         */
        private RenderTarget renderSurface;

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            renderSurface = new RenderTarget(holder.getSurface(), holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
            cameraRenderer.addRenderTarget(renderSurface);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            renderSurface.setBounds(0, 0, width, height);
            cameraRenderer.refreshPreview();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            cameraRenderer.removeRenderTarget(renderSurface);
        }
    }

    @Override
    protected void onDestroy() {
        // The render thread is stopped first; the existing note below explains why the camera is
        // closed only after that.
        cameraRenderer.stop();
        // The camera is let go once the render thread has stopped, so no queued open takes it again.
        cameraRenderer.closeCamera();
        cameraRenderer.release();
        // Cleared so that isFlashAvailable reports false from here on.
        cameraRenderer = null;
        super.onDestroy();
    }

    /**
     * Walks renderer, camera manager, camera and parameters, returning false at the first null,
     * and false if no flash mode is set. The supported modes must be non-empty and not just "off":
     * ["off"] gives false, while ["off","torch"] gives true. Any exception gives false.
     */
    public boolean isFlashAvailable() {
        try {
            if (cameraRenderer == null) {
                return false;
            } else if (cameraRenderer.getCameraManager() == null) {
                return false;
            } else if (cameraRenderer.getCameraManager().getCamera() == null) {
                return false;
            } else if (cameraRenderer.getCameraManager().getCamera().getParameters() == null) {
                return false;
            } else {
                Camera.Parameters parameters = cameraRenderer.getCameraManager().getCamera().getParameters();
                if (parameters == null) {
                    return false;
                } else if (parameters.getFlashMode() == null) {
                    return false;
                } else {
                    List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                    if (supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Opens the back camera and shows the flash button based on the device-wide flash feature,
     * without querying the camera itself.
     */
    public void updateFlashButton() {
        cameraRenderer.openBackCamera();
        flashButton.setVisibility(getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) ? View.VISIBLE : View.GONE);
    }

    /**
     * For the front camera the button depends on the opened camera's own parameters. The check
     * runs 500 ms later, after the open requested from the renderer has had time to take effect.
     */
    public void scheduleFlashUpdate() {
        cameraRenderer.openFrontCamera();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                flashButton.setVisibility(isFlashAvailable() ? View.VISIBLE : View.GONE);
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The torch is switched off whenever the activity pauses.
        if ((int) flashButton.getTag() == 2) {
            toggleFlash();
        }
    }

    @Override
    protected void onResume() {
        // The torch is switched off again if still on, then the camera for the current facing is
        // reopened and the flash button updated.
        if ((int) flashButton.getTag() == 2) {
            toggleFlash();
        }
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            updateFlashButton();
        } else {
            scheduleFlashUpdate();
        }
        super.onResume();
    }

    private void flipCamera() {
        // The facing flips first. toggleFlash then turns the torch off on the camera still held by
        // the renderer, before the other camera is opened.
        cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if ((int) flashButton.getTag() == 2) {
            toggleFlash();
        }
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            updateFlashButton();
        } else {
            scheduleFlashUpdate();
        }

    }

    // The flash button's tag holds the flash state: 1 off, 2 torch, 3 auto
    private void toggleFlash() {
        // With no camera nothing changes. If getting or setting parameters throws, the exception
        // is swallowed before the tag is updated, so the tag keeps its old state.
        if (cameraRenderer.getCameraManager().getCamera() != null) {
            try {
                if ((int) flashButton.getTag() == 1) {
                    Camera.Parameters params = cameraRenderer.getCameraManager().getCamera().getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    cameraRenderer.getCameraManager().getCamera().setParameters(params);
                    flashButton.setTag(2);
                    flashButton.setImageResource(R.drawable.ic_flash_on);
                } else {
                    if ((int) flashButton.getTag() == 2) {
                        Camera.Parameters params = cameraRenderer.getCameraManager().getCamera().getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        cameraRenderer.getCameraManager().getCamera().setParameters(params);
                        flashButton.setTag(1);
                        flashButton.setImageResource(R.drawable.ic_flash_off);
                    } else if ((int) flashButton.getTag() == 3) {
                        Camera.Parameters params = cameraRenderer.getCameraManager().getCamera().getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        cameraRenderer.getCameraManager().getCamera().setParameters(params);
                        flashButton.setTag(1);
                        flashButton.setImageResource(R.drawable.ic_flash_auto);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Request code 1 routes the pick into the code-1 branch of onActivityResult.
     */
    private void openGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.txt_select_picture)), 1);
    }

    /**
     * Crops pickedUri; the crop screen answers with cropRequestCode and a "croppedUri" extra.
     */
    public void startCrop() {
        Intent intent = CropImageActLoveFrames.createIntent(this, pickedUri);
        startActivityForResult(intent, cropRequestCode);
    }

    /**
     * Opens the gallery at once if write-storage permission is held; otherwise it asks for it.
     */
    protected void checkStoragePermission() {
        int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            requestStoragePermission(1);
        }
    }

    /**
     * Only argument 1 triggers a request, and the system request code sent is 3, which is the case
     * onRequestPermissionsResult handles.
     */
    public void requestStoragePermission(int requestCode) {
        if (requestCode == 1) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission is re-read from the context rather than taken from grantResults, and the
        // gallery opens only if it is now granted.
        switch (requestCode) {
            case 3:
                int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    Toast.makeText(PIPLoveFramesAct.this, getString(R.string.media_access_denied_msg), Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that carry a data URI set pickedUri and a file path and may start the crop. Crop
        // results carry no data URI, so they arrive in the else branches through the "croppedUri"
        // extra. Those include the case where the crop screen returns no intent data at all, which
        // is why data is checked for null there.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (data.getData() != null) {
                    if (requestCode == 1 || requestCode == 2) {
                        if (requestCode == 1) {
                            if (requestCode == 1)
                                pickedUri = data.getData();
                            // Below KitKat the path is resolved through FilePathUtils; on KitKat
                            // and later, getRealPathFromUri is used.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                                try {
                                    selectedImagePath = FilePathUtils.getFilePath(this, pickedUri);
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                selectedImagePath = getRealPathFromUri(pickedUri);
                            }
                        } else if (requestCode == 2) {
                            // Request code 2 also takes a persistable grant, keeping only the read
                            // and write bits of the returned flags.
                            pickedUri = data.getData();
                            int takeFlags = data.getFlags();
                            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (pickedUri != null) {
                                this.getContentResolver().takePersistableUriPermission(pickedUri, takeFlags);
                                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                                    try {
                                        selectedImagePath = FilePathUtils.getFilePath(this, pickedUri);
                                    } catch (URISyntaxException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    selectedImagePath = getRealPathFromUri(pickedUri);
                                }
                            }
                        } else {
                            selectedImagePath = lastImagePath;
                        }
                    }
                    // The crop only opens when StringUtils accepts selectedImagePath as a valid
                    // string.
                    if (StringUtils.isValidString(selectedImagePath))
                        startCrop();
                } else {
                    if (requestCode == cropRequestCode) {
                        if (data.hasExtra("croppedUri")) {
                            openMakingScreen(data.getParcelableExtra("croppedUri"));
                        }
                    }
                }
            } else if (requestCode == cropRequestCode) {
                if (data != null && data.hasExtra("croppedUri")) {
                    openMakingScreen(data.getParcelableExtra("croppedUri"));
                }
            }
        }
        // The superclass receives every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves the cropped URI to a path the same way as the gallery branch and starts the making
     * screen with "CropReq" set to "Yes". Unlike the capture hand-off, the three lists are not
     * attached.
     */
    private void openMakingScreen(Uri uri) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            try {
                selectedImagePath = FilePathUtils.getFilePath(this, uri);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            selectedImagePath = getRealPathFromUri(uri);
        }
        Intent intent = new Intent(this, PIPMakingLoveFramesAct.class);
        intent.putExtra("Style", styleIndex);
        intent.putExtra("selectedImagePath", selectedImagePath);
        intent.putExtra("FromMain", fromMainSource);
        intent.putExtra("CropReq", "Yes");
        startActivity(intent);
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    @Override
    public void onClick(final View v) {
        // Only the flip, flash and gallery buttons use this listener; back and capture have their
        // own listeners.
        switch (v.getId()) {
            case R.id.iv_flipCamera:
                flipCamera();
                break;
            case R.id.iv_flash:
                toggleFlash();
                break;
            case R.id.iv_gallery:
                checkStoragePermission();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_left_to_right, R.anim.anim_right_to_left);
    }

    /**
     * Writes capturedBitmap to external storage off the main thread and records savedFile and
     * savedUri. It returns the failure, or null on success; onPostExecute then either opens the
     * making screen or shows the error.
     */
    private class SaveImageTask extends AsyncTask<String, String, Exception> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Exception doInBackground(String... strings) {
            if (capturedBitmap != null) {
                // The folder sits under the external storage root and the file name comes from a
                // fixed resource, so each capture overwrites the previous file.
                File appDir = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder));
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                String fileName = getString(R.string.app_click_file) + ".png";
                savedFile = new File(appDir, fileName);
                // PNG at quality 100; PNG is lossless, so the quality value has no effect.
                try (FileOutputStream fileOutputStream = new FileOutputStream(savedFile)) {
                    capturedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    Uri uri = null;
                    // Below Android O a plain file URI is used; from O on, the URI comes from the
                    // FileProvider with this authority.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                        uri = Uri.fromFile(savedFile);
                    } else {
                        uri = FileProvider.getUriForFile(PIPLoveFramesAct.this, "com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.provider", savedFile);
                    }
                    if (uri != null)
                        savedUri = uri;
                } catch (Exception e) {
                    return e;
                }
            } else {
                // Without a captured bitmap an exception carrying this message is returned, and
                // its text is shown as a toast.
                return new Exception(getString(R.string.txt_image_not_Detacted));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            loadingIndicator.hide();
            loadingIndicator.setVisibility(View.GONE);
            if (e == null) {
                // The capture hand-off sends the style, the source and all three lists, so the
                // next screen receives the same items this one used.
                Intent intent = new Intent(PIPLoveFramesAct.this, PIPMakingLoveFramesAct.class);
                intent.putExtra("Style", styleIndex);
                intent.putExtra("FromMain", fromMainSource);
                intent.putExtra("Mask", maskItems);
                intent.putExtra("Frame", frameItems);
                intent.putExtra("Icon", iconItems);
                try {
                    // Below O the path is derived from savedUri through FilePathUtils; from O on,
                    // savedFile's path is used directly. A URISyntaxException is only printed, and
                    // the next screen is then not opened.
                    intent.putExtra("selectedImagePath", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ? FilePathUtils.getFilePath(PIPLoveFramesAct.this, savedUri) : savedFile.getPath());
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
                } catch (URISyntaxException exception) {
                    exception.printStackTrace();
                }
            } else {
                Log.e("errorSavingMain", "error");
                Toast.makeText(PIPLoveFramesAct.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
