/*
 * Gates the anchored adaptive banner size behind a one-way flag: configure sets it once the ads
 * SDK is ready, and forWidth refuses to compute a size until then.
 */
package ads;

import android.content.Context;

import com.google.android.gms.ads.AdSize;

/**
 * Banner sizes beyond the fixed AdSize constants. The adaptive size for a width is only offered
 * once the ads SDK has been initialized (configure); before that forWidth throws and the caller
 * keeps the fixed sizes.
 */
public class AdSizeFactory {
    /**
     * Volatile, so a flag set on one thread is seen by forWidth running on another.
     */
    private static volatile boolean configured;

    static void configure() {
        configured = true;
    }

    static AdSize forWidth(Context context, int widthDp) {
        if (!configured)
            throw new IllegalStateException("Mobile Ads is not initialized yet");
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp);
    }
}
