/*
 * Stand-in for Google Mobile Ads' banner AdView (the ad service is not rebuilt): a plain view
 * whose loadAd "loads" at once and reports it to its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner " + adUnitId + " loaded, " + adSize.width + "x" + adSize.height);
        if (listener != null) listener.onAdLoaded();
    }
}
