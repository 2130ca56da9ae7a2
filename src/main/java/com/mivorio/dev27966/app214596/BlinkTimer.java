package com.mivorio.dev27966.app214596;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second until stopped, for example to blink a view.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                // The tick posts itself again after each task run, until stop removes it.
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts ticking; a running timer keeps its rhythm. */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
