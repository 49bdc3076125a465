/*
 * Holds one aisle grid cell: its hall, row and column, booth number, passage flag, map bounds with
 * their centre, and links to its four neighbours, which PathFinder.loadGrid sets. findBoothAt
 * builds a standalone node from the database cell that contains a map coordinate, and such a node
 * has no neighbour links.
 */
package tw.melmemex.map.route;

import android.content.Context;

import java.util.List;
import java.util.Map;

import tw.melmemex.map.MapDatabase;
import tw.melmemex.utils.PerfectUtils;

class RoadNode {
    // 店家代碼
    public String boothNo;
    public int row;
    public int col;
    // 所在的糧樓代碼
    public String hallId;

    public float topX;
    public float topY;
    public float bottomX;
    public float bottomY;
    public float centerX;
    public float centerY;

    /**
     * Index 0 is north, 1 south, 2 west and 3 east; each setter sets only this side, so a caller
     * must also set the reverse link.
     */
    private RoadNode[] neighbors = new RoadNode[4];

    // 走道是否有通行問題
    // 0: No Passage
    // 預設為 -1
    public int trafficType = -1;

    public RoadNode(String hallId, int row, int col, String boothNo) {
        this.hallId = hallId;
        this.row = row;
        this.col = col;
        this.boothNo = boothNo;
    }

    /**
     * The centre is the midpoint of the corners; for example, bounds (10, 20) to (30, 60) give
     * centre (20, 40). Returns this for chaining.
     */
    public RoadNode setBounds(float topX, float topY, float bottomX, float bottomY) {
        this.topX = topX;
        this.topY = topY;
        this.bottomX = bottomX;
        this.bottomY = bottomY;
        this.centerX = (topX + bottomX) / 2;
        this.centerY = (topY + bottomY) / 2;
        return this;
    }

    public void setWest(RoadNode n) {
        neighbors[2] = n;
    }

    public void setEast(RoadNode n) {
        neighbors[3] = n;
    }

    public void setNorth(RoadNode n) {
        neighbors[0] = n;
    }

    public RoadNode getWest() {
        return neighbors[2];
    }

    public RoadNode getEast() {
        return neighbors[3];
    }

    public RoadNode getNorth() {
        return neighbors[0];
    }

    public void setSouth(RoadNode n) {
        neighbors[1] = n;
    }

    public RoadNode getSouth() {
        return neighbors[1];
    }

    /**
     * Matches the cell whose box contains (x, y), edges included; only the first matching row is
     * used.
     */
    public static RoadNode findBoothAt(Context context, String buildingId, String floorId, float x, float y) {
        StringBuilder sb = new StringBuilder("SELECT a.Booth_NO, a.TopX, a.TopY, a.BottomX, a.BottomY, a.xRow, a.yCol, b.intTrafficType FROM tbl_road a");
        sb.append(" LEFT JOIN tbl_road_traffic b ON a._id=b._id");
        sb.append(" WHERE HallID=" + floorId);
        sb.append(" AND TopX<=" + x + " AND BottomX>=" + x);
        sb.append(" AND TopY<=" + y + " AND BottomY>=" + y);

        return queryNode(context, buildingId, floorId, sb.toString());
    }

    private static RoadNode queryNode(Context context, String buildingId, String floorId, String sql) {
        try {
            List<Map<String, String>> list = MapDatabase.queryDatabase(context, buildingId, sql);
            if (list != null && list.size() > 0) {
                float topX = Float.parseFloat(list.get(0).get("TopX"));
                float topY = Float.parseFloat(list.get(0).get("TopY"));
                float bottomX = Float.parseFloat(list.get(0).get("BottomX"));
                float bottomY = Float.parseFloat(list.get(0).get("BottomY"));

                int row = Integer.parseInt(list.get(0).get("xRow"));
                int col = Integer.parseInt(list.get(0).get("yCol"));
                String boothNo = list.get(0).get("Booth_NO");

                String trafficType = list.get(0).get("intTrafficType");

                // A booth cell marked no passage is swapped for a passable cell of the same booth
                // on this floor, so the route can reach the booth; the booth number is kept.
                if (!PerfectUtils.isEmptyString(boothNo) && "0".equals(trafficType)) {
                    // 根據店代碼選出
                    StringBuilder sb = new StringBuilder("SELECT a.HallID, a.xRow, a.yCol, a.TopX, a.TopY, a.BottomX, a.BottomY, b.intTrafficType FROM tbl_road a");
                    sb.append(" LEFT JOIN tbl_road_traffic b ON a._id=b._id");
                    // Quotes are doubled for the SQL literal. Rows of other halls are dropped below,
                    // so the first match on this floor is used.
                    sb.append(" WHERE a.Booth_NO='").append(boothNo.replace("'", "''")).append("'");
                    sb.append(" AND (b.intTrafficType IS NULL OR b.intTrafficType!=0)");

                    list = MapDatabase.queryDatabase(context, buildingId, sb.toString());
                    // Walks backwards so that remove(i) does not shift rows not yet checked; a
                    // null list starts at -1 and skips the loop.
                    for (int i = list == null ? -1 : list.size() - 1; i >= 0; i--) {
                        if (!floorId.equals(list.get(i).get("HallID"))) list.remove(i);
                    }
                    // If the booth has no passable cell on this floor, the first cell's position
                    // and bounds stay.
                    if (list != null && list.size() > 0) {
                        topX = Float.parseFloat(list.get(0).get("TopX"));
                        topY = Float.parseFloat(list.get(0).get("TopY"));
                        bottomX = Float.parseFloat(list.get(0).get("BottomX"));
                        bottomY = Float.parseFloat(list.get(0).get("BottomY"));

                        row = Integer.parseInt(list.get(0).get("xRow"));
                        col = Integer.parseInt(list.get(0).get("yCol"));
                    }
                }

                // The node's hallId is set to floorId. buildingId only selects the database.
                RoadNode node = new RoadNode(floorId, row, col, boothNo)
                        .setBounds(topX, topY, bottomX, bottomY);

                if (!PerfectUtils.isEmptyString(trafficType))
                    node.trafficType = Integer.parseInt(trafficType);

                return node;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
