/*
 * Holds one stretch of a route, with its from endpoint at index 0 and its to endpoint at index 1,
 * plus map points set after construction; the leg's floor is the from endpoint's floor.
 */
package tw.melmemex.map.route;

import java.util.List;

import tw.melmemex.map.MapPoint;
import tw.melmemex.map.data.Floor;

/**
 * 路線段落類別
 *
 */
class RouteLeg {
    private RouteEndpoint[] nodes = new RouteEndpoint[2];

    private List<MapPoint> points;

    public RouteLeg(RouteEndpoint from, RouteEndpoint to) {
        nodes[0] = from;
        nodes[1] = to;
    }

    public Floor getFloor() {
        return getFrom().getFloor();
    }

    public RouteEndpoint getFrom() {
        return nodes[0];
    }

    public RouteEndpoint getTo() {
        return nodes[1];
    }

    public List<MapPoint> getPoints() {
        return points;
    }

    public void setPoints(List<MapPoint> points) {
        this.points = points;
    }
}
