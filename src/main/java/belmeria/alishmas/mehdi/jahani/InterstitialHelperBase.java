/*
 * Shows an interstitial ad and then runs a caller's follow-up action at most once. Subclasses
 * supply loading, readiness, state and showAd. show stores the action and either runs it at once
 * (idle state, nothing shown, or still only LOADED) or leaves it for finishShowing or onFailed,
 * which subclasses call when the ad closes or fails. Each of these paths reports to
 * AdManager.onInterstitialFinished. Static state is shared across instances: a single broadcast
 * receiver captures the current audio item when playback pauses.
 */
package belmeria.alishmas.mehdi.jahani;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * This abstract class serves as a base class for interstitial helpers.
 *
 */
public abstract class InterstitialHelperBase {
    static boolean isShowing;

    /**
     * Filled by the receiver on a Paused broadcast only while awaitingCurrentItem is true; the
     * flag is then cleared, so one request captures one item.
     */
    static AudioItem currentItem;
    static boolean awaitingCurrentItem;

    static Context savedContext;

    boolean enabled = true;

    /**
     * Cleared after it runs, so a later finish or failure callback cannot run the same action
     * twice.
     */
    private Runnable pendingAction;

    protected abstract void load();

    protected abstract boolean isReady();

    protected abstract boolean isLoaded(Activity activity);

    protected abstract int getState();

    protected abstract boolean showAd(Activity activity);

    protected void onHidden() {
    }

    /**
     * Runs the pending action only in SHOWING or FAILED state, but reports completion to AdManager
     * in every state.
     */
    protected final void finishShowing() {
        if (getState() == LoadState.SHOWING || getState() == LoadState.FAILED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Unlike finishShowing, only a FAILED state releases the pending action here.
     */
    protected final void onFailed() {
        if (getState() == LoadState.FAILED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        int state = getState();

        // Idle means no ad to show: continue with the action at once and report false.
        if (state == LoadState.IDLE) {
            runPendingAction();
            AdManager.onInterstitialFinished();
            return false;
        }

        boolean loaded = showAd(activity);

        // nothing was shown, or the ad is still only loaded: continue right away
        if (!loaded || getState() == LoadState.LOADED) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        // May be true even when the action already ran, namely when showAd succeeded but the state
        // is still LOADED; in SHOWING state the action waits for finishShowing.
        return loaded;
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    private static AudioServiceReceiver audioReceiver;

    /**
     * Keeps at most one receiver in the static field; repeat calls do nothing while it is set.
     */
    static void registerReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter f = new IntentFilter("com.example.audioapp.broadcast.STATE_CHANGED");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, f);
        }
    }

    /**
     * Android throws IllegalArgumentException for a receiver not registered with this context; the
     * field is cleared anyway so registerReceiver can register again.
     */
    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.example.audioapp.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String enumName = intent.getStringExtra("com.example.audioapp.extra.STATE");

                // valueOf needs the extra to hold the exact name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(enumName);

                switch (state) {
                    case Paused:
                        if (InterstitialHelperBase.awaitingCurrentItem) {
                            InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.example.audioapp.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingCurrentItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
