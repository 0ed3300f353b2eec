/*
 * Stand-in for Google Mobile Ads' AdRequest (play-services-ads is served by no registry here).
 * No ad service exists here, so a request carries nothing to it.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * Ignores the id, unlike Google Mobile Ads.
         */
        public Builder addTestDevice(String id) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
