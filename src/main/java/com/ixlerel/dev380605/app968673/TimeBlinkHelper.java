/*
 * A handler on the main looper reposts the tick after each run, and stop removes the pending one.
 */
package com.ixlerel.dev380605.app968673;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main looper between start and stop.
 */
public class TimeBlinkHelper {
    private static final long INTERVAL = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public TimeBlinkHelper(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The next tick is scheduled only after the task has run.
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // The running flag stops a second start from posting a second, parallel chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
