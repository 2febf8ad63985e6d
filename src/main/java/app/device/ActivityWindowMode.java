/*
 * Tracks whether the activity runs in multi-window mode: isMultiWindow asks the platform on
 * Android 7 and later and compares window and display sizes before that, while setCallback keeps
 * the last known mode and reports each change seen after a layout.
 */
package app.device;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Whether the activity shares the screen with another app, and a listener for changes of that.
 */
public class ActivityWindowMode {
    public interface WindowModeCallback {
        /**
         * A no-op default, so the interface can be implemented without overriding it.
         */
        default void onWindowModeChanged(boolean multiWindow) {
        }
    }

    private final Activity activity;
    private boolean multiWindow;

    public ActivityWindowMode(Activity activity) {
        this.activity = activity;
    }

    /**
     * Before Android 7 a window smaller than the display counts as multi-window.
     */
    public boolean isMultiWindow() {
        if (Build.VERSION.SDK_INT >= 24)
            return activity.isInMultiWindowMode();
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A decor width of 0 means no layout yet, which counts as full screen.
        return decor.getWidth() > 0 && (decor.getWidth() < metrics.widthPixels || decor.getHeight() < metrics.heightPixels);
    }

    /**
     * The callback hears of every layout that changes the mode.
     */
    public void setCallback(WindowModeCallback callback) {
        multiWindow = isMultiWindow();
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Fires only on a change, so layouts that keep the mode are ignored; the stored flag
            // is flipped before the callback sees it.
            if (multiWindow != isMultiWindow()) {
                multiWindow = !multiWindow;
                callback.onWindowModeChanged(multiWindow);
            }
        });
    }
}
