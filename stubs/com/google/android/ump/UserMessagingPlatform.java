package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands for the User Messaging Platform entry point (UserMessagingPlatform). The consent update
 * needs no network: it succeeds on the main thread and reports the consent status it was given for
 * this host, NOT_REQUIRED, so no consent form is due. The privacy options form is a plain dialog
 * that reports its dismissal.
 */
public class UserMessagingPlatform {
    private static final State state = new State();

    public static ConsentInformation getConsentInformation(Context context) {
        return state;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // Consent is not required here, so no form is shown and the dismissal is reported at once.
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Privacy options")
                .setMessage("Ads in this app are local placeholders and use no personal data.")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> listener.onConsentFormDismissed(null))
                .show();
    }

    private static final class State implements ConsentInformation {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private volatile int status = ConsentStatus.UNKNOWN;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            // Activity and params are ignored, and onFailure is never called, while UMP reports a
            // failed request through it.
            handler.post(() -> {
                status = ConsentStatus.NOT_REQUIRED;
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean canRequestAds() {
            return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
        }

        /**
         * After any update this reports a form available and privacy options REQUIRED, though no
         * form is set up here, while UMP takes both from its server's answer.
         */
        @Override
        public boolean isConsentFormAvailable() {
            return status != ConsentStatus.UNKNOWN;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return status != ConsentStatus.UNKNOWN ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
        }
    }
}
