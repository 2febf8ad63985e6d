package com.google.android.gms.ads;

/**
 * Stands for the Google Mobile Ads full-screen ad callback (FullScreenContentCallback). As in the
 * SDK, each callback does nothing unless overridden.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
