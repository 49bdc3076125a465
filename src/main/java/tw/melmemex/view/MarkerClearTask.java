/*
 * Runnable that detaches each tracked marker's view from its parent, if it has one, and then
 * empties the overlay's marker list. It holds the list's lock for the whole pass, so other code
 * that locks the list cannot interleave.
 */
package tw.melmemex.view;

import android.view.ViewGroup;

import tw.melmemex.map.model.Marker;

class MarkerClearTask implements Runnable{
    final OverlayManager overlay;

    MarkerClearTask(OverlayManager overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        synchronized (overlay.markers) {
            for (Marker marker : overlay.markers) {
                ViewGroup parent = (ViewGroup)marker.getView().getParent();
                if (parent != null) {
                    parent.removeView(marker.getView());
                }
            }
            overlay.markers.clear();
        }
    }
}
