/*
 * Records loadContentAd's layout; the other two methods do nothing.
 */
package belmeria.alishmas.mehdi.jahani;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it loads no ads, so the content-ad slot
 * stays empty and every call only keeps what it was handed.
 */
public final class AdManager {
    static LinearLayout contentAdLayout;

    private AdManager() {
    }

    /**
     * Keeps the slot that a content ad would fill; none is loaded.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        contentAdLayout = layout;
    }

    public static void refresh() {
    }

    public static void onInterstitialFinished() {
    }
}
