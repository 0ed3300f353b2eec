/*
 * Stand-in for Google Mobile Ads' NativeAd (play-services-ads is served by no registry here);
 * only its Image is used.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    /** One image asset of a native ad. */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
