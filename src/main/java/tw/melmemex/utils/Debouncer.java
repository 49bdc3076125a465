/*
 * Rate-limits trigger calls: an accepted call schedules onFire 100 ms later and again after delay
 * plus 100 ms, both on the main looper, while calls within delay of the last accepted one are
 * dropped.
 */
package tw.melmemex.utils;

import android.os.Handler;
import android.os.Looper;

public class Debouncer {
    private static Handler handler = new Handler(Looper.getMainLooper());
    private final long delay;
    private long lastFiredTime = 0;
    private Runnable resetTask = new ResetRunnable(this);
    final String key;

    public static interface DebounceCallback {
        public void onFire(String key);
    }

    DebounceCallback callback;

    public Debouncer(String key, DebounceCallback callback, long delay) {
        if (callback == null)
            throw new NullPointerException();
        this.key = key;
        this.delay = delay;
        this.callback = callback;
    }

    // Fires shortly after the first call of a period and once more after the delay has passed.
    public synchronized void trigger() {
        long now = System.currentTimeMillis();
        if (now - lastFiredTime >= delay) {
            lastFiredTime = now;
            handler.postDelayed(new FireRunnable(this), 100);
            handler.removeCallbacks(resetTask);
            // Example with delay 1000: a trigger at 0 fires at 100 and 1100; one at 500 is
            // dropped; one at 1000 fires at 1100 and moves the pending second run to 2100.
            handler.postDelayed(resetTask, delay + 100);
        }
    }
}
