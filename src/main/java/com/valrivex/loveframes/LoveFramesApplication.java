/*
 * Runs once per process start, before any activity: it sets up the preference store, seeds the
 * sticker base URL and sets up the shared image loader.
 */
package com.valrivex.loveframes;

import android.app.Application;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valrivex.loveframes.util.PreferenceStore;

/**
 * Readies the preferences before any activity runs, initialises Universal Image Loader once, and
 * stores the sticker server's address under "baseUrl" when none is stored yet.
 */
public class LoveFramesApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // init must come first, because the getInstance calls below read the store it sets up.
        PreferenceStore.init(this);
        // Only an empty or missing value is replaced, so a base URL stored earlier is kept.
        if (PreferenceStore.getInstance().getString("baseUrl", "").isEmpty()) {
            PreferenceStore.getInstance().putString("baseUrl", getString(R.string.sticker_base_url));
        }
        // The check skips a second init of the loader singleton.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
    }
}
