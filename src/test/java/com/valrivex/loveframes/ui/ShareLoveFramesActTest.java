/*
 * Opens the share screen on a small JPEG in external storage, passed as a FileProvider content URI
 * string under uriImage, and checks each button. Robolectric's package manager decides which apps
 * exist: install adds one that accepts any ACTION_SEND. Tests tap a button before and after
 * installing to check both the fallback and the intent that carries the image. Started intents are
 * read from the shadow activity, where null means the tap started nothing.
 */
package com.valrivex.loveframes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.FileProviderReset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareLoveFramesActTest {
    private Uri image;
    private ShareLoveFramesAct activity;
    private ShadowPackageManager packages;

    @Before
    public void openShareScreen() throws Exception {
        // A 40x30 picture, which the first test expects to be shown 320 wide and 240 high.
        File file = new File(Environment.getExternalStorageDirectory(), "LoveFrame_1.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FileProviderReset.reset();
        // The editor sends its saved image this way.
        image = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.provider", file);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareLoveFramesAct.class);
        intent.putExtra("uriImage", image.toString());
        // setup runs the activity through create, start and resume, so the buttons' click
        // listeners are in place before any tap.
        activity = Robolectric.buildActivity(ShareLoveFramesAct.class, intent).setup().get();
        packages = shadowOf(activity.getPackageManager());
    }

    /** Installs an app whose activity takes any shared file. */
    private void install(String pkg, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), info);
    }

    private Intent tap(int button) {
        activity.findViewById(button).performClick();
        // Returns the next activity started by the tap, or null when the tap started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheSavedImageAndStaysUsableWithoutAnAd() throws Exception {
        ImageView preview = activity.findViewById(R.id.iv_create);
        ImageView whatsApp = activity.findViewById(R.id.imgWhatsApp);
        // The images load asynchronously, so this polls up to 100 times with 50 ms sleeps, about 5
        // seconds, draining the main looper until both views have drawables.
        for (int i = 0; i < 100 && (preview.getDrawable() == null || whatsApp.getDrawable() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The 40x30 image, fitted to the screen's width.
        assertEquals(240, preview.getDrawable().getIntrinsicHeight() * 320 / preview.getDrawable().getIntrinsicWidth());
        assertTrue(whatsApp.getDrawable() instanceof GifDrawable);
        // With no ad loaded, the ad view is gone and the empty placeholder shows in its place.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivEmptyAdsView).getVisibility());
    }

    @Test
    public void whatsAppGetsTheImageWhenInstalledAndIsNamedMissingOtherwise() {
        // Without the app nothing starts and a toast says it is missing. Once it is installed, the
        // send intent targets its ContactPicker activity with the image as EXTRA_STREAM.
        assertNull(tap(R.id.imgWhatsApp));
        assertEquals(activity.getString(R.string.err_whatsapp_not_installed), ShadowToast.getTextOfLatestToast());
        install("com.whatsapp", "com.whatsapp.ContactPicker");
        Intent sent = tap(R.id.imgWhatsApp);
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker"), sent.getComponent());
        assertEquals(image, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void facebookGetsTheImageWhenInstalledAndTheWebSharerOtherwise() {
        // Without the app, the button opens the web sharer with ACTION_VIEW, and the URL-encoded
        // text is carried in the u parameter.
        Intent web = tap(R.id.imgFacebook);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u=Made+with+Love+Frames%3A"));
        install("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
        Intent sent = tap(R.id.imgFacebook);
        assertEquals("com.facebook.katana", sent.getComponent().getPackageName());
        assertEquals(image, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void instagramGetsTheImageWhenInstalledAndIsNamedMissingOtherwise() throws Exception {
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, as on a device. The toast shows that case is handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(tap(R.id.imgInstagram));
        assertEquals(activity.getString(R.string.err_instagram_not_installed), ShadowToast.getTextOfLatestToast());
        ComponentName share = new ComponentName("com.instagram.android", "com.instagram.share.AddToStoryActivity");
        packages.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(share, filter);
        Intent sent = tap(R.id.imgInstagram);
        // The intent is limited to the package rather than naming a component.
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals(image, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareSendsTheImageThroughAChooser() {
        Intent chooser = tap(R.id.imgShare);
        // The chooser wraps the send intent in EXTRA_INTENT, and that inner intent carries the
        // image.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void homeOpensTheMainScreen() {
        assertEquals(MainActLoveFrames.class.getName(), tap(R.id.ivHome).getComponent().getClassName());
    }
}
