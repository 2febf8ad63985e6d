/*
 * Holds ad loading back until Google User Messaging Platform consent allows ad requests. Banners
 * and interstitials ask canShowBanner or canShowInterstitial first. While ads may not yet be
 * requested, the requester is kept as pending, consent information is requested, and for banners
 * the consent form is shown at once or after a retry timer. The ConsentListener callbacks then
 * update analytics consent, initialize Mobile Ads once, and hand the pending banner or
 * interstitial back to load. All state lives in fields shared by these callbacks, the main-thread
 * Handler and the callers.
 */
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

    /**
     * A new instance is created for each consent request and receives both the update result and
     * the form dismissal.
     */
    private class ConsentListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener,
            ConsentInformation.OnConsentInfoUpdateFailureListener,
            ConsentForm.OnConsentFormDismissedListener
    {
        /**
         * A form error sets formFailed, after which canShowBanner and canShowInterstitial stop
         * holding ads back.
         */
        @Override
        public void onConsentFormDismissed(FormError formError) {
            if(formError != null)
                formFailed=true;
            updateAdsConsent();
            refreshAds();
        }


        @Override
        public void onConsentInfoUpdateFailure(FormError formError) {
            // A failed update is treated like an answer: the scheduled retry is cancelled and
            // pending ads are released to load.
            cancelScheduledRetry();
            requestAnswered=true;
            formFailed=false;
            formPending =false;
            updateAdsConsent();
            refreshAds();
        }

        @Override
        public void onConsentInfoUpdateSuccess()
        {
            cancelScheduledRetry();
            requestAnswered=true;
            formFailed=false;
            formPending =false;
            // The form is shown only when a banner call started the wait, a form is available and
            // consent is required; otherwise the pending ads are released.
            if (waitingForAd && consentInformation.isConsentFormAvailable() && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED )//consent form available
            {
                // If the banner is no longer on screen, nothing loads and the banner stays
                // pending; otherwise formPending is set again so further banner calls keep waiting
                // while the form is up.
                if (pendingBanner.isShown()) {//only while the banner is still shown
                    formPending =true;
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
    /**
     * How long, in milliseconds, a consent request may stay unanswered before the form is shown
     * anyway.
     */
    private final int timeoutMs = 60000;
    public ConsentInformation consentInformation;
    private long lastRequestTime;
    private boolean requestAnswered = false;
    private boolean waitingForAd = false;
    private boolean formFailed = false;
    private boolean formPending = false;
    private boolean initialized = false;
    private BannerAdView pendingBanner;
    private InterstitialAdManager pendingInterstitial;
    private ConsentListener formListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs when the timeout after the last request has passed; if the activity is paused or the
     * banner is hidden, it clears formPending so the next banner call can try again.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (activity.paused || !pendingBanner.isShown()) {
                formPending = false;
                return;
            }
            showConsentForm();
        }
    };

    public ConsentManager(MainActivity activity) {
        this.activity=activity;
    }
    /**
     * Runs at most once per manager; it is called from a new thread in refreshAds and
     * requestConsentInfo as well as inline.
     */
    private void initializeAds()
    {
        if (initialized)
            return;
        initialized = true;
        MobileAds.initialize(activity.getApplicationContext());
        AdSizeFactory.configure();
        MobileAds.setAppVolume(SoundPlayer.toAppVolume(GameSettings.soundVolume));
    }
    /**
     * Initializes ads only when consent allows requests: on a new thread if no ad is waiting,
     * otherwise inline so the waiting ads load after it. Each pending ad is taken out of its field
     * before it is told to load, so a load that calls canShowBanner again can store a new pending
     * banner.
     */
    private void refreshAds()
    {
        if (consentInformation.canRequestAds()) {
            if(pendingBanner==null && pendingInterstitial==null)
            {
                new Thread(()->{
                    initializeAds();
                }).start();//could take time
            }
            else
                initializeAds();
        }

        formPending =false;
        if(pendingBanner!=null)
        {
            BannerAdView temp=pendingBanner;
            pendingBanner =null;
            temp.refreshAds();
        }
        if (pendingInterstitial!=null)
        {
            InterstitialAdManager temp=pendingInterstitial;
            pendingInterstitial =null;
            temp.loadAds();

        }

    }
    /**
     * Analytics collection is enabled when consent is not required, or when it was obtained and
     * the stored publisher consent string passes the check below; any other status disables it.
     */
    private void updateAdsConsent()
    {
        //also set google analytics consent
        boolean consentGiven=true;
        if(consentInformation!=null && consentInformation.getConsentStatus()== ConsentInformation.ConsentStatus.OBTAINED) {
            SharedPreferences prefs = activity.getSharedPreferences(activity.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            String tcString = prefs.getString("IABTCF_PublisherConsent", null);//that prefs is default used by admob
            // The string needs at least 10 characters, and the three starting at index 7 must all
            // be '1'; a string with "110" there disables analytics.
            if (tcString == null || tcString.length() < 10)
            {
                consentGiven = false;
            } else {
                if (!tcString.substring(7).startsWith("111"))//first 3 must be 1
                    consentGiven = false;
            }
        }
        else if(consentInformation.getConsentStatus()!= ConsentInformation.ConsentStatus.NOT_REQUIRED)
        {
            consentGiven = false;//required or unknown
        }
        activity.analytics.setAnalyticsCollectionEnabled(consentGiven);

    }

    /**
     * Waits for the rest of the timeout counted from the last request: a request made 45000 ms ago
     * gives a 15000 ms delay, and one older than 60000 ms gives 0. Any earlier retry is removed
     * first, so only one is ever scheduled.
     */
    private void scheduleRetry() {
        mainHandler.removeCallbacks(retryRunnable);
        long elapsed = Math.max(0L, System.currentTimeMillis() - lastRequestTime);
        long delay = Math.max(0L, timeoutMs - elapsed);
        mainHandler.postDelayed(retryRunnable, delay);
    }

    private void cancelScheduledRetry() {
        mainHandler.removeCallbacks(retryRunnable);
    }
    /**
     * Does nothing until the request has been answered or the timeout has passed; when consent is
     * required it loads and shows the consent form, otherwise it shows the privacy options form.
     */
    public void showConsentForm()
    {
        if(requestAnswered || lastRequestTime+timeoutMs<=System.currentTimeMillis())
        {//only once the request is answered or the timeout has passed
            if (consentInformation != null && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,formListener );
            else
                UserMessagingPlatform.showPrivacyOptionsForm(activity, formListener);
        }
    }

    public boolean canShowBanner(BannerAdView banner)//returns false while consent is pending
    {

        // Holds the banner back while consent does not allow ad requests, unless a form error was
        // seen; the latest banner replaces any earlier pending one, and a call while the form is
        // pending only does that.
        if(!formFailed && !(consentInformation != null && consentInformation.canRequestAds()))
        {
            pendingBanner =banner;
            if(formPending)
                return false;
            formPending =true;
            waitingForAd =true;//will load the banner after consent updated
            // Consent information is requested only the first time; later calls reuse it.
            if(consentInformation==null)
                requestConsentInfo();

            if(requestAnswered || lastRequestTime+timeoutMs<=System.currentTimeMillis())
            {
                showConsentForm();
            }
            else
            {
                scheduleRetry();
            }
            return false;//banner is intercepted for consent
        }
        else
            return true;//ads may be requested
    }
    /**
     * Unlike banners, never shows the form itself; the interstitial waits in pendingInterstitial
     * until a listener callback calls refreshAds.
     */
    public boolean canShowInterstitial(final InterstitialAdManager interstitial)
    {
        if(!formFailed && !(consentInformation != null && consentInformation.canRequestAds())) {
            pendingInterstitial = interstitial;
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

    /**
     * Records the request time used by the timeout and creates a fresh listener; if stored consent
     * already allows ads, Mobile Ads is initialized in the background without waiting for the
     * update.
     */
    public void requestConsentInfo()//needed for ads
    {
        lastRequestTime = System.currentTimeMillis();
        formListener = new ConsentListener();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        consentInformation.requestConsentInfoUpdate(
                activity,
                params,formListener,formListener);
        if (consentInformation.canRequestAds()) {
            new Thread(()->{
                initializeAds();
            }).start();//could take time
        }
    }
    /**
     * Privacy options are offered only while the session has ads enabled and the consent
     * information marks them as required.
     */
    public boolean isPrivacyOptionsRequired()
    {
        if (activity.sessionManager.areAdsEnabled() && consentInformation != null && consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
            return true;
        else
            return false;

    }

}
