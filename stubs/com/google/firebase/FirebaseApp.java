package com.google.firebase;

import android.content.Context;

/**
 * Stands for Firebase's FirebaseApp. Nothing is contacted: initializing makes the one default app
 * instance on the first call and hands it back on later ones.
 */
public final class FirebaseApp {
    private static FirebaseApp instance;

    /**
     * Ignores the context and reads no Firebase options.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null)
            instance = new FirebaseApp();
        return instance;
    }
}
