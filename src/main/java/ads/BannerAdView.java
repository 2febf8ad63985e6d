/*
 * Shows a banner ad inside this FrameLayout, loading it from a comma-separated list of ad unit ids
 * in remote config and refreshing it on a main-thread timer. refreshAds rereads the config and
 * calls loadAd. loadAd fills pendingAdView, which replaces the displayed adView through swapAdView
 * either at once or when the listener reports a load. A failed load moves to the next id, and
 * after the last id it retries in 30 seconds. The timer counts only visible time: suspendRefresh
 * takes the elapsed time off refreshDelay, and scheduleRefresh posts whatever remains.
 */
package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.game.GameSettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.cyvanor.hearts.MainActivity;

public class BannerAdView extends FrameLayout {
    private final MainActivity activity;
    private AdSize adSize;
    private final AdLoadListener adListener;
    private AdView adView;
    private AdView pendingAdView;
    /**
     * Uptime at which the timer last started; 0 means the timer is suspended, and refreshTask then
     * does nothing.
     */
    private long visibleSince;
    /**
     * Milliseconds left before the next refresh, kept across suspensions so the countdown resumes
     * rather than restarts.
     */
    private long refreshDelay;
    /**
     * Refresh interval in seconds from "adTimeout"; at 0 or below, timed refresh and failure
     * retries are off.
     */
    private long timeout;
    private int index;
    private String[] adUnitIds;
    /**
     * Counts loads and final failures; from 20 on, refreshAds lifts the content rating limit.
     */
    private int loadCount;
    /**
     * accelerated is the configured wish, and acceleratedApplied is its value when a view was last
     * swapped in; if they differ, the shown view is not reused.
     */
    private boolean accelerated;
    private boolean acceleratedApplied;
    private boolean reuseBanner;
    private boolean ratingTagged;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTask;

    public BannerAdView(Context context) {
        super(context);
        this.accelerated = true;
        this.acceleratedApplied = true;
        this.reuseBanner = true;
        this.ratingTagged = GameSettings.ratingLevel >= 0 && GameSettings.ratingLevel < 3;
        this.refreshTask = new Runnable() {
            public void run() {
                // It refreshes only while the activity is running and the view is shown, and never
                // while a pending load is still running.
                if (BannerAdView.this.visibleSince == 0L) return;
                if (!BannerAdView.this.activity.paused && BannerAdView.this.isShown()) {
                    synchronized (BannerAdView.this) {
                        if (BannerAdView.this.pendingAdView == null || !BannerAdView.this.pendingAdView.isLoading()) {
                            BannerAdView.this.refreshAds();
                        }
                    }
                }
            }
        };
        // The context must be a MainActivity, or this cast throws ClassCastException.
        this.activity = (MainActivity) context;
        this.adListener = new AdLoadListener();
    }

    private synchronized void loadAd(int index) {
        this.index = index;
        String adUnitId = this.adUnitIds[index];

        // A pending view for a different unit is dropped, but it is destroyed only if it is not
        // the view on screen.
        if (pendingAdView != null) {
            if (!pendingAdView.getAdUnitId().equals(adUnitId)) {
                if (pendingAdView != adView) {
                    pendingAdView.destroy();
                }
                pendingAdView = null;
            }
        }
        if (pendingAdView == null) {
            // setAdSize must have been called before this point, because a new view takes the
            // stored adSize.
            if (reuseBanner && adView != null && adView.getAdUnitId().equals(adUnitId) && acceleratedApplied == accelerated) {
                pendingAdView = adView;
            } else {
                pendingAdView = new AdView(activity.getApplicationContext());
                pendingAdView.setAdUnitId(adUnitId);
                pendingAdView.setAdSize(adSize);
            }
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        if (!accelerated) pendingAdView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        pendingAdView.setAdListener(adListener);
        pendingAdView.loadAd(adRequest);

        // With nothing shown yet or only one id, the pending view goes on screen now and loads in
        // place; otherwise it waits off screen until onAdLoaded.
        if (adView == null || adUnitIds.length == 1) {
            swapAdView();
        }
    }

    private synchronized void swapAdView() {
        // The old view is removed from the layout before it is destroyed, and the new one is added
        // at index 0.
        acceleratedApplied = accelerated;
        if (adView == pendingAdView) return;
        if (adView != null) {
            removeAllViews();
            adView.destroy();
        }
        adView = pendingAdView;
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(adView,0, layout);
    }

    private void scheduleRefresh() {
        // Example: with 60000 ms left, 25 s visible and then hidden leaves 35000, which the next
        // call posts; a negative remainder is clamped to 0.
        visibleSince = SystemClock.uptimeMillis();
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, Math.max(0, this.refreshDelay));
    }

    private void suspendRefresh() {
        handler.removeCallbacks(refreshTask);
        if (visibleSince > 0) {
            refreshDelay -= Math.max(0, SystemClock.uptimeMillis() - visibleSince);
        }
        visibleSince = 0;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public synchronized void destroyAds() {
        suspendRefresh();
        // Listeners are cleared first so a destroyed view sends no callbacks; a pending view that
        // is also the shown view is nulled so it is not destroyed twice.
        if (this.adView != null) {
            this.adView.setAdListener(null);
            this.adView.destroy();
            if (adView == pendingAdView) pendingAdView = null;
            this.adView = null;
        }
        if (this.pendingAdView != null) {
            this.pendingAdView.setAdListener(null);
            this.pendingAdView.destroy();
            pendingAdView = null;
        }
        removeAllViews();
    }

    @Override
    public synchronized void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The timer restarts only once a view exists and refresh is on; the same rule applies on
        // visibility change and resume.
        if (this.adView != null && this.timeout > 0) scheduleRefresh();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        suspendRefresh();
    }

    @Override
    public synchronized void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == VISIBLE && this.adView != null && this.timeout > 0) scheduleRefresh();
    }

    public boolean isAdHidden() {
        // A view 2 px high or less counts as hidden.
        return adView == null || adView.getHeight() <= 2;
    }

    public void refreshAds() {
        if (ratingTagged) {
            // The rating is capped at T while fewer than 20 loads have run and ratingLevel is
            // non-negative; otherwise MA is allowed.
            MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
                    .setMaxAdContentRating(this.loadCount < 20 && GameSettings.ratingLevel >= 0 ? RequestConfiguration.MAX_AD_CONTENT_RATING_T : RequestConfiguration.MAX_AD_CONTENT_RATING_MA)
                    .build());
        }

        timeout = this.activity.getRemoteConfig().getLong("adTimeout");
        adUnitIds = this.activity.getRemoteConfig().getString("adBannerIDs").split(",");
        reuseBanner = this.activity.getRemoteConfig().getBoolean("adBannerReuse");
        accelerated = this.activity.getRemoteConfig().getBoolean("adBannerAccelerated");
        if (activity.consentManager.canShowBanner(this)) {
            try {
                MobileAds.setAppMuted(true);
            } catch (Exception e) {
            }
            // Example: with 5 ids it starts at index 2 and tries 2, 3, 4; with 1 or 2 ids it
            // starts at 0.
            loadAd(Math.max(0, adUnitIds.length - 3));
        }
    }

    public synchronized void pauseAds() {
        if (this.adView != null) this.adView.pause();
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public synchronized void resumeAds() {
        if (this.adView != null) this.adView.resume();
        if (this.adView != null && this.timeout > 0) scheduleRefresh();
    }

    private class AdLoadListener extends AdListener {
        public void onAdFailedToLoad(LoadAdError error) {
            // If the view is paused or not shown, a failure mid-list does nothing, and the next
            // refresh starts the chain over.
            if (adUnitIds.length > 1 && index < adUnitIds.length - 1) {
                if (!activity.paused && isShown()) {
                    loadAd(index + 1);
                }
            } else {
                if (timeout > 0) {
                    ++loadCount;
                    refreshDelay = 30000L;
                    scheduleRefresh();
                }
            }
        }

        public void onAdLoaded() {
            // The timer stops before the swap, so the new ad gets a full interval.
            suspendRefresh();
            super.onAdLoaded();
            ++loadCount;
            synchronized (BannerAdView.this) {
                if (pendingAdView != null) {
                    try {
                        swapAdView();
                        adView.requestLayout();
                    } catch (Exception e) {
                    }

                    if (timeout > 0) {
                        // Example: a timeout of 60 gives 60000 ms until the next refresh.
                        refreshDelay = timeout * 1000L;
                        scheduleRefresh();
                    }
                }
            }
        }
    }

}
