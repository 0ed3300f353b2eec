/*
 * Shows the image files saved in one folder on external storage as a two-column grid, newest
 * first, and adds a full-width native ad slot after the second image when AdConfig allows ads.
 * onCreate scans the folder, requests native ads and builds the adapter. Ads that arrive later go
 * into the nativeAds list the adapter already holds, and the adapter is then told to redraw.
 * Tapping an image goes through EventTracker before the viewer opens for a result. The grid is
 * rebuilt when the viewer returns RESULT_OK, or on resume when the number of files has changed.
 */
package com.valrivex.loveframes.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.adapters.PhotoGridAdapter;
import com.valrivex.loveframes.listeners.OnPhotoClickListener;
import com.valrivex.loveframes.util.AdConfig;
import com.valrivex.loveframes.util.EventTracker;
import com.valrivex.loveframes.pattern.CrashRestartHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyCreatePhotosActLoveFrames extends PhotoEditorActivity {
    RecyclerView recyclerView;
    PhotoGridAdapter adapter = null;
    ArrayList<File> photoFiles;
    private AdLoader adLoader;
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    /**
     * Requests up to two native ads, but only while none are held. Each loaded ad is appended to
     * nativeAds, the same list object given to the adapter, so notifying the adapter is enough for
     * it to show the ad. Ads that arrive before the adapter exists stay in the list until it is
     * built.
     */
    private void loadNativeAds() {
        if (this.nativeAds == null || this.nativeAds.size() <= 0) {
            AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.ad_unit_id_native));
            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                    MyCreatePhotosActLoveFrames.this.nativeAds.add(nativeAd);
                    if (MyCreatePhotosActLoveFrames.this.nativeAds == null) {
                        return;
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    Log.e("MainActLoveFrames", "The previous native ad failed to load. Attempting to load another.");
                }
            });
            this.adLoader = builder.build();
            this.adLoader.loadAds(new AdRequest.Builder().build(), 2);
        }
    }


    private void updateEmptyView() {
        if (this.photoFiles.size() > 0) {
            this.recyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.relDataNotFound).setVisibility(View.GONE);
        } else {
            this.recyclerView.setVisibility(View.GONE);
            findViewById(R.id.relDataNotFound).setVisibility(View.VISIBLE);
        }
    }

    private void refreshList() {
        // The adapter holds its own copy of the list, so it is rebuilt from photoFiles.
        setupRecyclerView();
    }

    /**
     * Each call makes a new layout manager and adapter from photoFiles, so callers must set
     * photoFiles first.
     */
    private void setupRecyclerView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Reads the adapter field when the lookup runs, so it always asks the current
                // adapter. View type 1 fills both columns and every other type fills one.
                return MyCreatePhotosActLoveFrames.this.adapter.getItemViewType(i) != 1 ? 1 : 2;
            }
        });
        this.recyclerView.setLayoutManager(gridLayoutManager);
        ArrayList<File> arrayList = new ArrayList<>();
        boolean showAds = AdConfig.shouldShowAds(this);
        if (showAds) {
            // The null goes in before index 2. Files A, B and C give A, B, null, C. With two or
            // fewer files no ad slot is added.
            for (int i = 0; i < this.photoFiles.size(); i++) {
                // A null entry marks the position of the native ad
                if (i == 2) {
                    arrayList.add(null);
                }
                arrayList.add(this.photoFiles.get(i));
            }
        } else {
            arrayList.addAll(this.photoFiles);
        }
        // The adapter gets the live nativeAds list, not a copy, which is why the ad callback only
        // needs notifyDataSetChanged.
        this.adapter = new PhotoGridAdapter(this, arrayList, new OnPhotoClickListener() {
            @Override
            public void onPhotoClick(final String str) {
                // The viewer opens only when EventTracker runs the completion callback for this
                // click key.
                EventTracker.trackClicks("PREF_ON_PHOTO_VIEW_CLICKS", 2, new EventTracker.Callback() {
                    @Override
                    public void onComplete() {
                        MyCreatePhotosActLoveFrames.this.openPhotoView(str);
                    }
                });
            }
        }, this.nativeAds);
        this.recyclerView.setAdapter(this.adapter);
        updateEmptyView();
    }

    /**
     * Lists only the regular files directly inside the folder, with no recursion. listFiles
     * returns null when the folder is missing or unreadable, and the result is then empty.
     */
    public ArrayList<File> loadPhotoFiles() {
        ArrayList<File> arrayList = new ArrayList<>();
        File folder = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder));
        File[] listFiles = folder.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (file.isFile()) {
                    // A file whose path contains the app_click_file name followed by ".png" is
                    // deleted during the scan instead of being listed.
                    if (file.getPath().contains(getString(R.string.app_click_file) + ".png")) {
                        file.delete();
                    } else {
                        arrayList.add(file);
                    }
                }
            }
        }
        Collections.sort(arrayList, new Comparator<File>() {
            @Override
            public int compare(File file, File file2) {
                // Sorts newest first by comparing the sign of the long difference rather than
                // casting it to int. If file was modified at 2000 and file2 at 1000, the
                // difference is -1000, so the result is -1 and file comes first.
                long lastModified = file2.lastModified() - file.lastModified();
                if (lastModified > 0) {
                    return 1;
                }
                return lastModified == 0 ? 0 : -1;
            }
        });
        // Asks the media scanner to scan the folder's file URI after each load.
        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(folder)));
        return arrayList;
    }

    public void openPhotoView(String str) {
        Intent intent = new Intent(this, PhotoViewActLoveFrames.class);
        intent.putExtra("uriImage", str);
        // onActivityResult checks for request code 1.
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 matches openPhotoView. Only RESULT_OK reloads the files and rebuilds the
        // adapter.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            this.photoFiles = loadPhotoFiles();
            setupRecyclerView();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_left_to_right, R.anim.anim_right_to_left);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_my_photos_love);
        // Sets CrashRestartHandler as the default handler for uncaught exceptions on every thread
        // of the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashRestartHandler(this));
        setupBannerAd(findViewById(R.id.adView));
        // Stays hidden until updateEmptyView decides which view to show.
        findViewById(R.id.relDataNotFound).setVisibility(View.GONE);
        findViewById(R.id.mIvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyCreatePhotosActLoveFrames.this.onBackPressed();
            }
        });
        this.recyclerView = findViewById(R.id.recyclerMyPhotos);
        // photoFiles must be loaded before setupRecyclerView, which reads it and updateEmptyView.
        this.photoFiles = loadPhotoFiles();
        loadNativeAds();
        setupRecyclerView();
    }

    @Override
    protected void onResume() {
        // Scans again on every resume but rebuilds only when the file count differs. Replacing one
        // file with another keeps the count, so the current grid stays as it is.
        ArrayList<File> loadPhotoFiles = loadPhotoFiles();
        if (this.photoFiles.size() != loadPhotoFiles.size()) {
            this.photoFiles = loadPhotoFiles;
            refreshList();
        }
        super.onResume();
    }
}
