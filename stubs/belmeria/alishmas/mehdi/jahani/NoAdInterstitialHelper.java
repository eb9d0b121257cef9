/*
 * Never reports an ad: not ready, not loaded, state IDLE.
 */
package belmeria.alishmas.mehdi.jahani;

import android.app.Activity;

/**
 * STAND-IN for an ad network's interstitial helper, which is not rebuilt here: it never has an ad,
 * so show() runs its action at once.
 */
public class NoAdInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected void load() {
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean isLoaded(Activity activity) {
        return false;
    }

    @Override
    protected int getState() {
        return LoadState.IDLE;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }
}
