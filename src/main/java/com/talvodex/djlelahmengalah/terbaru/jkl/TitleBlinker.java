/*
 * Posts step once after 500 ms. Step runs tick and reposts itself, so ticks continue until stop
 * removes the pending post.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread about every 500 ms between start() and stop(). */
public class TitleBlinker {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next delay starts only after tick returns.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing while already running. */
    public void start() {
        if (!running) {
            // The flag keeps a second start from posting a second chain, which would double the
            // tick rate.
            running = true;
            handler.postDelayed(step, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(step);
    }
}
