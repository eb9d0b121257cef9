/*
 * Int codes for an interstitial ad's state; the private constructor means the class only holds
 * these constants.
 */
package belmeria.alishmas.mehdi.jahani;

/**
 * The states of an interstitial ad that InterstitialHelperBase reads.
 */
public final class LoadState {
    public static final int IDLE = 0;
    public static final int LOADED = 1;
    public static final int SHOWING = 2;
    public static final int FAILED = 3;

    private LoadState() {
    }
}
