/*
 * First run scheduled by Debouncer.trigger, 100 ms after an accepted call; passes the debouncer's
 * key to its callback.
 */
package tw.melmemex.utils;

class FireRunnable implements Runnable {
    final Debouncer owner;

    FireRunnable(Debouncer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.callback.onFire(owner.key);
    }
}
