package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stands for Firebase Analytics (FirebaseAnalytics). Nothing is sent anywhere: while collection is
 * enabled it logs the events and user properties it is given at debug level.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Kept in memory only, while Firebase keeps this setting across app restarts.
     */
    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * Names and parameters go unchecked here, unlike Firebase.
     */
    public synchronized void logEvent(String name, Bundle params) {
        if (collectionEnabled)
            Log.d(TAG, "Logging event: " + name + " " + params);
    }

    public synchronized void setUserProperty(String name, String value) {
        if (collectionEnabled)
            Log.d(TAG, "Setting user property: " + name + "=" + value);
    }
}
