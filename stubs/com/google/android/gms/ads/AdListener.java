/*
 * Stand-in for Google Mobile Ads' AdListener (the ad service is not rebuilt): the callbacks the
 * launcher overrides, doing nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
