/*
 * Runnable that applies new parameters to a marker. It stores them, sizes the marker's view to the
 * given width and height, and positions the view so that its anchor fraction falls on the map
 * point. It then asks the parent, if any, to lay out again.
 */
package tw.melmemex.view;

import android.view.ViewGroup;

import tw.melmemex.map.model.Marker;

class MarkerLayoutTask implements Runnable {
    final OverlayManager overlay;
    final Marker.MarkerParams params;
    final Marker marker;

    MarkerLayoutTask(OverlayManager manager, Marker.MarkerParams params, Marker marker) {
        overlay = manager;
        this.params = params;
        this.marker = marker;
    }

    @Override
    public void run() {
        int intW = params.width;
        int intH = params.height;

        marker.setParams(params);
        marker.getView().setLayoutParams(new ViewGroup.LayoutParams(intW, intH));
        // Anchor offset: with width 40 and anchorW 0.5, x = mapPoint.x − 20, which centers the
        // view horizontally on the point.
        marker.getView().setX(marker.getParams().mapPoint.getX() - intW * marker.getParams().anchorW);
        marker.getView().setY(marker.getParams().mapPoint.getY() - intH * marker.getParams().anchorH);
        // The pivot is placed on the same anchor point, so scaling and rotation of the view happen
        // around the map point.
        marker.getView().setPivotX(marker.getParams().anchorW * intW);
        marker.getView().setPivotY(marker.getParams().anchorH * intH);

        // A marker whose view is detached, or about to be, has no parent to lay out.
        if (marker.getView().getParent() != null)
            marker.getView().getParent().requestLayout();
    }
}
