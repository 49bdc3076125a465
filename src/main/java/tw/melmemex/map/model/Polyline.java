/*
 * Path overlay holding a list of map points plus drawing style: line color, outline color, arrow
 * color, width, visibility and z-index. Setters return this for chaining, and all but setZIndex
 * call notifyHostView after the change. The default color and width are read from resources
 * through the PerfectMap singleton's context, so that context must be available before any
 * Polyline is created.
 */
package tw.melmemex.map.model;

import android.graphics.Color;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import tw.melmemex.map.MapPoint;
import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.R;
import tw.melmemex.view.OverlayViewBase;

public class Polyline extends OverlayViewBase {
    /**
     * Reused buffer for getPoints. Each call clears and refills it, so a list returned earlier
     * changes on the next call.
     */
    private final List<MapPoint> pointsCopy;
    private final List<MapPoint> points;
    private boolean visible = true;
    private int color = ContextCompat.getColor(PerfectMap.getInstance().getContext(), R.color.imap_default_path);
    private int outlineColor = Color.WHITE;
    private int arrowColor = Color.WHITE;
    private float width = PerfectMap.getInstance().getContext().getResources().getDimension(R.dimen.imap_default_path_width);
    private int zIndex = 0;

    public Polyline() {
        points = new ArrayList<>();
        pointsCopy = new ArrayList<>();
    }

    public Polyline addPoint(MapPoint point) {
        // Stores point.copy() rather than the caller's object.
        points.add(point.copy());
        notifyHostView();
        return this;
    }

    public Polyline clearPoints() {
        points.clear();
        notifyHostView();
        return this;
    }

    public int getArrowColor() {
        return arrowColor;
    }

    public int getColor() {
        return color;
    }

    public int getOutlineColor() {
        return outlineColor;
    }

    /**
     * Hands out copies of the points in the shared pointsCopy list rather than the points list
     * itself.
     */
    public List<MapPoint> getPoints() {
        pointsCopy.clear();
        for (MapPoint mapPoint : points) {
            pointsCopy.add(mapPoint.copy());
        }
        return pointsCopy;
    }

    public float getWidth() {
        return width;
    }

    public int getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public Polyline setArrowColor(int arrowColor) {
        this.arrowColor = arrowColor;
        notifyHostView();
        return this;
    }

    public Polyline setColor(int color) {
        this.color = color;
        notifyHostView();
        return this;
    }

    public Polyline setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
        notifyHostView();
        return this;
    }

    public Polyline setPoints(List<MapPoint> pointsList) {
        // A null list is ignored and the current points stay. An empty list clears them.
        if (pointsList != null) {
            points.clear();
            for (MapPoint mapPoint : pointsList) {
                points.add(mapPoint.copy());
            }
            notifyHostView();
        }
        return this;
    }

    public Polyline setVisible(boolean visible) {
        this.visible = visible;
        notifyHostView();
        return this;
    }

    public Polyline setWidth(float width) {
        this.width = width;
        notifyHostView();
        return this;
    }

    public Polyline setZIndex(int zIndex) {
        // Only stores the value; no notifyHostView call follows.
        this.zIndex = zIndex;
        return this;
    }
}
