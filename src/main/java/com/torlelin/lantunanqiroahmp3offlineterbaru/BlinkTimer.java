/*
 * Schedules a repeating callback on the main looper. start posts tick one period later, and tick
 * runs the task and reposts itself while the running flag is set. stop clears the flag and removes
 * the pending post, and tick itself always runs on the main thread.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread between start and stop. The screens use it to blink
 * the current time label while playback is paused.
 */
public class BlinkTimer {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;

    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag is checked before anything runs, so a tick that fires after stop does
            // nothing and does not repost.
            if (running) {
                task.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * A second start while running changes nothing, so the period stays 500 ms.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
