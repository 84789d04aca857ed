package id.pritafen.laguindiaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every delayMillis on the main thread. The caller posts task and sets running;
 * the task keeps posting itself until stop().
 */
public class BlinkScheduler {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public long delayMillis = 500;
    public boolean running;

    public BlinkScheduler(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Checked after the runnable, so a stop() called from inside it ends the loop with
                // no further post.
                if (running)
                    handler.postDelayed(this, delayMillis);
            }
        };
    }

    /**
     * Drops the queued run; calling it when nothing is queued only clears the flag.
     */
    public void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
