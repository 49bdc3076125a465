/*
 * Route endpoint whose constructor fixes kind 8 and passes 5 as the final argument.
 */
package tw.melmemex.map.route;

import tw.melmemex.map.data.Floor;

class EntranceNode extends RouteEndpoint {

    public EntranceNode(String nodeId, Floor floor, int row, int col) {
        super(8, nodeId, floor, row, col, 5);
    }

}
