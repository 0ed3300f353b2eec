/*
 * Robolectric tests for the launcher flow and the main screen's buttons. Splash tests check the
 * stored sticker server address, the delayed move to the main screen, and the crash handler that
 * restarts at the splash and kills the process. Main screen tests press buttons and read the next
 * started intent to check targets and the "FromMain" label. The gallery and hot-stickers paths
 * then feed chooser and crop results back through receiveResult, so the picked image passes
 * through the crop screen before the editor opens with the cropped path. Storage permission is
 * granted or withheld to choose between the chooser path and the denied toast.
 */
package com.valrivex.loveframes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;


import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActLoveFrames openMain() {
        return Robolectric.buildActivity(MainActLoveFrames.class).setup().get();
    }

    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Takes the next started intent off the shadow's queue; it is null if the click started
        // nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherShowsSplashThenTheMainScreenWithTheStickerServerStored() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The address is stored in a static field by the time setup returns.
        assertEquals("http://127.0.0.1:8765/", PhotoEditorActivity.baseUrl);
        // Advancing the main looper 1000 ms lets the splash's delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActLoveFrames.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The splash installs a process-wide crash handler; clearing it keeps it from outliving
        // this test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void anUncaughtExceptionRestartsTheAppAtItsLauncher() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Clears the process-wide handler before calling it, so it does not remain for later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Calling the handler directly stands for a crash; it must start SplashActivity and kill
        // this process, which ShadowProcess records.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent restart = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void cameraEntriesOpenTheCameraScreenWithTheirSource() {
        MainActLoveFrames main = openMain();
        Intent pip = click(main, R.id.btnPipCam);
        assertEquals(PIPLoveFramesAct.class.getName(), pip.getComponent().getClassName());
        // Each camera entry tags the intent with its own button label.
        assertEquals(main.getString(R.string.txt_pip_cam), pip.getStringExtra("FromMain"));
        Intent more = click(main, R.id.btnMoreFrames);
        assertEquals(main.getString(R.string.txt_more_frames), more.getStringExtra("FromMain"));
    }

    @Test
    public void galleryEntryPicksCropsAndOpensTheEditor() {
        Application app = RuntimeEnvironment.getApplication();
        // With storage granted, the button opens the chooser instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActLoveFrames main = openMain();
        Intent chooser = click(main, R.id.btnHotStickers);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked image goes to the crop screen first.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(CropImageActLoveFrames.class.getName(), crop.getComponent().getClassName());
        Uri cropped = Uri.fromFile(new java.io.File(main.getCacheDir(), "cropped.jpg"));
        // The crop result opens the editor with the cropped file path and a "Yes" CropReq flag.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("croppedUri", cropped));
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(PIPMakingLoveFramesAct.class.getName(), editor.getComponent().getClassName());
        assertEquals(main.getString(R.string.txt_hot_stickers), editor.getStringExtra("FromMain"));
        assertEquals(cropped.getPath(), editor.getStringExtra("selectedImagePath"));
        assertEquals("Yes", editor.getStringExtra("CropReq"));
    }

    @Test
    public void aRecreatedMainScreenKeepsTheSourceOfThePick() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActLoveFrames> controller = Robolectric.buildActivity(MainActLoveFrames.class).setup();
        Intent chooser = click(controller.get(), R.id.btnGallery);
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(controller.get()).getNextStartedActivity();
        // Recreating between the pick and the crop result must not lose which entry started it, as
        // the editor's "FromMain" shows.
        MainActLoveFrames main = controller.recreate().get();
        Uri cropped = Uri.fromFile(new java.io.File(main.getCacheDir(), "cropped.jpg"));
        // The result is delivered to the new instance for the crop intent the old instance
        // started.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("croppedUri", cropped));
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.txt_gallery), editor.getStringExtra("FromMain"));
        assertEquals(cropped.getPath(), editor.getStringExtra("selectedImagePath"));
    }

    @Test
    public void galleryEntryWithStorageDeniedOpensNothing() {
        MainActLoveFrames main = openMain();
        // Without the grant, the click only starts the permission request.
        assertTrue(click(main, R.id.btnGallery).getAction().endsWith("REQUEST_PERMISSIONS"));
        // -1 is the denied grant result.
        main.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(main.getString(R.string.media_access_denied_msg), ShadowToast.getTextOfLatestToast());
        // After a denial, nothing else is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void collageAndMyPhotosEntriesOpenTheirScreens() {
        MainActLoveFrames main = openMain();
        assertEquals(NewPipActLoveFrames.class.getName(), click(main, R.id.btnCollage).getComponent().getClassName());
        assertEquals(MyCreatePhotosActLoveFrames.class.getName(), click(main, R.id.btnMyPhotos).getComponent().getClassName());
    }

    @Test
    public void shareAndRateEntriesSendTheAppOut() {
        MainActLoveFrames main = openMain();
        Intent share = click(main, R.id.btnShareApp);
        // The share is wrapped in a chooser whose EXTRA_INTENT carries the SEND intent.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(main.getString(R.string.txt_shareMessage), sent.getStringExtra(Intent.EXTRA_TEXT));
        Intent rate = click(main, R.id.btnRateApp);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rating page address ends with this app's package id.
        assertTrue(rate.getDataString().endsWith("id=" + main.getPackageName()));
    }
}
