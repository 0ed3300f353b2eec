/*
 * Stand-in for Google Mobile Ads' banner AdView (play-services-ads is served by no registry here).
 * A View that can sit in layouts; no ad service exists here, so a load fails once with
 * onAdFailedToLoad and nothing shows.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    /** The code Google Mobile Ads gives when no ad could be had. */
    static final int ERROR_CODE_NO_FILL = 3;
    private AdListener adListener;

    /**
     * Attributes go only to View here; the real AdView also reads its ad size and unit id.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
