/*
 * Second run scheduled by Debouncer.trigger; a single instance per debouncer lets removeCallbacks
 * replace the pending one.
 */
package tw.melmemex.utils;

class ResetRunnable implements Runnable {
    final Debouncer owner;

    ResetRunnable(Debouncer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.callback.onFire(owner.key);
    }
}
