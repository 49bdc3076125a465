package tw.melmemex.map.route;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tw.melmemex.map.MapDatabase;
import tw.melmemex.map.MapPoint;
import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.data.DataManager;
import tw.melmemex.map.data.Floor;
import tw.melmemex.utils.PerfectUtils;

/**
 * Breadth-first search over exits. Exits on different floors that share a label are linked, and a
 * path is recorded once it arrives in the end building.
 */
class RouteFinder {

    private List<ExitNode> exitNodes;
    private List<RouteNode> frontier;
    private List<RouteNode> results;
    private volatile boolean cancelled;

    public RouteFinder() {
        this.exitNodes = new ArrayList<>();
        this.frontier = new ArrayList<>();
        this.results = new ArrayList<>();

        this.cancelled = false;
    }

    /**
     * A row that fails to parse is skipped alone, while a failed query keeps the rows added so
     * far. The database is closed either way.
     */
    private void loadExits() {
        this.exitNodes.clear();
        SQLiteDatabase database = openDatabase();
        if (database != null) {
            try {
                List<Map<String, String>> exitRows = MapDatabase.queryRows(database, N_String.getExits());
                for (Map<String, String> row : exitRows) {
                    try {
                        ExitNode exitNode = new ExitNode(Integer.parseInt(row.get("intExitType")), row.get("vchExitID"), Floor.getFloorById(row.get("intFloorID")), Integer.parseInt(row.get("intRow")), Integer.parseInt(row.get("intCol")));
                        this.exitNodes.add(exitNode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                exitRows.clear();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.close();
            }
        }
    }

    /**
     * Find possible routes, at most 1000
     * @param start start endpoint
     * @param end end endpoint
     * @param avoidLabels labels of exits to skip, may be null
     * @return List of possible routes
     */
    public List<RouteNode> findRoutes(RouteEndpoint start, RouteEndpoint end, Set<String> avoidLabels) {
        this.results.clear();
        this.frontier.clear();

        // Load ExitNodes
        if (this.exitNodes.size() == 0) {
            this.loadExits();
        }

        // Expand from start
        List<ExitNode> nextExitNodes = this.exitsInBuilding(start.getFloor().getBuildingId(), avoidLabels);
        for (ExitNode nextExitNode : nextExitNodes) {
            // Only take exits of kind 13 or 12
            if (nextExitNode.getKind() == MapPoint.TYPE_ENTRANCE || nextExitNode.getKind() == MapPoint.TYPE_ENTRANCE_OUT) {
                // Tags hold the avoided labels plus every label on the path. Later expansions skip
                // exits whose label is tagged.
                RouteNode routeNode = new RouteNode<>(null, start, nextExitNode);
                if (avoidLabels != null) {
                    routeNode.setTags(avoidLabels);
                }
                routeNode.addTag(start.getLabel());
                routeNode.addTag(nextExitNode.getLabel());
                this.frontier.add(routeNode);
            }
        }

        // Expand frontier
        this.expandFrontier(end, DataManager.getInstance().getBuildings().size() * 2);

        return new ArrayList<>(this.results);
    }

    /**
     * findRoutes does not clear this flag, and while it is true expandFrontier does no work.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    // Privates
    private SQLiteDatabase openDatabase() {
        return MapDatabase.openRootDatabase(PerfectMap.getInstance().getContext());
    }

    /**
     * Find exits in assigned building
     * @param buildingId building to search
     * @param avoidLabels labels of exits to skip, may be null
     * @return matching exits, empty if buildingId is empty
     */
    private List<ExitNode> exitsInBuilding(String buildingId, Set<String> avoidLabels) {
        List<ExitNode> result = new ArrayList<>();
        if (!PerfectUtils.isEmptyString(buildingId)) {
            for (ExitNode exitNode : this.exitNodes) {
                if (exitNode.getFloor().getBuildingId().equals(buildingId)) {
                    if (avoidLabels == null || !avoidLabels.contains(exitNode.getLabel())) {
                        result.add(exitNode);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Find ExitNode on other floor according to assigned ExitNode's label
     * @param exitLabel label of the exit
     * @param currentFloorId floor to exclude
     * @return matching exit, or null if none
     */
    private ExitNode findOtherFloorExit(String exitLabel, String currentFloorId) {
        // Returns the first same-label exit on another floor in load order. An empty label or
        // floor id gives null.
        if (!PerfectUtils.isEmptyString(exitLabel) && !PerfectUtils.isEmptyString(currentFloorId)) {
            for (ExitNode exitNode : this.exitNodes) {
                if (exitNode.getLabel().equals(exitLabel)) {
                    if (!exitNode.getFloor().getFloorId().equals(currentFloorId)) {
                        return exitNode;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Expand frontier breadth-first.
     * @param end end endpoint
     * @param maxDepth Maximum depth to expand.
     */
    private void expandFrontier(RouteEndpoint end, int maxDepth) {
        // The frontier is a queue taken from index 0. At most one result is added per pass, so
        // results never exceed 1000.
        while (this.frontier.size() > 0 && !this.cancelled && results.size() < 1000) {
            RouteNode currentNode = this.frontier.get(0);
            ExitNode currentExitNode = (ExitNode)currentNode.getTo();
            ExitNode nextNode = this.findOtherFloorExit(currentExitNode.getLabel(), currentExitNode.getFloor().getFloorId());
            // The counterpart exit must be of kind 13 or 11 to be entered.
            if (nextNode != null && (nextNode.getKind() == MapPoint.TYPE_ENTRANCE || nextNode.getKind() == MapPoint.TYPE_ENTRANCE_IN)) {
                // Reaching the end building records a path but still expands further.
                if (nextNode.getFloor().getBuildingId().equals(end.getFloor().getBuildingId())) {
                    this.results.add(new RouteNode(currentNode, nextNode, end));
                }

                List<ExitNode> nextStops = this.exitsInBuilding(nextNode.getFloor().getBuildingId(), currentNode.getTags());
                for (ExitNode nextStop : nextStops) {
                    if (nextStop.getKind() == MapPoint.TYPE_ENTRANCE || nextStop.getKind() == MapPoint.TYPE_ENTRANCE_OUT) {
                        RouteNode routeNode = new RouteNode(currentNode, nextNode, nextStop);
                        routeNode.setTags(currentNode.getTags());
                        routeNode.addTag(nextStop.getLabel());
                        // The depth limit is twice the building count, so three buildings allow
                        // depth 6. A node past it is not queued; the rest of the frontier goes on.
                        if (routeNode.getDepth() > maxDepth) {
                            continue;
                        }
                        this.frontier.add(routeNode);
                    }
                }
            }

            this.frontier.remove(0);
        }
    }
}
