/*
 * Lacks the SDK's AdLoadCallback superclass.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Stands for the Google Mobile Ads interstitial load callback (InterstitialAdLoadCallback). As in
 * the SDK, each callback does nothing unless overridden.
 */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
