package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands for Firebase Remote Config (FirebaseRemoteConfig). There is no config server on this
 * host: the defaults set with setDefaultsAsync answer getLong, getString and getBoolean; fetch
 * and activate bring no remote values.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, Object> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * Applies at once and returns no Task, unlike the SDK's asynchronous setter.
     */
    public synchronized void setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    public void fetch() {
    }

    public void activate() {
    }

    private synchronized String value(String key) {
        Object value = defaults.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String key) {
        String value = value(key);
        if (value == null)
            return 0L;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getString(String key) {
        String value = value(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = value(key);
        return value != null && value.trim().toLowerCase().matches("1|true|t|yes|y|on");
    }
}
