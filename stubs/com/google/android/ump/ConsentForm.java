/*
 * Has no show method, unlike UMP's.
 */
package com.google.android.ump;

/**
 * Stands for the User Messaging Platform consent form type (ConsentForm) and its dismissal
 * listener.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
