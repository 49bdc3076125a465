/*
 * Pairs a View supplied by the caller with MarkerParams holding its map point, pixel size and
 * anchor ratios. The view's layout params take width and height from the params once, in the
 * constructor.
 */
package tw.melmemex.map.model;

import android.view.View;
import android.view.ViewGroup;

import tw.melmemex.map.MapPoint;

public class Marker {
    private MarkerParams params;
    private View view;

    public static class MarkerParams {
        public int height;
        public MapPoint mapPoint;
        public int width;
        public float anchorW, anchorH;

        public MarkerParams(MapPoint mapPoint) {
            // Defaults to WRAP_CONTENT in both directions with anchor (0, 0).
            this(mapPoint, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
        }

        public MarkerParams(MapPoint mapPoint, int width, int height) {
            this(mapPoint, width, height, 0, 0);
        }

        public MarkerParams(MapPoint mapPoint, int width, int height, float anchorW, float anchorH) {
            // Keeps the result of mapPoint.copy() rather than the caller's object. A null mapPoint
            // fails here.
            this.mapPoint = mapPoint.copy();
            this.width = width;
            this.height = height;
            this.anchorW = anchorW;
            this.anchorH = anchorH;
        }
    }

    public Marker(View view, MarkerParams markerParams) {
        if (view == null || markerParams == null)
            throw new NullPointerException("Have null parameter");
        this.view = view;
        this.params = markerParams;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(markerParams.width, markerParams.height);
        view.setLayoutParams(layoutParams);
    }

    public MarkerParams getParams() {
        return this.params;
    }

    public View getView() {
        return this.view;
    }

    /**
     * Replaces only the stored params. The layout params set on the view in the constructor keep
     * the old width and height.
     */
    public void setParams(MarkerParams markerParams) {
        if (markerParams == null)
            throw new NullPointerException("MarkerParams is null");
        this.params = markerParams;
    }
}
