/*
 * Orders polylines by ascending z-index by returning 1, -1 or 0 from the two z-indices; the stored
 * view reference plays no part in the comparison.
 */
package tw.melmemex.view;

import java.util.Comparator;

import tw.melmemex.map.model.Polyline;

class PolylineZOrderComparator implements Comparator<Polyline> {
    final PolylineView layer;

    PolylineZOrderComparator(PolylineView layer) {
        this.layer = layer;
    }

    @Override
    public int compare(Polyline polyline1, Polyline polyline2) {
        if (polyline2.getZIndex() < polyline1.getZIndex())
            return 1;
        else if (polyline2.getZIndex() > polyline1.getZIndex())
            return -1;
        return 0;
    }
}
