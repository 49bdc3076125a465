/*
 * A stretch of route: its own copy of a polyline plus the action to take at the end. setPolyline
 * recomputes start and end points, distance in meters and duration whenever the points change, and
 * tryAppend merges a following step that starts where this one ends. The nested Action class
 * encodes instructions as numbers grouped by their digits.
 */
package tw.melmemex.map.route;

import java.util.ArrayList;
import java.util.List;

import tw.melmemex.map.MapPoint;
import tw.melmemex.map.PerfectConstant;
import tw.melmemex.map.data.Floor;

public class RouteStep {

    // Members
    private Action nextAction;
    private List<MapPoint> polyline;
    private MapPoint startPoint;
    private MapPoint endPoint;

    // Statistics
    private int distance;
    private int duration;

    RouteStep(List<MapPoint> polyline, Action nextAction) {
        // The list must exist before setPolyline, which clears and refills it; null arguments
        // throw NullPointerException before anything is stored.
        this.polyline = new ArrayList<>();
        if (polyline == null || nextAction == null) {
            throw new NullPointerException();
        }
        this.setPolyline(polyline);
        this.nextAction = nextAction;
    }

    /**
     * An empty polyline throws IndexOutOfBoundsException at get(0). Points (0,0), (30,40),
     * (30,100) add 50 + 60 = 110 pixels, then divided by PIXEL_PER_METER and rounded to whole
     * meters.
     */
    void setPolyline(List<MapPoint> polyline) {
        this.polyline.clear();
        this.polyline.addAll(polyline);

        this.startPoint = polyline.get(0);
        this.endPoint = polyline.get(polyline.size() - 1);
        float d = 0f;
        for (int i=1; i<polyline.size(); i++) {
            MapPoint p1 = polyline.get(i - 1);
            MapPoint p2 = polyline.get(i);
            d += Math.hypot(p2.getX() - p1.getX(), p2.getY() - p1.getY());
        }

        this.distance = Math.round(d / PerfectConstant.PIXEL_PER_METER);
        // The cast truncates, so duration is whole seconds rounded down from the already rounded
        // distance.
        this.duration = (int)(this.distance / PerfectConstant.METER_PER_SEC);
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public MapPoint getEndPoint() {
        return endPoint;
    }

    /**
     * The floor is looked up from the start point's floor id on each call.
     */
    public Floor getFloor() {
        return Floor.getFloorById(this.startPoint.getFloorId());
    }

    public Action getNextAction() {
        return nextAction;
    }

    public List<MapPoint> getPolyline() {
        return new ArrayList<>(this.polyline);
    }

    public MapPoint getStartPoint() {
        return startPoint;
    }

    void setNextAction(Action action) {
        this.nextAction = action;
    }

    /**
     * Try to append next routeStep
     * @param routeStep step to append
     * @return true if append succeeded, false otherwise
     */
    boolean tryAppend(RouteStep routeStep) {
        // Merges only when this step's last point equals the next step's first, keeping that
        // shared point once: A,B plus B,C gives A,B,C; distance and duration are recomputed and
        // the next step's action replaces this one's.
        List<MapPoint> nextSteps = routeStep.getPolyline();
        if (this.polyline.get(this.polyline.size() - 1).equals(nextSteps.get(0))) {
            List<MapPoint> combinePolyline = new ArrayList<>(this.polyline);
            combinePolyline.addAll(nextSteps.subList(1, nextSteps.size()));
            this.setPolyline(combinePolyline);

            this.nextAction = routeStep.getNextAction();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Action class that help developer knows which action they should take
     */
    public static class Action {

        // Action (group details)
        public static final int ACTION_DESTINATION = 0;
        public static final int ACTION_DIRECTION = 1;
        public static final int ACTION_FACILITY = 2;
        public @interface ActionCode { }

        // Detail
        public static final int DESTINATION = 0;

        /**
         * Direction details share a tens digit per side: 110 and 111 for left, 120 and 121 for
         * right, 130, 131 and 132 for back.
         */
        public static final int DIRECTION_STRAIGHT = 100;
        public static final int DIRECTION_FRONT_LEFT = 111;
        public static final int DIRECTION_LEFT = 110;
        public static final int DIRECTION_BACK_LEFT = 131;
        public static final int DIRECTION_FRONT_RIGHT = 121;
        public static final int DIRECTION_RIGHT = 120;
        public static final int DIRECTION_BACK_RIGHT = 132;
        public static final int DIRECTION_BACK = 130;

        public static final int FACILITY_ESCALATOR_UP = 200;
        public static final int FACILITY_ESCALATOR_DOWN = 201;
        public static final int FACILITY_ELEVATOR_UP = 210;
        public static final int FACILITY_ELEVATOR_DOWN = 211;
        public static final int FACILITY_ENTRANCE = 220;
        public @interface Detail { }

        // Variables
        private int action;
        private int detail;

        // Brief contructor
        public Action(@Detail int detail) {
            // 0 gives destination, 100 to 199 direction and 200 or more facility; any other value
            // leaves action at the int default 0, the destination code.
            this.detail = detail;
            if (detail == DESTINATION) {
                this.action = ACTION_DESTINATION;
            } else if (detail >= DIRECTION_STRAIGHT && detail < 200) {
                this.action = ACTION_DIRECTION;
            } else if (detail >= 200) {
                this.action = ACTION_FACILITY;
            }
        }

        // Return true if this action compatible with other action
        boolean isCompatibleWith(Action action) {
            // Dropping the last digit groups details, so 111 becomes 110. Straight (100 to 109)
            // accepts anything outside the back group 130–139, left and right each accept straight
            // or their own side, and any other detail accepts nothing, so the test is not
            // symmetric.
            int groupDetail1 = this.getDetail() / 10 * 10;
            int groupDetail2 = action.getDetail() / 10 * 10;

            if (groupDetail1 == DIRECTION_STRAIGHT) {
                return groupDetail2 != DIRECTION_BACK;
            } else if (groupDetail1 == DIRECTION_FRONT_LEFT / 10 * 10) {
                return groupDetail2 == DIRECTION_STRAIGHT || groupDetail2 == DIRECTION_FRONT_LEFT / 10 * 10;
            } else if (groupDetail1 == DIRECTION_FRONT_RIGHT / 10 * 10) {
                return groupDetail2 == DIRECTION_STRAIGHT || groupDetail2 == DIRECTION_FRONT_RIGHT / 10 * 10;
            }

            return false;
        }

        public @ActionCode int getAction() {
            return action;
        }

        public @Detail int getDetail() {
            return detail;
        }
    }
}
