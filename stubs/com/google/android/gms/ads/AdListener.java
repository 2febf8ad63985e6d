package com.google.android.gms.ads;

/**
 * Stands for the Google Mobile Ads banner listener (AdListener). As in the SDK, each callback does
 * nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
