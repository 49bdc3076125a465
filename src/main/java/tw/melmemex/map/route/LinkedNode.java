/*
 * Route endpoint of kind 5 that also stores a group number and a next node; only the next node has
 * a getter.
 */
package tw.melmemex.map.route;

import tw.melmemex.map.data.Floor;

class LinkedNode extends RouteEndpoint {

    // Members
    private int group;
    private LinkedNode next;

    public LinkedNode(String nodeId, Floor floor, int row, int col, int group, LinkedNode next) {
        super(5, nodeId, floor, row, col, 2);
        this.next = next;
        this.group = group;
    }

    public LinkedNode getNext() {
        return next;
    }
}
