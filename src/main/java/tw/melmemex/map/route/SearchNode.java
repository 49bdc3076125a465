/*
 * Carries one candidate in PathFinder's search: the grid cell, its parent link, the direction of
 * the step that reached it, and the costs that rank it. Costs are fixed when the node is built and
 * are not changed afterwards.
 */
package tw.melmemex.map.route;

/**
 * 路線搜尋內部類別
 */
class SearchNode {

    /**
     * 走道點
     */
    private RoadNode node;

    /**
     * row
     */
    private int row;

    /**
     * col
     */
    private int col;

    /**
     * 店家資料
     */
    private String boothNo;

    /**
     * 目前走道節點到上個點的成本預估
     */
    private int costSoFar;

    /**
     * 走道點到終點的成本預估
     */
    private int heuristic;

    /**
     * 走道點到終點的成本加總預估 = costSoFar + heuristic
     */
    private int totalCost;

    /**
     * 紀錄上個點的資料
     */
    private SearchNode parent;

    /**
     * 1 when the cell belongs to the end booth and booth mode is on; isViaTraffic tests for
     * exactly 1.
     */
    private int viaTraffic = 0;

    /**
     * 走道點方向
     * 1: 北
     * 2: 東
     * 3: 南
     * 4: 西
     */
    private int direction;

    /**
     * Without a parent, all costs stay 0. With one, costSoFar is baseCost plus the parent's, plus
     * turnCost on a change of direction; for example, a parent at 20 heading north with a step
     * east at base 10 and turn 10 gives 40, and a heuristic of 70 makes totalCost 110.
     */
    public SearchNode(RoadNode node, int baseCost, int heuristic, int trafficLastBuilding, int direction, SearchNode parent, int turnCost) {
        this.node = node;
        this.row = node.row;
        this.col = node.col;
        this.boothNo = node.boothNo;
        this.parent = parent;
        this.viaTraffic = trafficLastBuilding;
        this.direction = direction;

        if (parent != null) {
            this.costSoFar = baseCost + parent.getCostSoFar();
            if (this.direction != parent.getDirection())
                this.costSoFar += turnCost;
            this.heuristic = heuristic;
            this.totalCost = this.costSoFar + this.heuristic;
        }
    }

    public RoadNode getNode() {
        return node;
    }

    public int getDirection() {
        return direction;
    }

    public int getTotalCost() {
        return totalCost;
    }

    public String getBoothNo() {
        return boothNo;
    }

    public int getCostSoFar() {
        return costSoFar;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public boolean isViaTraffic() {
        return viaTraffic == 1;
    }

    public SearchNode getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return row + "," + col;
    }
}
