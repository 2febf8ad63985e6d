package ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.cyvanor.hearts.MainActivity;

import app.game.GameSettings;

public class ConsentManager {

    private class ConsentListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener,
            ConsentInformation.OnConsentInfoUpdateFailureListener,
            ConsentForm.OnConsentFormDismissedListener
    {
        @Override
        public void onConsentFormDismissed(FormError formError) {
            if(formError != null)
                formDismissed=true;
            updateAdsConsent();
            refreshAds();
        }


        @Override
        public void onConsentInfoUpdateFailure(FormError formError) {
            cancelScheduledRetry();
            requestFailed=true;
            formDismissed=false;
            loadingAd =false;
            updateAdsConsent();
            refreshAds();
        }

        @Override
        public void onConsentInfoUpdateSuccess()
        {
            cancelScheduledRetry();
            requestFailed=true;
            formDismissed=false;
            loadingAd =false;
            if (waitingForAd && consentInformation.isConsentFormAvailable() && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED )//consent form available
            {
                if (interstitialCallback.isShown()) {//only while the interstitial is still shown
                    loadingAd =true;
                    showConsentForm();
                }
            }
            else
            {
                updateAdsConsent();
                refreshAds();
            }

        }


    }

    //manage consent, show the consent popup on the activity
    public MainActivity activity;
    private final int timeoutMs = 60000;
    public ConsentInformation consentInformation;
    private long lastRequestTime;
    private boolean requestFailed = false;
    private boolean waitingForAd = false;
    private boolean formDismissed = false;
    private boolean loadingAd = false;
    private boolean initialized = false;
    private BannerAdView interstitialCallback;
    private InterstitialAdManager rewardedCallback;
    private ConsentListener formListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (activity.paused || !interstitialCallback.isShown()) {
                loadingAd = false;
                return;
            }
            showConsentForm();
        }
    };

    public ConsentManager(MainActivity activity) {
        this.activity=activity;
    }
    private void initializeAds()
    {
        if (initialized)
            return;
        initialized = true;
        MobileAds.initialize(activity.getApplicationContext());
        AdSizeFactory.configure();
        float vol = SoundPlayer.toAppVolume(GameSettings.soundVolume);
        MobileAds.setAppVolume(vol);
    }
    private void refreshAds()
    {
        if (consentInformation.canRequestAds()) {
            if(interstitialCallback==null && rewardedCallback==null)
            {
                new Thread(()->{
                    initializeAds();
                }).start();//could take time
            }
            else
                initializeAds();
        }

        loadingAd =false;
        if(interstitialCallback!=null)
        {
            BannerAdView temp=interstitialCallback;
            interstitialCallback =null;
            temp.refreshAds();
        }
        if (rewardedCallback!=null)
        {
            InterstitialAdManager temp=rewardedCallback;
            rewardedCallback =null;
            temp.loadAds();

        }

    }
    private void updateAdsConsent()
    {
        //also set google analytics consent
        boolean consentGiven=true;
        if(consentInformation!=null && consentInformation.getConsentStatus()== ConsentInformation.ConsentStatus.OBTAINED) {
            String tcString = null;
            Context context = activity.getApplicationContext();
            SharedPreferences prefs = activity.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            tcString = prefs.getString("IABTCF_PublisherConsent", null);//that prefs is default used by admob
            if (tcString == null || tcString.length() < 10)
            {
                consentGiven = false;
            } else {
                String s = tcString.substring(7);
                if (!s.startsWith("111"))//first 3 must be 1
                    consentGiven = false;
            }
        }
        else if(consentInformation.getConsentStatus()!= ConsentInformation.ConsentStatus.NOT_REQUIRED)
        {
            consentGiven = false;//required or unknown
        }
        activity.analytics.setAnalyticsCollectionEnabled(consentGiven);

    }

    private void scheduleRetry() {
        mainHandler.removeCallbacks(retryRunnable);
        long elapsed = Math.max(0L, System.currentTimeMillis() - lastRequestTime);
        long delay = Math.max(0L, timeoutMs - elapsed);
        mainHandler.postDelayed(retryRunnable, delay);
    }

    private void cancelScheduledRetry() {
        mainHandler.removeCallbacks(retryRunnable);
    }
    public void showConsentForm()
    {
        if(requestFailed || lastRequestTime+timeoutMs<=System.currentTimeMillis())
        {//only once the request failed or the timeout has passed
            if (consentInformation != null && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,formListener );
            else
                UserMessagingPlatform.showPrivacyOptionsForm(activity, formListener);
        }
    }

    public boolean requestInterstitial(BannerAdView interstitial)//returns false while consent is pending
    {

        if(!formDismissed && !(consentInformation != null && consentInformation.canRequestAds()))
        {
            interstitialCallback =interstitial;
            if(loadingAd)
                return false;
            loadingAd =true;
            waitingForAd =true;//will show interstitial after consent updated
            if(consentInformation==null)
                requestConsentInfo();

            if(requestFailed || lastRequestTime+timeoutMs<=System.currentTimeMillis())
            {
                showConsentForm();
            }
            else
            {
                scheduleRetry();
            }
            return false;//interstitial is intercepted for consent
        }
        else
            return true;//ads may be requested
    }
    public boolean canShowInterstitial(final InterstitialAdManager rewarded)
    {
        if(!formDismissed && !(consentInformation != null && consentInformation.canRequestAds())) {
            rewardedCallback = rewarded;
            if (consentInformation == null) {
                waitingForAd = false;
                requestConsentInfo();
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    public void requestConsentInfo()//needed for ads
    {
        lastRequestTime = System.currentTimeMillis();
        formListener = new ConsentListener();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());
        ConsentRequestParameters.Builder builder =
                new ConsentRequestParameters.Builder();
        ConsentRequestParameters params = builder.build();

        consentInformation.requestConsentInfoUpdate(
                activity,
                params,formListener,formListener);
        if (consentInformation.canRequestAds()) {
            new Thread(()->{
                initializeAds();
            }).start();//could take time
        }
    }
    public boolean isPrivacyOptionsRequired()
    {
        if (activity.sessionManager.areAdsEnabled() && consentInformation != null && consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
            return true;
        else
            return false;

    }

}
