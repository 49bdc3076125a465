/*
 * Holds one end of a route leg: a floor, a grid position, a kind code that buildResponse uses to
 * pick the action at a leg's ends, a label and a penalty. All of these are set only through the
 * constructors, which chain down to the six-argument one.
 */
package tw.melmemex.map.route;

import tw.melmemex.map.MapPoint;
import tw.melmemex.map.data.Floor;

class RouteEndpoint {
    public RouteEndpoint(Floor floor, int posX, int posY) {
        // Defaults are kind TYPE_NONE, an empty label and penalty 0.
        this(MapPoint.TYPE_NONE, "", floor, posX, posY);
    }

    public int getPosY() {
        return posY;
    }

    public Floor getFloor() {
        return floor;
    }

    public String getLabel() {
        return label;
    }

    public int getPosX() {
        return posX;
    }

    public int getKind() {
        return kind;
    }

    public int getPenalty() {
        return penalty;
    }

    public RouteEndpoint(int kind, String label, Floor floor, int posX, int posY) {
        this(kind, label, floor, posX, posY, 0);
    }

    public RouteEndpoint(int kind, String label, Floor floor, int posX, int posY, int penalty) {
        this.kind = kind;
        this.label = label;
        this.floor = floor;
        this.posX = posX;
        this.posY = posY;

        this.penalty = penalty;
    }

    private int kind;
    private String label;
    private Floor floor;
    private int posX, posY;

    /**
     * Extra cost that RouteNode adds when this endpoint is a node's from side; zero unless the
     * six-argument constructor sets it.
     */
    private int penalty;
}
