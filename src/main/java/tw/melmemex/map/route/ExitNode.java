/*
 * Route endpoint taking its kind from the caller and passing 10 as the final argument.
 */
package tw.melmemex.map.route;

import tw.melmemex.map.data.Floor;

class ExitNode extends RouteEndpoint {

    public ExitNode(int kind, String exitId, Floor floor, int row, int col) {
        super(kind, exitId, floor, row, col, 10);
    }
}
