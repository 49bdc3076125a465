/*
 * Finds a walking path between two cells of one hall's aisle grid and turns it into map points.
 * loadGrid reads the road cells from the building database into one rows-by-cols grid per hall and
 * links each cell to its north, south, east and west neighbours. buildRoute takes the start and
 * end nodes and hands them to appendPoints. appendPoints calls findPath, which stores the ends and
 * the hall's grid in fields that searchPath and createNeighbor then read. searchPath runs a
 * best-first search over SearchNode candidates, ranked by Manhattan-distance estimates plus a turn
 * penalty, then walks parent links back to give the ordered cells. isBlocked separately tests
 * whether the straight line between two cells crosses a missing, impassable or foreign-booth cell.
 */
package tw.melmemex.map.route;

import android.content.Context;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.melmemex.map.MapDatabase;
import tw.melmemex.map.MapPoint;
import tw.melmemex.utils.PerfectUtils;

/**
 * 路線尋找內部類別
 */
class PathFinder {
    private Context context;
    private String buildingId;

    private RoadNode start;
    private RoadNode end;
    private String floorId;
    /**
     * Grid size, set by loadGrid to the largest stored xRow and yCol plus one; every hall grid and
     * the visited array use it.
     */
    private int rows;
    private int cols;
    private RoadNode[][] nodeGrid;
    /**
     * 1 marks the start or a cell already expanded; it is rebuilt at the start of each search.
     */
    private int[][] visited;

    /**
     * Cost of one step between adjacent cells; it also scales the heuristic, so each cell of
     * Manhattan distance to the end counts 10.
     */
    private final int straightCost = 10;
    private final int diagonalCost = 14;
    /**
     * Added when a step's direction differs from its parent's; the start has direction 0, so the
     * first step always pays it.
     */
    private final int turnCost = 10;

    /**
     * Candidates waiting to be expanded; searchPath clears it at the start, and createNeighbor
     * scans it to keep one entry per cell.
     */
    private List<SearchNode> openList = new ArrayList<>();

    /**
     * When true, cells of the end booth are entered as ordinary cells and the search runs on to
     * the end cell; when false, entering one ends the search.
     */
    private boolean skipTraffic = false;

    /**
     * 所有的走道資料
     */
    private Map<String, RoadNode[][]> gridsByHall = new HashMap<>();

    /**
     * loadGrid runs here, so the grids are ready before any route request.
     */
    public PathFinder(Context context, String buildingId) {
        this.context = context;
        this.buildingId = buildingId;

        loadGrid();
    }

    /**
     * 開始搜尋路徑
     * @return 路徑點清單
     */
    private List<RoadNode> searchPath() {
        // Returns null when findPath has not set both ends; an unreachable end gives an empty list
        // instead.
        if (start == null || end == null) {
            return null;
        }

        // Both ends are looked up in the hall grid by their coordinates, because only grid nodes
        // carry the neighbour links; if the start cell is empty in the grid, the search below
        // returns an empty list.
        RoadNode start = nodeGrid[this.start.row][this.start.col];
        RoadNode end = nodeGrid[this.end.row][this.end.col];


        // 起點與終點座標相同
        if (this.start.row == this.end.row && this.start.col == this.end.col) {
            // Nothing to search: the list holds the same grid node twice.
            return Arrays.asList(start, end);
        }

        // 檢查是否同間的兩個店舖
        // 如果是同店的兩個地點則只回傳起點與終點
        if (this.start.boothNo != null && this.start.boothNo.equals(this.end.boothNo)) {
            // Two points in one booth are joined directly, without walking the aisles; a null
            // start booth never matches.
            return Arrays.asList(start, end);
        }

        List<RoadNode> resultList = new ArrayList<RoadNode>();
        openList.clear();

        // Sized by the shared rows and cols, so every cell index of a hall grid is valid here.
        visited = new int[rows][cols];

        SearchNode current = null;
        if (start != null) {
            // The start has no parent, so its costs stay 0 and its direction is 0.
            current = new SearchNode(start, 0, 0, 0, 0, null, straightCost);
            visited[current.getRow()][current.getCol()] = 1;
        } else
            return resultList;

        // Each pass expands current: queue its unvisited, unqueued neighbours, pick the cheapest
        // candidate, mark it visited, and stop when it is the end or a via-traffic cell.
        while (true) {
            // 將周圍的點加入開放清單當中
            addOpenNode(createNeighbor(current.getNode().getNorth(), false, current, 1)); // 北
            addOpenNode(createNeighbor(current.getNode().getEast(), false, current, 2)); // 東
            addOpenNode(createNeighbor(current.getNode().getSouth(), false, current, 3)); // 南
            addOpenNode(createNeighbor(current.getNode().getWest(), false, current, 4)); // 西

            // No candidates left means the end cannot be reached, and the empty list is returned.
            if (openList.size() == 0) {
                return resultList;
            }

            // 將開放清單當中相對目前走道點的距離來找出最小損耗的點
            double totalCost = -1;
            int best = 0;

            // Strict less-than keeps the earliest of equal costs; for example, open costs 90, 80,
            // 80 pick index 1.
            for (int i = 0; i < openList.size(); i++) {
                SearchNode node = openList.get(i);
                if (totalCost == -1
                        || node.getTotalCost() < totalCost) {

                    totalCost = node.getTotalCost();

                    best = i;
                    // 如果是經過店舖的點就直接選用
                    if (node.isViaTraffic()) {
                        // A via-traffic node is taken at once only when it is the lowest cost seen
                        // so far in the scan; later entries are not checked.
                        break;
                    }
                }
            }

            // 找出中繼點放入資料集合當中
            current = openList.get(best);
            visited[current.getRow()][current.getCol()] = 1;

            // 從開放清單當中移除已經找出來的點
            openList.remove(best);

            // The cell just expanded; the caller's start RoadNode is left as it was.
            int row = current.getRow();
            int col = current.getCol();

            // 如果目前走道的點是終點，或是經過店舖則結束迴圈
            if ((row == this.end.row && col == this.end.col)
                    || current.isViaTraffic())  {
                // A via-traffic stop ends the path at the first end-booth cell reached, which may
                // not be the end cell.
                break;
            }
        }

        // Follows parent links from the last expanded node back to the start, whose parent is
        // null, so the reversed list runs from start to end inclusive.
        while (current != null) {
            resultList.add(current.getNode());
            current = current.getParent();
        }

        Collections.reverse(resultList);

        return resultList;
    }

    /**
     * 載入走道點資料到內部類別當中
     */
    public void loadGrid() {
        // 開始讀取一筆一筆的點資料
        // 同時建立雙向連結資訊 (NWSE)
        gridsByHall.clear();

        try {
            // The first query gives the largest row and column; for example, a largest xRow of 39
            // makes 40 rows, so indices 0 to 39 fit.
            List<Map<String, String>> list = MapDatabase.queryDatabase(context, buildingId, N_String.getMaxRowCol());
            if (list.size() > 0) {
                rows = Integer.parseInt(list.get(0).get("xRow")) + 1;
                cols = Integer.parseInt(list.get(0).get("yCol")) + 1;

                List<Map<String, String>> roads = MapDatabase.queryDatabase(context, buildingId, N_String.getRoad());
                for (Map<String, String> road : roads) {
                    String type = road.get("Type");

                    String boothNo = road.get("Booth_NO");
                    String HallID = road.get("HallID");
                    int xRow = Integer.parseInt(road.get("xRow"));
                    int yCol = Integer.parseInt(road.get("yCol"));

                    float TopX = Float.parseFloat(road.get("TopX"));
                    float TopY = Float.parseFloat(road.get("TopY"));
                    float BottomX = Float.parseFloat(road.get("BottomX"));
                    float BottomY = Float.parseFloat(road.get("BottomY"));

                    String trafficType = road.get("intTrafficType");

                    // Type 1 cells without a booth number are left out of the grid, so they act as
                    // walls.
                    if (type.equals("1") && PerfectUtils.isEmptyString(boothNo))
                        continue;

                    // Each hall gets its own grid, created the first time a cell of that hall is
                    // read.
                    RoadNode[][] grid = gridsByHall.get(HallID);
                    if (grid == null) {
                        grid = new RoadNode[rows][cols];
                        gridsByHall.put(HallID, grid);
                    }

                    RoadNode node = new RoadNode(HallID, xRow, yCol, boothNo);
                    node.setBounds(TopX, TopY, BottomX, BottomY);
                    if (!PerfectUtils.isEmptyString(trafficType))
                        node.trafficType = Integer.parseInt(trafficType);

                    // Links are made only toward north and west cells already placed, so a pair of
                    // neighbours is linked only if the north or west one is read first; the
                    // query's row order matters.
                    if (xRow - 1 >= 0) {
                        RoadNode nn = grid[xRow - 1][yCol];
                        if (nn != null) {
                            nn.setSouth(node);
                            node.setNorth(nn);
                        }
                    }

                    if (yCol - 1 >= 0) {
                        RoadNode ww = grid[xRow][yCol - 1];
                        if (ww != null) {
                            ww.setEast(node);
                            node.setWest(ww);
                        }
                    }
                    // A later row for the same cell replaces this node in the grid.
                    grid[xRow][yCol] = node;
                }
                roads.clear();
            }
        } catch (Exception e) {
            // A failed query or parse stops loading; the grids built so far stay in gridsByHall.
            e.printStackTrace();
        }
    }

    /**
     * data[0] is the start and data[1] the end, so data must hold at least two entries;
     * skipTraffic is kept in a field for createNeighbor.
     */
    public List<MapPoint> buildRoute(RoadNode[] data, boolean skipTraffic) {
        // 是否以店家為路線規劃
        this.skipTraffic = skipTraffic;

        // Missing input or no loaded grids give an empty list rather than null.
        if (context == null || data == null
                || data[0] == null || data[1] == null
                || gridsByHall == null || gridsByHall.size() == 0)
            return new ArrayList<>();

        String hallId;
        String startName;
        String endName;
        Point startPoint;
        Point endPoint;

        List<MapPoint> gps = new ArrayList<>();

        // data[0]: 起點
        hallId = data[0].hallId;

        // The search runs only in the start's hall grid (hallId above comes from data[0]); the
        // end's hallId is not read.
        RoadNode startData = data[0];
        RoadNode endData = data[1];

        startName = startData.boothNo;
        endName = endData.boothNo;

        startPoint = new Point(startData.row, startData.col);
        endPoint = new Point(endData.row, endData.col);

        // Ordered end, then start, so that appendPoints, given two entries, searches from index 1
        // to index 0.
        List<RoadNode> routePoint = new ArrayList<>();

        // 終點
        routePoint.add(endData);

        // 起點
        routePoint.add(startData);

        appendPoints(gps, hallId, routePoint);

        return gps;
    }

    /**
     * Only cells inside the rectangle spanned by the two nodes and within 0.6 of the line through
     * them are tested; for example, from (0,0) to (2,2) the cells (0,0), (1,1) and (2,2) are
     * checked, while (0,1) lies 0.71 away and is skipped.
     */
    public boolean isBlocked(RoadNode node1, RoadNode node2) {
        // 取得 hallid 並提取 grid 資訊 (RoadNode)
        // 判斷 node1-node2 連線附近的格子
        // 有 null、不可通行或其他店舖的點時回傳 true, 否則回傳 false
        RoadNode[][] grid = gridsByHall.get(node1.hallId);
        // With no grid for node1's hall, the pair counts as blocked.
        if (grid == null)
            return true;

        int lowx = Math.min(node1.row, node2.row);
        int lowy = Math.min(node1.col, node2.col);
        int highx = Math.max(node1.row, node2.row);
        int highy = Math.max(node1.col, node2.col);

        for (int i = lowx; i < highx + 1; i++) {
            for (int j = lowy; j < highy + 1; j++) {
                if (!isNearSegment(i, j, node1, node2))
                    continue;
                RoadNode cell = grid[i][j];
                if (cell == null)
                    return true;

                String cellBoothNo = cell.boothNo;

                // trafficType 0 is no passage; a booth cell counts as blocked unless it belongs to
                // one of the two nodes.
                if (cell.trafficType == 0 ||
                        cellBoothNo != null &&
                                !cellBoothNo.equals(node1.boothNo) &&
                                !cellBoothNo.equals(node2.boothNo))
                    return true;
            }
        }

        return false;
    }

    /**
     * Projects (x, y) onto the infinite line through a and b and measures the distance to that
     * point; t is not clamped, and isBlocked keeps the cells to the rectangle between the nodes.
     */
    private boolean isNearSegment(int x, int y, RoadNode a, RoadNode b) {
        float x0 = (float) x;
        float y0 = (float) y;
        float x1 = (float) a.row;
        float y1 = (float) a.col;
        float x2 = (float) b.row;
        float y2 = (float) b.col;

        float dx = x2 - x1;
        float dy = y2 - y1;

        // When a and b are the same cell, the denominator is 0, t is NaN and the test is false for
        // every cell, so isBlocked returns false.
        float t = ((x0 - x1) * dx + (y0 - y1) * dy) / (dx * dx + dy * dy);

        float closestX = x1 + t * dx;
        float closestY = y1 + t * dy;

        return Math.hypot(x0 - closestX, y0 - closestY) <= 0.6;
    }

    /**
     * With more than two entries the search goes from index 1 to index 2; otherwise it goes from
     * index 1 to index 0.
     */
    private void appendPoints(List<MapPoint> gps, String hallId, List<RoadNode> route) {
        RoadNode nn;
        if (route.size() > 2)
            nn = route.get(2);
        else
            nn = route.get(0);
        List<RoadNode> result = findPath(
                hallId,
                route.get(1),
                nn
        );

        // A null result, from a hall with no grid or an unset end, adds no points.
        if (result != null) {
            for (int i = 0; i < result.size(); i++) {
                RoadNode pp = result.get(i);

                // 如果結果中出現 null，表示路線規劃錯誤
                // 則直接清除導航路線結果，
                if (pp == null) {
                    // Points already in gps are dropped too, so the caller gets an empty route.
                    gps.clear();
                    break;
                } else {
                    float x = pp.centerX;
                    float y = pp.centerY;

                    // Each cell becomes a point at the centre of its bounds.
                    MapPoint gp = new MapPoint(hallId, x, y);
                    gp.setType(MapPoint.TYPE_NONE);
                    gps.add(gp);
                }
            }
        }
    }

    /**
     * Stores the hall and both ends in fields that searchPath and createNeighbor read, so one
     * search must finish before another starts on this instance.
     */
    private List<RoadNode> findPath(String floorId, RoadNode start, RoadNode end) {
        this.floorId = floorId;
        this.start = start;
        this.end = end;
        nodeGrid = gridsByHall.get(floorId);
        if (nodeGrid == null)
            return null;

        return searchPath();
    }

    private void addOpenNode(SearchNode n) {
        if (n != null)
            openList.add(n);
    }

    /**
     * Returns null for a missing neighbour or a cell already queued or visited; a queued cell is
     * not re-costed when a cheaper way reaches it.
     */
    private SearchNode createNeighbor(RoadNode neighbor, boolean isDiagonal, SearchNode parent, int direction) {
        if (neighbor == null) {
            return null;
        }

        for (int i = 0; i < openList.size(); i++) {
            if (openList.get(i).getRow() == neighbor.row
                    && openList.get(i).getCol() == neighbor.col)
                return null;
        }

        if (visited[neighbor.row][neighbor.col] == 1)
            return null;

        int viaTraffic = 0;
        // Booth cells outside the start's booth are walls unless they belong to the end booth and
        // are not entered straight from the start booth; with a null end booth number, every such
        // cell is rejected.
        String boothNo = neighbor.boothNo;
        // 如果路線有經過起點以外的店舖則啟動繞道模式
        if (!PerfectUtils.isEmptyString(boothNo) && !boothNo.equals(start.boothNo)) {
            // 只允許經過終點的店舖
            if (!boothNo.equals(end.boothNo))
                return null;

            // 上個點屬於起點店舖時不採用
            if (parent != null && parent.getBoothNo() != null && parent.getBoothNo().equals(start.boothNo))
                return null;

            // 啟動是否以店家為路線模式
            // true 為店家模式
            if (!skipTraffic)
                viaTraffic = 1;
        }

        // Manhattan estimate: neighbour (2,3) and end (5,7) give xd 3, yd 4 and h = 10 × 7 = 70.
        int xd = Math.abs(neighbor.row - end.row);
        int yd = Math.abs(neighbor.col - end.col);

        // 啟發函式，現在使用曼哈頓距離(Manhattan Distance)
        int h = straightCost * (xd + yd);
        // The step costs straightCost, plus turnCost when the direction changes; SearchNode adds
        // the parent's cost.
        return new SearchNode(neighbor, straightCost, h, viaTraffic, direction, parent, turnCost);
    }
}
