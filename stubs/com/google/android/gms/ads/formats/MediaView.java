/*
 * Stand-in for Google Mobile Ads' MediaView (play-services-ads is served by no registry here):
 * the container a native ad's image or video goes in.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
