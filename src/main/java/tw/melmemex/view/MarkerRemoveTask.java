/*
 * Runnable that detaches one marker's view from its parent, if it has one, and then removes the
 * marker from the overlay's list while holding that list's lock.
 */
package tw.melmemex.view;

import android.view.ViewGroup;

import tw.melmemex.map.model.Marker;

class MarkerRemoveTask implements Runnable{
    final Marker marker;
    final OverlayManager overlay;

    MarkerRemoveTask(OverlayManager overlay, Marker marker) {
        this.overlay = overlay;
        this.marker = marker;
    }

    @Override
    public void run() {
        ViewGroup parent = (ViewGroup)marker.getView().getParent();
        if (parent != null) {
            parent.removeView(marker.getView());
        }
        synchronized (overlay.markers) {
            overlay.markers.remove(marker);
        }
    }
}
