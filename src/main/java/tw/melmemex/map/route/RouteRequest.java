/*
 * Mutable, chainable description of a route query: start and end points, a priority and an
 * optimize-steps flag. Points pass through MapPoint.copy on each set and get, and copy duplicates
 * all four settings into a new or given request. RouteManager keys running tasks by this object.
 */
package tw.melmemex.map.route;

import tw.melmemex.map.MapPoint;

public class RouteRequest {

    // Priority
    public @interface Priority { }
    /**
     * Values accepted by setPriority; the constructors start at PRIORITY_RECOMMEND.
     */
    public static final int PRIORITY_RECOMMEND = 0;
    public static final int PRIORITY_ELEVATOR = 1;
    public static final int PRIORITY_ESCALATOR = 2;

    // Members
    private @Priority int priority;
    private boolean optimizeRouteStep;
    private MapPoint start;
    private MapPoint end;

    // Constructor
    public RouteRequest() {
        this.priority = PRIORITY_RECOMMEND;
        this.optimizeRouteStep = true;
    }
    public RouteRequest(MapPoint start, MapPoint end) {
        this.priority = PRIORITY_RECOMMEND;
        this.optimizeRouteStep = true;
        this.setStart(start);
        this.setEnd(end);
    }

    public void clearEnd() {
        this.end = null;
    }

    public void clearStart() {
        this.start = null;
    }

    public RouteRequest copy() {
        return this.copy(null);
    }

    /**
     * Fills the given request, or a new one when null, and returns it; a null start or end here is
     * cleared there rather than left as it was.
     */
    public RouteRequest copy(RouteRequest request) {
        if (request == null) {
            request = new RouteRequest();
        }

        if (this.start != null) {
            request.setStart(this.getStart());
        } else {
            request.clearStart();
        }
        if (this.end != null) {
            request.setEnd(this.getEnd());
        } else {
            request.clearEnd();
        }
        request.setPriority(this.getPriority());
        request.setOptimizeRouteStepEnable(this.isOptimizeRouteStep());

        return request;
    }

    public MapPoint getEnd() {
        if (this.end != null) return this.end.copy();
        return this.end;
    }

    public @Priority int getPriority() {
        return this.priority;
    }

    public MapPoint getStart() {
        if (this.start != null) return this.start.copy();
        return this.start;
    }

    public boolean isOptimizeRouteStep() {
        return optimizeRouteStep;
    }

    public RouteRequest setEnd(String floorId, float x, float y) {
        return setEnd(new MapPoint(floorId, x, y));
    }

    public RouteRequest setEnd(MapPoint end) {
        // A null end fails with NullPointerException at copy; use clearEnd to unset it. The same
        // holds for setStart.
        this.end = end.copy();
        return this;
    }

    /**
     * Set to true if you want to optimize RouteSteps of RouteResponse automatically
     */
    public RouteRequest setOptimizeRouteStepEnable(boolean optimizeRouteStep) {
        this.optimizeRouteStep = optimizeRouteStep;
        return this;
    }

    public RouteRequest setPriority(@Priority int priority) {
        this.priority = priority;
        return this;
    }

    public RouteRequest setStart(String floorId, float x, float y) {
        return setStart(new MapPoint(floorId, x, y));
    }

    public RouteRequest setStart(MapPoint start) {
        this.start = start.copy();
        return this;
    }
}
