package com.melvevik.oussamaansalmane;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkTimer {
    private static final long PERIOD_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a timer already running starts over, so it never runs twice. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
