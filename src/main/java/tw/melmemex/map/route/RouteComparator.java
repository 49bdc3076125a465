/*
 * Orders RouteNode values by ascending cost, with equal costs comparing as 0; the stored
 * RouteFinder2 is not read by compare.
 */
package tw.melmemex.map.route;

import java.util.Comparator;

class RouteComparator implements Comparator<RouteNode> {
    final RouteFinder2 manager;

    RouteComparator(RouteFinder2 manager) {
        this.manager = manager;
    }

    @Override
    public int compare(RouteNode lhs, RouteNode rhs) {
        if (rhs.getCost() < lhs.getCost())
            return 1;
        else if (rhs.getCost() > lhs.getCost())
            return -1;
        return 0;
    }
}
