package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stands for the Google Mobile Ads SDK entry point (com.google.android.gms.ads.MobileAds): keeps the
 * global request configuration; no ad plays sound here, so the volume and mute calls have nothing to set. No network.
 */
public class MobileAds {
    private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void initialize(Context context) {
    }

    public static void setAppVolume(float volume) {
        if (volume < 0f || volume > 1f)
            throw new IllegalArgumentException("The app volume must be a value between 0 and 1 inclusive.");
    }

    public static void setAppMuted(boolean muted) {
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        if (configuration == null)
            throw new IllegalArgumentException("Null passed to setRequestConfiguration.");
        requestConfiguration = configuration;
    }
}
