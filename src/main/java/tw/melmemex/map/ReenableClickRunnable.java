/*
 * Posted by CompassClickListener to re-enable the compass view after its one-second lockout; it
 * does nothing if compassView has become null.
 */
package tw.melmemex.map;

class ReenableClickRunnable implements Runnable {
    final CompassClickListener listener;

    ReenableClickRunnable(CompassClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.settings.compassView != null) {
            this.listener.settings.compassView.setEnabled(true);
        }
    }
}
