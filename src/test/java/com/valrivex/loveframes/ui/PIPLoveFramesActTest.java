/*
 * Exercises the PIP camera screen against Robolectric's camera shadows: preview start, frame art,
 * flash, switching cameras, release over the lifecycle, capture, and the gallery route through the
 * crop screen to the editor. setUp registers a back camera as id 0 and a front camera as id 1,
 * declares flash support, opens the screen as the main screen would, and waits on the render
 * thread; close tears down whichever controller the test ended with. Tests sync with the renderer
 * through awaitRenderTurn after anything that touches the camera, and wait for Glide's frame
 * request with awaitFrame. The camera is read through CameraManager.getInstance(), which the
 * screen and the tests share.
 */
package com.valrivex.loveframes.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.FileProviderReset;
import com.valrivex.loveframes.camerarender.BaseRenderer;
import com.valrivex.loveframes.camerarender.CameraManager;
import com.valrivex.loveframes.pattern.ImageUriUtils;
import com.valrivex.loveframes.pattern.TestImages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PIPLoveFramesActTest {
    /**
     * The application used for strings, the package manager and permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned when a test rebuilds the screen, so close always tears down the latest one.
     */
    private ActivityController<PIPLoveFramesAct> controller;
    private PIPLoveFramesAct act;

    @Before
    public void openFromTheMainScreen() throws Exception {
        FileProviderReset.reset();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Declared so the screen sees a device that supports flash.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Intent intent = new Intent(app, PIPLoveFramesAct.class)
                .putExtra("FromMain", app.getString(R.string.txt_pip_cam));
        controller = Robolectric.buildActivity(PIPLoveFramesAct.class, intent).setup();
        act = controller.get();
        // Waits until the render thread has worked through what setup queued.
        awaitRenderTurn();
    }

    @After
    public void close() {
        // Destroying the screen releases the camera, as the lifecycle test checks, so the next
        // test starts with none held.
        controller.pause().stop().destroy();
    }

    @Test
    public void previewStartsOnTheBackCameraUnderTheFirstFrame() throws Exception {
        SurfaceView preview = act.findViewById(R.id.surfaceView);
        // Robolectric's holder has no frame; this one reports the surface's 320x320.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 320, 320);
            }
        };
        // Calling every registered callback by hand does what the platform does when the surface
        // is created and sized.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 320, 320);
        }
        awaitRenderTurn();
        CameraManager cameras = CameraManager.getInstance();
        // The back camera, id 0, is the one opened first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(cameras.isPreviewing());
        assertEquals(640, cameras.getPreviewWidth());
        assertEquals(View.VISIBLE, act.findViewById(R.id.iv_flipCamera).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.iv_flash).getVisibility());
        // With style 0, frame 1's art is expected, so the frame number is the style index plus
        // one.
        awaitFrame(1);
    }

    @Test
    public void pickingTheThirdStyleShowsFrame3() throws Exception {
        RecyclerView styles = act.findViewById(R.id.recyclerPIPStyle);
        // Position 2 is the third style, index 2, whose art is frame3.
        styles.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2, act.styleIndex);
        awaitFrame(3);
    }

    @Test
    public void flashTurnsOnThenOff() {
        ImageView flash = act.findViewById(R.id.iv_flash);
        // The tag holds the flash state: 2 after the first click, with torch mode and the on icon,
        // then 1 after the second click, with flash off.
        flash.performClick();
        assertFlash(flash, 2, Camera.Parameters.FLASH_MODE_TORCH, R.drawable.ic_flash_on);
        flash.performClick();
        assertFlash(flash, 1, Camera.Parameters.FLASH_MODE_OFF, R.drawable.ic_flash_off);
        // Forcing the tag to 3 checks the remaining branch: the next click leaves tag 1 with auto
        // mode and the auto icon.
        flash.setTag(3);
        flash.performClick();
        assertFlash(flash, 1, Camera.Parameters.FLASH_MODE_AUTO, R.drawable.ic_flash_auto);
    }

    @Test
    public void flipOpensTheFrontCameraThenTheBackAgain() throws Exception {
        // Held before the flip so its release can be checked afterwards.
        Camera back = CameraManager.getInstance().getCamera();
        View flip = act.findViewById(R.id.iv_flipCamera);
        flip.performClick();
        // The switch is finished once the render thread has had two turns.
        awaitRenderTurn();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The back camera is released when the front one is opened.
        assertTrue(shadowOf(back).isReleased());
        assertTrue(shadowOf(CameraManager.getInstance().getCamera()).isPreviewing());
        flip.performClick();
        awaitRenderTurn();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(CameraManager.getInstance().getCamera()).isPreviewing());
    }

    @Test
    public void theCameraIsLetGoWhenTheScreenEndsAndOpenedWhenItComesBack() throws Exception {
        // A full stop and restart cycle must leave a previewing camera behind.
        controller.pause().stop().restart().start().resume();
        awaitRenderTurn();
        Camera held = CameraManager.getInstance().getCamera();
        assertTrue(shadowOf(held).isPreviewing());
        // Destroy sets CameraManager's camera to null and releases the one it held.
        controller.pause().stop().destroy();
        assertNull(CameraManager.getInstance().getCamera());
        assertTrue(shadowOf(held).isReleased());
        // A new screen built from the same intent opens and previews again.
        controller = Robolectric.buildActivity(PIPLoveFramesAct.class, act.getIntent()).setup();
        act = controller.get();
        awaitRenderTurn();
        assertTrue(shadowOf(CameraManager.getInstance().getCamera()).isPreviewing());
    }

    @Test
    @Config(shadows = JpegYuvImage.class)
    public void captureSavesThePngAndOpensTheEditor() throws Exception {
        ImageView flash = act.findViewById(R.id.iv_flash);
        // Turning the flash on first lets the test check that capture turns the torch off again.
        flash.performClick();
        act.findViewById(R.id.captureImage).performClick();
        ShadowCamera camera = shadowOf(CameraManager.getInstance().getCamera());
        // Set after the click so that the work following the frame runs synchronously when the
        // preview callback fires.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A 640 x 480 frame at 1.5 bytes per pixel is 460,800 bytes, the YUV 4:2:0 size for that
        // preview.
        camera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // The torch goes off and the preview stops, so this frame is the only one taken.
        assertEquals(1, flash.getTag());
        assertFalse(camera.isPreviewing());
        // Advances the clock by one second so delayed work posted after the save runs and starts
        // the editor.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent editor = shadowOf(act).getNextStartedActivity();
        assertEquals(PIPMakingLoveFramesAct.class.getName(), editor.getComponent().getClassName());
        // Style 0, because no style was picked.
        assertEquals(0, editor.getIntExtra("Style", -1));
        assertEquals(app.getString(R.string.txt_pip_cam), editor.getStringExtra("FromMain"));
        File saved = new File(editor.getStringExtra("selectedImagePath"));
        // The file is named from the app_click_file string plus .png.
        assertEquals(app.getString(R.string.app_click_file) + ".png", saved.getName());
        try (FileInputStream png = new FileInputStream(saved)) {
            // The saved image's width is 480, which equals the frame's height rather than its 640
            // width.
            assertEquals(480, BitmapFactory.decodeStream(png).getWidth());
        }
    }

    @Test
    public void galleryPickGoesThroughTheCropToTheEditor() throws Exception {
        // With the permission granted, the gallery button starts the picker straight away.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        act.findViewById(R.id.iv_gallery).performClick();
        ShadowActivity screen = shadowOf(act);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // Adds an image to the emulated media store and returns its content URI.
        Uri picked = TestImages.add("Pictures", 40, 30, 1);
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        Intent cropOfPicked = CropImageActLoveFrames.createIntent(act, picked);
        // filterEquals compares action, data, type, component and categories but not extras, so
        // the extras are compared one by one below.
        assertTrue(cropOfPicked.filterEquals(crop.intent));
        for (String key : cropOfPicked.getExtras().keySet()) {
            assertEquals(cropOfPicked.getExtras().get(key), crop.intent.getExtras().get(key));
        }
        Uri cropped = Uri.fromFile(new File(app.getCacheDir(), "cropped.jpg"));
        // The crop screen returns its output under croppedUri.
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("croppedUri", cropped));
        Intent editor = screen.getNextStartedActivity();
        assertEquals(PIPMakingLoveFramesAct.class.getName(), editor.getComponent().getClassName());
        // The editor receives the cropped file's path, with CropReq set to Yes.
        assertEquals(cropped.getPath(), editor.getStringExtra("selectedImagePath"));
        assertEquals("Yes", editor.getStringExtra("CropReq"));
        assertEquals(0, editor.getIntExtra("Style", -1));
    }

    @Test
    public void aDownloadsPickWithAPathOrMediaStoreIdResolvesToItsFile() throws Exception {
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "DownloadStorageProvider";
        // Registers the downloads documents provider with a PROVIDER_INTERFACE filter, so the
        // package manager lists it as a documents provider and DocumentsContract accepts these
        // URIs as document URIs.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        String path = new File(app.getExternalFilesDir(null), "a.jpg").getPath();
        // A raw: document id carries the file path itself, which is expected to come back
        // unchanged.
        assertEquals(path, act.getRealPathFromUri(DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + path)));
        Uri image = TestImages.add("Download", 4, 3, 1);
        // The media store's data column for the new image is the expected path.
        String file = ImageUriUtils.getDataColumn(app, image, null, null);
        assertTrue(file.endsWith(".jpg"));
        // An msf: document id carries the media store id and is expected to resolve to that same
        // path.
        assertEquals(file, act.getRealPathFromUri(DocumentsContract.buildDocumentUri(downloads.authority, "msf:" + ContentUris.parseId(image))));
    }

    @Test
    public void deniedStorageShowsTheToastAndOpensNothing() {
        // No permission is granted in this test, so the click asks for it.
        act.findViewById(R.id.iv_gallery).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        // Cleared so that the final check sees only what the denial starts.
        shadowOf(act).clearNextStartedActivities();
        // The denial is fed back for the very request the screen made.
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertEquals(act.getString(R.string.media_access_denied_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    /** The host's YuvImage makes no JPEG: this one writes a real JPEG of the frame's size. */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            // Writes a blank bitmap the size of the requested rect at the requested quality, and
            // returns whether compressing succeeded.
            return Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    private static void addCamera(int id, int facing) {
        // Only the facing is set; the other CameraInfo fields keep their defaults.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Waits for two turns of the render thread, so whatever was asked of it before is done. */
    private void awaitRenderTurn() throws InterruptedException {
        // Read by reflection from the cameraRenderer field.
        BaseRenderer renderer = ReflectionHelpers.getField(act, "cameraRenderer");
        for (int turn = 0; turn < 2; turn++) {
            CountDownLatch done = new CountDownLatch(1);
            // The latch counts down when the render thread reaches this event, which sits behind
            // everything queued before it.
            renderer.queueEvent(done::countDown);
            // Fails after 5 seconds instead of hanging if the thread never gets there.
            assertTrue("render thread stalled", done.await(5, TimeUnit.SECONDS));
        }
    }

    /** Waits for Glide's request for frame n's art in the frame view to complete. */
    private void awaitFrame(int n) throws InterruptedException {
        ImageView frame = act.findViewById(R.id.main_frame);
        Request request = null;
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds in all, until Glide's
        // request exists and is complete.
        for (int i = 0; i < 500 && (request == null || !request.isComplete()); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
            // Glide keeps its request in this tag on the target view.
            request = (Request) frame.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        }
        assertTrue(request.isComplete());
        // Looks up frame n's art drawable by name; getIdentifier returns 0 if there is none, which
        // then fails the model check.
        int art = app.getResources().getIdentifier("frame" + n + "_frame", "drawable", app.getPackageName());
        // The request's model field is the drawable resource id that was loaded.
        assertEquals(art, (int) ReflectionHelpers.getField(request, "model"));
        assertTrue(frame.getDrawable() instanceof BitmapDrawable);
    }

    private void assertFlash(ImageView button, int state, String mode, int icon) {
        // Checks the tag, the camera's flash mode and the icon together.
        assertEquals(state, button.getTag());
        assertEquals(mode, CameraManager.getInstance().getCamera().getParameters().getFlashMode());
        // Drawables from the same resource share a constant state, so comparing the states checks
        // the icon without comparing pixels.
        assertSame(act.getDrawable(icon).getConstantState(), button.getDrawable().getConstantState());
    }
}
