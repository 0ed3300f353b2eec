/*
 * Static holder of one SharedPreferences wrapper: init builds it, getInstance hands it out, and
 * the getters and putters read and write string and int keys.
 */
package com.valrivex.loveframes.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's one SharedPreferences file; init runs once, from the application class. */
public class PreferenceStore {
    private static PreferenceStore instance;
    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("love_frames", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context lets the store outlive any activity; calling init again replaces
        // the instance.
        instance = new PreferenceStore(context.getApplicationContext());
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but a following get already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
