package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands for Firebase Analytics (FirebaseAnalytics). Nothing is sent anywhere: while collection is
 * enabled it keeps the events (name and parameters) and the user properties it is given, and logs
 * them at debug level.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private final List<Map.Entry<String, Bundle>> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled)
            return;
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        events.add(new AbstractMap.SimpleImmutableEntry<>(name, copy));
        Log.d(TAG, "Logging event: " + name + " " + copy);
    }

    public synchronized void setUserProperty(String name, String value) {
        if (!collectionEnabled)
            return;
        // As in the SDK, a null value removes the property.
        if (value == null)
            userProperties.remove(name);
        else
            userProperties.put(name, value);
        Log.d(TAG, "Setting user property: " + name + "=" + value);
    }
}
