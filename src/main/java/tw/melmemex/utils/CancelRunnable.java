/*
 * Runs the animation callback's cancel on the main looper; AnimatorCallbackAdapter posts it only
 * when that callback is non-null.
 */
package tw.melmemex.utils;

class CancelRunnable implements Runnable {
    final AnimatorCallbackAdapter owner;

    CancelRunnable(AnimatorCallbackAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.callback.cancel();
    }
}
