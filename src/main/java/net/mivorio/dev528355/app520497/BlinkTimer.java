/*
 * Repeats the task through one self-reposting Runnable on a main-looper Handler, so it always runs
 * on the main thread, and removeCallbacks in start and stop keeps at most one tick pending.
 */
package net.mivorio.dev528355.app520497;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second from start() until stop() (the screens blink the time while paused). */
public class BlinkTimer {

    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task runs makes each gap 500 ms from the end of one run to the
            // start of the next.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a second start while running restarts the interval. */
    public void start() {
        // Removing first keeps a second start from running two cycles at once; the first run comes
        // one interval later, not immediately.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
