/*
 * Repeats a runnable on the main looper: start posts the tick at once, and each tick runs the
 * runnable and then posts itself again after PERIOD_MILLIS, until stop removes it.
 */
package com.mivorio.dev775341.app914411;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable on the main thread every half second between start and stop.
 */
class Blinker {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Keeps a second start from posting a second, parallel chain of ticks; stop clears it so a
     * later start works again.
     */
    private boolean running;

    Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
