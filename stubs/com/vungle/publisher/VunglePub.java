/*
 * Stand-in for the Vungle video ad SDK (the ad service is not rebuilt): after init an ad is
 * always playable, and playing one is written to the log under the tag "Vungle".
 */
package com.vungle.publisher;

import android.content.Context;
import android.util.Log;

public class VunglePub {
    private static VunglePub instance;

    private final AdConfig globalAdConfig = new AdConfig();
    private String appId;

    public static synchronized VunglePub getInstance() {
        if (instance == null) instance = new VunglePub();
        return instance;
    }

    public void init(Context context, String appId) {
        this.appId = appId;
    }

    public boolean isAdPlayable() {
        return appId != null;
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    public void playAd() {
        Log.i("Vungle", "playAd " + appId + " sound=" + globalAdConfig.isSoundEnabled());
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
