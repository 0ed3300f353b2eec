/*
 * Stand-in for Google Mobile Ads' UnifiedNativeAd (play-services-ads is served by no registry
 * here): a loaded native ad's assets. No ad service exists here, so none is ever made.
 */
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    /** Told of each native ad that loads. */
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
