/*
 * Keeps a click counter for each key in PreferenceStore, which must be initialised first.
 */
package com.valrivex.loveframes.util;

/**
 * Counts a screen's clicks under their key in the preferences and runs the callback. The app
 * shows no interstitial, so the callback always runs, straight away.
 */
public class EventTracker {

    public interface Callback {
        void onComplete();
    }

    public static void trackClicks(String key, int every, Callback callback) {
        PreferenceStore store = PreferenceStore.getInstance();
        // A key read for the first time counts from 0, so its first click stores 1.
        store.putInt(key, store.getInt(key, 0) + 1);
        callback.onComplete();
    }
}
