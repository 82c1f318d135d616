/*
 * Stand-in for the Vungle SDK's ad configuration (the ad service is not rebuilt).
 */
package com.vungle.publisher;

public class AdConfig {
    private boolean soundEnabled = true;

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }
}
