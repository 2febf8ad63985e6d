package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stands for the Google Mobile Ads banner view (AdView). A load needs no network: on the main
 * thread it shows a plain placeholder of the ad size and reports onAdLoaded, or reports
 * onAdFailedToLoad for a missing unit id or size. A paused view reports its load on resume.
 */
public final class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean loading;
    private boolean paused;
    private boolean destroyed;
    private Runnable pendingResult;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Unlike the SDK, which throws IllegalStateException when the ad unit id or the ad size is set
     * a second time, this stub lets both be set again.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        if (destroyed)
            return;
        loading = true;
        handler.post(this::finishLoad);
    }

    private void finishLoad() {
        if (destroyed)
            return;
        if (paused) {
            pendingResult = this::finishLoad;
            return;
        }
        loading = false;
        // Here a missing ad unit id or ad size is reported to the listener; the SDK's loadAd
        // throws IllegalStateException when either one is unset.
        if (adUnitId == null || adUnitId.isEmpty() || adSize == null) {
            if (adListener != null)
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id or ad size"));
            return;
        }
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext())));
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (pendingResult != null) {
            Runnable result = pendingResult;
            pendingResult = null;
            handler.post(result);
        }
    }

    public void destroy() {
        destroyed = true;
        loading = false;
        pendingResult = null;
        adListener = null;
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
