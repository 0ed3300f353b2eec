/*
 * Shared helpers for a photo-editing screen: blurring bitmaps, registering saved JPEGs with the
 * media store, resolving picked URIs to file paths, sharing the app, showing a banner ad and
 * opening links. The list builders return FrameItem2 entries: items found on external storage come
 * first and carry a file path, followed by 37 bundled drawables that carry a resource id. Each
 * helper stands alone and none calls another. The only state is supportsDocumentUris, fixed in the
 * constructor, and the static baseUrl, filled in onCreate.
 */
package com.valrivex.loveframes.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valrivex.loveframes.util.AdConfig;
import com.valrivex.loveframes.helper.OnlineResources;
import com.valrivex.loveframes.util.PreferenceStore;
import com.valrivex.loveframes.model.FrameItem2;
import com.valrivex.loveframes.pattern.BitmapLoader;
import com.valrivex.loveframes.pattern.ImageUriUtils;
import com.wang.avi.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public  class PhotoEditorActivity extends AppCompatActivity{

    /**
     * Static, so every instance and any other code sees the value most recently loaded by
     * onCreate; it stays "" until onCreate first runs.
     */
    public static String baseUrl="";
    /**
     * Set once in the constructor: true from API 19 (KitKat) on, so getRealPathFromUri only calls
     * DocumentsContract, which that level introduced, where it exists.
     */
    final boolean supportsDocumentUris;

    public PhotoEditorActivity() {
        this.supportsDocumentUris = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }


    /**
     * Returns a new blurred bitmap of width x height. The caller's bitmap is never recycled, so
     * the caller still owns it and must release it itself.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int width, int height) {
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25, so 20 stays within range.
        float radius = 20.0f;
        // The result has the requested size, so width 200 and height 100 give a 200x100 result.
        Bitmap input = Bitmap.createScaledBitmap(bitmap, width, height, false);
        // A separate copy serves as the blur output, so the input and output allocations are
        // distinct bitmaps. This also lets the scaled input be recycled below, unless it is the
        // caller's own bitmap (an immutable one at the requested size), while the copy is returned.
        Bitmap output = input.copy(input.getConfig(), true);
        // Each call creates and destroys its own RenderScript context, so nothing is kept between
        // calls, at the cost of setting one up every time.
        RenderScript renderScript = RenderScript.create(context);
        // U8_4 means four 8-bit channels per pixel, the layout of an ARGB_8888 bitmap.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation inputAllocation = Allocation.createFromBitmap(renderScript, input);
        Allocation outputAllocation = Allocation.createFromBitmap(renderScript, output);
        blur.setRadius(radius);
        blur.setInput(inputAllocation);
        blur.forEach(outputAllocation);
        // The blur writes into the output allocation, and this copy moves those pixels back into
        // the output bitmap that is returned.
        outputAllocation.copyTo(output);
        // The context is destroyed only after copyTo, because the allocations depend on it until
        // then.
        renderScript.destroy();
        if (input != bitmap) {
            input.recycle();
        }
        return output;
    }

    /**
     * Registers a JPEG at path with the media store and returns its content URI; the two branches
     * depend on whether the device runs Android 10 or later.
     */
    public Uri addImageToGallery(String path) throws IOException {
        ContentValues contentValues = new ContentValues();
        // The time taken is the moment of registration, in milliseconds since the epoch, not when
        // the photo was captured.
        contentValues.put("datetaken", System.currentTimeMillis());
        contentValues.put("mime_type", "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the media store refuses "_data": the file is registered by name.
            return BitmapLoader.getInstance().registerImage(getContentResolver(), new File(path), contentValues);
        }
        contentValues.put("_data", path);
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    /**
     * Returns 39 ids, for bg0_icon to bg38_icon. getIdentifier gives 0 for a name with no
     * drawable, so a missing icon leaves a 0 at its index instead of shortening the list. This
     * keeps index i paired with getBackgroundIds().get(i).
     */
    public ArrayList<Integer> getBgIconIds() {
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (int i = 0; i <= 38; i++) {
            arrayList.add(getResources().getIdentifier("bg" + i + "_icon", "drawable", getPackageName()));
        }
        return arrayList;
    }

    /**
     * The scan runs asynchronously, and the null callback means the caller is not told when it
     * finishes.
     */
    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/jpeg"}, null);
    }

    /**
     * Builds the frame list: downloaded files onlineFrame1 up to onlineFrameN come first, where N
     * is OnlineResources.getOnlineCount(), then the bundled frames.
     */
    public ArrayList<FrameItem2> loadOnlineFrames() {
        ArrayList<FrameItem2> arrayList = new ArrayList<>();
        // Numbers with no file on disk are skipped, so with files 1 and 3 only, two path entries
        // come before the bundled ones.
        for(int i=1; i<=OnlineResources.getOnlineCount(); i++)
        {
            String str = "onlineFrame"+i;
            File file = new File(Environment.getExternalStorageDirectory().toString() + getString(com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R.string.app_folder_frame), str);
            if(file.exists())
            {
                FrameItem2 object = new FrameItem2();
                object.setPath(file.getAbsolutePath());
                arrayList.add(object);
            }
        }
        // Bundled frames frame1_frame to frame37_frame are always appended; an unknown name gives
        // resId 0.
        for(int i=1; i<=37; i++)
        {
            String str = "frame"+i+"_frame";
            FrameItem2 object = new FrameItem2();
            object.setResId(getResources().getIdentifier(str, "drawable", getPackageName()));
            arrayList.add(object);
        }
        return arrayList;
    }

    /**
     * Uses the icon files in the app_folder_icon_time folder to decide which downloaded frames to
     * list. Each icon is mapped to an onlineFrame file in the frame folder, and only icons whose
     * frame exists add an entry.
     */
    public ArrayList<FrameItem2> loadDownloadedFrames() {
        ArrayList<FrameItem2> arrayList = new ArrayList<>();

        File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R.string.app_folder_icon_time));
        // listFiles returns null when the folder is missing or cannot be read; the guard below
        // then leaves only the bundled frames.
        File[] files = file.listFiles();
        if(files!=null) {

            for (File f : files) {
                if (f != null && !f.isDirectory()) {

                    {
                        String path=f.getPath();
                        if(path.contains(".nomedia"))
                            continue;

                        String name = f.getName();
                        // Every ".png" in the name is removed, not only a trailing one.
                        name = name.replace(".png", "");

                        // Drop the 28-character prefix of the icon name
                        StringBuilder stringBuilder=new StringBuilder(name);
                        // StringBuilder.delete clamps its end to the length, so a name of 28
                        // characters or fewer becomes empty rather than throwing, and the lookup
                        // is then for plain "onlineFrame".
                        stringBuilder.delete(0, 28);
                        // For example, a 28-character prefix followed by "7.png" becomes
                        // "onlineFrame7".
                        name = "onlineFrame" + stringBuilder.toString();

                        File frameFile = new File(Environment.getExternalStorageDirectory().toString() + getString(com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R.string.app_folder_frame), name);
                        if (frameFile.exists()) {
                            FrameItem2 object = new FrameItem2();
                            object.setPath(frameFile.getAbsolutePath());
                            arrayList.add(object);
                        }
                    }
                }
            }
        }
        // Reversal flips whatever order listFiles gave, which java.io.File does not specify. It
        // happens before the bundled frames are appended, so they stay in order at the end.
        Collections.reverse(arrayList);

        for(int i=1; i<=37; i++)
        {
            String str = "frame"+i+"_frame";
            FrameItem2 object = new FrameItem2();
            object.setResId(getResources().getIdentifier(str, "drawable", getPackageName()));
            arrayList.add(object);
        }
        return arrayList;
    }

    /**
     * Same scheme as loadOnlineFrames, but it looks for onlineMask files in the mask folder and
     * appends the bundled frameN_mask drawables.
     */
    public ArrayList<FrameItem2> loadOnlineMasks() {
        ArrayList<FrameItem2> arrayList = new ArrayList<>();
        for(int i=1; i<=OnlineResources.getOnlineCount(); i++)
        {
            String str = "onlineMask"+i;
            File file = new File(Environment.getExternalStorageDirectory().toString() + getString(com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R.string.app_folder_mask), str);
            if(file.exists())
            {
                FrameItem2 object = new FrameItem2();
                object.setPath(file.getAbsolutePath());
                arrayList.add(object);
            }
        }
        for(int i=1; i<=37; i++)
        {
            String str = "frame"+i+"_mask";
            FrameItem2 object = new FrameItem2();
            object.setResId(getResources().getIdentifier(str, "drawable", getPackageName()));
            arrayList.add(object);
        }
        return arrayList;
    }

    /**
     * Mirrors loadDownloadedFrames. The same icon folder is listed, but each icon name is mapped
     * to onlineMask plus its suffix in the mask folder, and only existing mask files are listed.
     */
    public ArrayList<FrameItem2> loadDownloadedMasks() {
        ArrayList<FrameItem2> arrayList = new ArrayList<>();

        File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R.string.app_folder_icon_time));
        File[] files = file.listFiles();

        if(files!=null) {

            for (File f : files) {
                if (f != null && !f.isDirectory()) {
                    {
                        String path=f.getPath();
                        if(path.contains(".nomedia"))
                            continue;

                        String name = f.getName();
                        name = name.replace(".png", "");

                        // Drop the 28-character prefix of the icon name
                        StringBuilder stringBuilder=new StringBuilder(name);
                        stringBuilder.delete(0, 28);
                        name = "onlineMask" + stringBuilder.toString();

                        File maskFile = new File(Environment.getExternalStorageDirectory().toString() + getString(com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R.string.app_folder_mask), name);
                        if (maskFile.exists()) {
                            FrameItem2 object = new FrameItem2();
                            object.setPath(maskFile.getAbsolutePath());
                            arrayList.add(object);
                        }
                    }
                }
            }
        }

        Collections.reverse(arrayList);

        for(int i=1; i<=37; i++)
        {
            String str = "frame"+i+"_mask";
            FrameItem2 object = new FrameItem2();
            object.setResId(getResources().getIdentifier(str, "drawable", getPackageName()));
            arrayList.add(object);
        }

        return arrayList;
    }

    /**
     * Thumbnails for the masks: entry i is listed only when both onlineMask i and its icon iOnline
     * i exist. Numbering follows loadOnlineMasks, and the 37 bundled frameN_thumb drawables
     * follow.
     */
    public ArrayList<FrameItem2> loadMaskThumbs() {
        ArrayList<FrameItem2> arrayList = new ArrayList<>();
        for(int i=1; i<=OnlineResources.getOnlineCount(); i++)
        {
            String maskName = "onlineMask"+i;
            File file = new File(Environment.getExternalStorageDirectory().toString() + getString(com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R.string.app_folder_mask), maskName);
            if(file.exists())
            {
                String str = "iOnline"+i;
                // file is reused for the icon, in the icon folder rather than the mask folder.
                file = new File(Environment.getExternalStorageDirectory().toString() + getString(com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R.string.app_folder_icon), str);
                if(file.exists())
                {
                    FrameItem2 object = new FrameItem2();
                    object.setPath(file.getAbsolutePath());
                    arrayList.add(object);
                }
            }
        }
        for(int i=1; i<=37; i++)
        {
            String str = "frame"+i+"_thumb";
            FrameItem2 object = new FrameItem2();
            object.setResId(getResources().getIdentifier(str, "drawable", getPackageName()));
            arrayList.add(object);
        }

        return arrayList;
    }

    /**
     * Lists the icon files themselves, newest-first only as far as the listing order allows, then
     * the bundled thumbnails.
     */
    public ArrayList<FrameItem2> loadFrameThumbs() {
        ArrayList<FrameItem2> arrayList = new ArrayList<>();

        File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R.string.app_folder_icon_time));
        File[] files = file.listFiles();
        if(files!=null) {

            for (File f : files) {
                if (f != null && !f.isDirectory()) {
                    {
                        String path=f.getPath();
                        if(path.contains(".nomedia"))
                            continue;

                        // Unlike loadDownloadedFrames, no frame file is checked here, so every
                        // non-.nomedia file in the folder yields an entry.
                        FrameItem2 object = new FrameItem2();
                        object.setPath(f.getAbsolutePath());
                        arrayList.add(object);
                    }
                }
            }
        }

        Collections.reverse(arrayList);

        for(int i=1; i<=37; i++)
        {
            String str = "frame"+i+"_thumb";
            FrameItem2 object = new FrameItem2();
            object.setResId(getResources().getIdentifier(str, "drawable", getPackageName()));
            arrayList.add(object);
        }


        return arrayList;
    }


    /**
     * Turns a content, file or document URI into a file system path, or returns null when no
     * branch applies.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected String getRealPathFromUri(Uri uri) {
        String[] split;
        // && short-circuits, so isDocumentUri is never reached below KitKat; such devices go on to
        // the content and file checks.
        if ((this.supportsDocumentUris && DocumentsContract.isDocumentUri(this, uri)) ) {
            if (ImageUriUtils.isExternalStorageDocument(uri)) {
                split = DocumentsContract.getDocumentId(uri).split(":");
                // Document ids look like "primary:DCIM/a.jpg", which gives the external storage
                // root + "/DCIM/a.jpg". Any other volume falls through to the final null.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (ImageUriUtils.isDownloadsDocument(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                // Recent devices give "raw:" and the file's path, or "msf:" and its media store id;
                // otherwise the id is the download's number.
                if (documentId.startsWith("raw:")) {
                    return documentId.substring(4);
                } else if (documentId.startsWith("msf:")) {
                    return ImageUriUtils.getDataColumn(this, MediaStore.Files.getContentUri("external"), "_id=?", new String[]{documentId.substring(4)});
                }
                return ImageUriUtils.getDataColumn(this, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId)), null, null);
            } else if (ImageUriUtils.isMediaDocument(uri)) {
                split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // For a type other than image, video or audio, contentUri stays null.
                return ImageUriUtils.getDataColumn(this, contentUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Plain content URIs are queried directly, with no selection.
            return ImageUriUtils.getDataColumn(this, uri, null, null);
        } else {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                // For file URIs the path is already in the URI, so no query is needed.
                return uri.getPath();
            }
        }
        // Also reached for an external-storage document on a non-primary volume and for document
        // URIs of other providers.
        return null;
    }

    /**
     * Offers the share text through the system chooser; context must be an Activity so
     * startActivity needs no new-task flag.
     */
    public static void shareApp(Activity context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R.string.txt_shareMessage));
        // createChooser shows the picker every time instead of using a remembered default app.
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R.string.share_with)));

    }

    /**
     * Full-size backgrounds bg0 to bg38, index-aligned with getBgIconIds; a missing drawable gives
     * id 0.
     */
    public ArrayList<Integer> getBackgroundIds() {
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (int i = 0; i <= 38; i++) {
            arrayList.add(getResources().getIdentifier("bg" + i, "drawable", getPackageName()));
        }
        return arrayList;
    }

    /**
     * The shorter side, for example 720 for a 1080x720 bitmap.
     */
    public int getMinDimension(Bitmap bitmap) {
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }



    /**
     * Loads a banner into adView when AdConfig allows ads, and hides the view otherwise.
     */
    public void setupBannerAd(final AdView adView) {

        if(AdConfig.shouldShowAds(PhotoEditorActivity.this))
        {
            AdRequest.Builder builder = new AdRequest.Builder();

            // Devices with these hashed ids receive test ads instead of live ones.
            builder.addTestDevice("7B92A8D143BCB8A4BC95B45E7813BFB7");
            builder.addTestDevice("1698EDE086CBCD3280C53E4BB8CECB6F");
            adView.loadAd(builder.build());
            // The listener only logs each ad event under tag ADSTAG and changes no state;
            // onAdFailedToLoad appends the error code.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    Log.e("ADSTAG", "Banner onAdClosed()");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Log.e("ADSTAG", "Banner onAdFailedToLoad()"+i);
                }

                @Override
                public void onAdLeftApplication() {
                    Log.e("ADSTAG", "Banner onAdLeftApplication()");
                }

                @Override
                public void onAdLoaded() {
                    Log.e("ADSTAG", "Banner onAdLoaded()");
                }

                @Override
                public void onAdOpened() {
                    Log.e("ADSTAG", "Banner onAdOpened()");
                }
            });
        }
        else
        {
            // GONE rather than INVISIBLE, so the banner takes no layout space.
            adView.setVisibility(View.GONE);
        }
    }


    /**
     * Opens url in whatever app handles ACTION_VIEW for it.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // When no app can handle the URL, startActivity throws; the exception is caught, so the
        // activity keeps running and nothing opens.
        try {
            startActivity(intent);
        } catch (Exception e) {
            intent.setData(Uri.parse(url));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Overwrites the static baseUrl on every creation, passing "" as the fallback for a
        // missing key.
        baseUrl= PreferenceStore.getInstance().getString("baseUrl","");
    }
}
