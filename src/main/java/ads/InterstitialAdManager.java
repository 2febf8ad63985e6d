/*
 * Loads one full-screen interstitial at a time and shows it on request, acting as its own load
 * callback. loadAds sets the rating limit and reads ids from "adInterstitialIDs". If consent
 * allows and no ad is held, it starts at the third-from-last id. Each failure moves to the next id
 * until the list ends, with no later retry. A loaded ad stays in interstitialAd until showAd shows
 * it once and clears it. After detach, loadAdAt returns without loading.
 */
package ads;

import android.app.Activity;

import app.game.GameSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.cyvanor.hearts.MainActivity;

public class InterstitialAdManager extends InterstitialAdLoadCallback {
    private MainActivity activity;
    public InterstitialAd interstitialAd;
    private int index;
    private int showCount;
    private boolean ratingTagged;
    private String[] adUnitIds;

    public InterstitialAdManager(Activity activity) {
        this.ratingTagged = GameSettings.ratingLevel >= 0 && GameSettings.ratingLevel < 3;
        this.activity = (MainActivity) activity;
    }

    private boolean isLoaded() {
        return interstitialAd != null;
    }

    private void loadAdAt(int index) {
        this.index = index;
        String adUnitId = adUnitIds[index];
        if (activity == null) return;
        InterstitialAd.load(activity, adUnitId, new AdRequest.Builder().build(), this);
    }

    public void detach() {
        activity = null;
    }

    public void loadAds() {
        if (ratingTagged) {
            // The rating is capped at T until showAd has been called three times; after that MA is
            // allowed.
            MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
                    .setMaxAdContentRating(showCount >= 3 ? RequestConfiguration.MAX_AD_CONTENT_RATING_MA : RequestConfiguration.MAX_AD_CONTENT_RATING_T)
                    .build());
        }

        adUnitIds = this.activity.getRemoteConfig().getString("adInterstitialIDs").split(",");
        if (activity.consentManager.canShowInterstitial(this) && !isLoaded()) {
            try {
                MobileAds.setAppMuted(false);
            } catch (Exception e) {
            }
            loadAdAt(Math.max(0, adUnitIds.length - 3));
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    public void showAd() {
        // Every call counts, whether or not an ad was shown.
        ++showCount;
        if (isLoaded()) {
            interstitialAd.show(activity);
            interstitialAd = null;
        } else if (!activity.consentManager.canShowInterstitial(null)) {
            activity.consentManager.showConsentForm();
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        if (adUnitIds.length > 1 && index < adUnitIds.length - 1) {
            loadAdAt(index + 1);
        }
    }

}
