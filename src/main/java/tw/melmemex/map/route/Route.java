/*
 * Keeps an ordered step list and caches its total distance, duration and a merged overview
 * polyline, which setSteps, also called by the constructor, rebuilds; getters hand out new lists.
 */
package tw.melmemex.map.route;

import java.util.ArrayList;
import java.util.List;

import tw.melmemex.map.MapPoint;

public class Route {

    // Members
    private List<RouteStep> steps;
    private List<MapPoint> overviewPolyline;

    private int distance;
    private int duration;

    Route(List<RouteStep> steps) {
        this.setSteps(steps);
    }

    void setSteps(List<RouteStep> steps) {
        this.steps = steps;
        this.recalculate();
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public List<MapPoint> getOverviewPolyline() {
        return new ArrayList<>(overviewPolyline);
    }

    public List<RouteStep> getSteps() {
        return new ArrayList<>(steps);
    }

    private void recalculate() {
        distance = 0;
        duration = 0;
        overviewPolyline = new ArrayList<>();

        // With no steps, distance and duration stay 0 and the polyline stays empty.
        if (steps.size() > 0) {
            overviewPolyline.addAll(steps.get(0).getPolyline());

            for (int i=0; i<steps.size(); i++) {
                RouteStep step = steps.get(i);

                distance += step.getDistance();
                duration += step.getDuration();

                if (i > 0) {
                    // A step starting on the same floor as the last merged point skips its first
                    // point, so two same-floor steps of 3 and 4 points merge into 6; after a floor
                    // change the whole polyline is added.
                    if (!steps.get(i).getStartPoint().getFloorId().equals(overviewPolyline.get(overviewPolyline.size() - 1).getFloorId())) {
                        overviewPolyline.addAll(steps.get(i).getPolyline());
                    } else {
                        overviewPolyline.addAll(steps.get(i).getPolyline().subList(1, steps.get(i).getPolyline().size()));
                    }
                }
            }
        }
    }
}
