package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stands for a Google Mobile Ads interstitial (InterstitialAd). A load needs no network and reports
 * on the main thread; show puts a plain full-screen placeholder over the activity, which a tap or
 * back dismisses, and reports both through the FullScreenContentCallback.
 */
public class InterstitialAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty())
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id"));
            else
                callback.onAdLoaded(new InterstitialAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /**
     * Each call shows the placeholder again in this stub; the SDK shows an interstitial only once
     * and reports any later show through onAdFailedToShowFullScreenContent.
     */
    public void show(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setOnClickListener(view -> dialog.dismiss());
        dialog.setContentView(placeholder);
        dialog.setOnDismissListener(d -> {
            if (fullScreenContentCallback != null)
                fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
        dialog.show();
        if (fullScreenContentCallback != null)
            fullScreenContentCallback.onAdShowedFullScreenContent();
    }
}
