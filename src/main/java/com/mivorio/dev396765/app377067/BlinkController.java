package com.mivorio.dev396765.app377067;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step every half second on the main thread until stopped, e.g. to blink the time of a
 * paused track.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable step) {
        this.step = step;
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
