/*
 * Calls the given blink step on the main thread every 500 ms. The tick reposts itself while
 * running is set, start() posts the first tick one interval later, and stop() clears the flag and
 * removes the pending tick.
 */
package com.mivorio.dev677982.app721848;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second between start() and stop().
 */
public class BlinkController {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                blink.run();
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // Without this guard a second start() would queue a second tick chain and double the blink
        // rate.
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
