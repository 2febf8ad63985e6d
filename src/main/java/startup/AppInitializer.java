/*
 * Initializes the default FirebaseApp with the activity as its context, before any Firebase
 * service reads it.
 */
package startup;

import com.google.firebase.FirebaseApp;
import com.cyvanor.hearts.MainActivity;

/**
 * Start-up work that must run before remote config and analytics are first used.
 */
public class AppInitializer {
    public static void initialize(MainActivity activity) {
        FirebaseApp.initializeApp(activity);
    }
}
