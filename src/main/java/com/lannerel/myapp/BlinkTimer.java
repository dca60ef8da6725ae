/*
 * Runs onTick every 500 ms on the main looper: the wrapped tick reposts itself after each call,
 * and the running flag ends that chain and keeps start from posting a second one.
 */
package com.lannerel.myapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable onTick) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (!running)
                    return;
                onTick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // A second chain would double the tick rate.
        if (running)
            return;
        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
