/*
 * Collects device features into a bit set: initialize ORs in a bit for each feature found, and
 * isEnabled tests a mask against it.
 */
package app.device;

import android.content.Context;

/**
 * What the device offers beyond the plain platform, read from its system features.
 */
public class FeatureFlags {
    /** The device's own multi-window mode from before Android 7. */
    public static final int MULTI_WINDOW = 1;

    private int flags;

    public void initialize(Context context) {
        if (context.getPackageManager().hasSystemFeature("com.sec.feature.multiwindow"))
            flags |= MULTI_WINDOW;
    }

    public boolean isEnabled(int flag) {
        // True when any bit of the given mask is set; every flag reads false before initialize.
        return (flags & flag) != 0;
    }
}
