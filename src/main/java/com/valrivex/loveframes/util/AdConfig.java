/*
 * Static helpers: connectivity through ConnectivityManager, an ad check that is just that
 * connectivity, sharing through ShareHelper, and storing a uri string in PreferenceStore.
 */
package com.valrivex.loveframes.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.valrivex.loveframes.pattern.ShareHelper;

/** Network state, the ad switch, sharing and the picked image's uri. */
public class AdConfig {

    /** True when a network is connected. */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline rather than throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Ads are shown only where there is a network to load them. */
    public static boolean shouldShowAds(Context context) {
        return isOnline(context);
    }

    public static void share(Activity activity, String text, Uri imageUri) {
        ShareHelper.share(activity, text, imageUri);
    }

    public static void storeImageUri(Context context, Uri uri) {
        // A null uri is stored as an empty string; PreferenceStore.init must have run first, or
        // getInstance returns null and this throws.
        PreferenceStore.getInstance().putString("imageUri", uri == null ? "" : uri.toString());
    }
}
