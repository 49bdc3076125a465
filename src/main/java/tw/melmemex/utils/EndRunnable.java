/*
 * Runs the animation callback's end on the main looper; AnimatorCallbackAdapter posts it only when
 * that callback is non-null.
 */
package tw.melmemex.utils;

class EndRunnable implements Runnable {
    final AnimatorCallbackAdapter owner;

    EndRunnable(AnimatorCallbackAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.callback.end();
    }
}
