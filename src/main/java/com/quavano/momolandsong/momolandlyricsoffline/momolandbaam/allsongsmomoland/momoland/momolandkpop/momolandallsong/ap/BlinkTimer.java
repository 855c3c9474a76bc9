/*
 * Runs a task repeatedly on the main thread. Each tick runs the task and then reposts itself,
 * until stop removes it.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(). */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            BlinkTimer.this.task.run();
            BlinkTimer.this.handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Removing first means two start calls still leave one chain. The first run comes after 500
     * ms, not at once.
     */
    public void start() {
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, INTERVAL_MS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
