/*
 * Repeats an action on the Handler of the thread that built the Blinker, scheduling itself again
 * every 500 ms while running stays true.
 */
package belmeria.alishmas.mehdi.jahani;

import android.os.Handler;

/**
 * Runs an action again and again, every delayMillis, while running is set. The owner posts
 * blinkRunnable to start it and removes it to stop it.
 */
public class Blinker {
    final Handler handler = new Handler();
    final long delayMillis = 500L;
    boolean running;
    final Runnable blinkRunnable;

    public Blinker(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // The action runs before the check, so clearing running stops the loop after at
                // most one more run.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
