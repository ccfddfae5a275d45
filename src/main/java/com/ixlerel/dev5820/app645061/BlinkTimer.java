/*
 * Repeats an action on the main looper: start posts a tick after 500 ms, each tick runs the action
 * and reposts itself, and stop removes the pending tick, which ends the chain.
 */
package com.ixlerel.dev5820.app645061;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between {@link #start()} and
 * {@link #stop()}.
 */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable action) {
        this.action = action;
    }

    void start() {
        // The running flag keeps a second start from posting a second tick chain, which would run
        // the action twice as often.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
