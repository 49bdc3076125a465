/*
 * Routing result holding start and end points fixed at construction and a route attached later
 * through setRoute; getRoute returns null until then.
 */
package tw.melmemex.map.route;

import tw.melmemex.map.MapPoint;

public class RouteResponse {

    // Members
    private MapPoint startPoint;
    private MapPoint endPoint;
    private Route route;

    RouteResponse(MapPoint startPoint, MapPoint endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    void setRoute(Route route) {
        this.route = route;
    }

    public MapPoint getEndPoint() {
        return endPoint;
    }

    public Route getRoute() {
        return route;
    }

    public MapPoint getStartPoint() {
        return startPoint;
    }
}
