/*
 * Plans a walking route between two map points and turns it into turn-by-turn steps. planRoute
 * finds road nodes at both points, then tries a direct same-floor path, a search within one
 * building through elevators or escalators, and finally a search across buildings. Each leg's
 * points come from segmentPoints, which asks a per-building PathFinder and caches both hits and
 * misses. buildResponse simplifies each leg, gives every step an action from its turn angle or
 * facility type, and can merge short steps. planRoute calls are serialized on the instance, the
 * caches share one lock with the memory-trim callback, and a volatile cancel flag stops the
 * searches early.
 */
package tw.melmemex.map.route;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tw.melmemex.map.MapPoint;
import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.data.Floor;
import tw.melmemex.utils.PerfectUtils;

class RouteFinder2 implements ComponentCallbacks2 {

    // 啟動
    public RouteFinder2() {
        // Registering lets the system's memory-trim calls reach onTrimMemory, which clears the
        // caches.
        PerfectMap.getInstance().getContext().registerComponentCallbacks(this);
    }

    // 定義常數
    // 判定動線轉折的轉折角
    private final static int RECOGNIZE_ANGLE = 20;

    // 建立尋路引擎
    private final RouteSearcher typedSearcher = new RouteSearcher();
    /**
     * This searcher serves the cross-building search and the one above serves the single-building
     * search; setCancelled forwards the flag to both.
     */
    private final RouteFinder searcher = new RouteFinder();

    // 建立各建築尋路引擎
    private final Map<String, PathFinder> buildingRouters = new HashMap<>();

    // 找不到的路徑
    private final Set<String> failedKeys = new HashSet<>();
    // 已找到的路徑快取
    private final Map<String, List<MapPoint>> segmentCache = new HashMap<>();

    // 記錄現在的請求
    private RouteRequest request;

    // 記錄是否被取消
    private volatile boolean cancelled = false;

    // 執行尋路
    public synchronized RouteResponse planRoute(RouteRequest currentRequest) {
        PerfectUtils.checkNull(true, currentRequest, currentRequest.getStart(), currentRequest.getEnd());

        // 抄寫請求
        request = currentRequest.copy(request);
        // Stays empty, which gives a null response, unless one of the three searches below yields
        // legs.
        List<RouteLeg> bestLegs = new ArrayList<>();

        // 取得起點和終點
        MapPoint start = request.getStart(),
                end = request.getEnd();

        Floor startFloor = Floor.getFloorById(start.getFloorId()),
                endFloor = Floor.getFloorById(end.getFloorId());

        // If no road node is found at either point, none of the searches run and the response is
        // null.
        RoadNode startNode = RoadNode.findBoothAt(PerfectMap.getInstance().getContext(),
                startFloor.getBuildingId(), startFloor.getFloorId(), start.getX(), start.getY()),
                endNode = RoadNode.findBoothAt(PerfectMap.getInstance().getContext(),
                        endFloor.getBuildingId(), endFloor.getFloorId(), end.getX(), end.getY());

        RouteEndpoint startEndpoint = null,
                endEndpoint = null;
        if (startNode != null && endNode != null) {
            // A node with a booth number gives an exhibitor endpoint labelled with that number,
            // otherwise the default kind. The node's row becomes posX and its col posY, and
            // segmentPoints passes posX and posY to the RoadNode constructor in that order.
            if (PerfectUtils.isEmptyString(startNode.boothNo)) {
                startEndpoint = new RouteEndpoint(startFloor, startNode.row, startNode.col);
            } else {
                startEndpoint = new RouteEndpoint(MapPoint.TYPE_EXHIBITOR, startNode.boothNo, startFloor, startNode.row, startNode.col);
            }

            if (PerfectUtils.isEmptyString(endNode.boothNo)) {
                endEndpoint = new RouteEndpoint(endFloor, endNode.row, endNode.col);
            } else {
                endEndpoint = new RouteEndpoint(MapPoint.TYPE_EXHIBITOR, endNode.boothNo, endFloor, endNode.row, endNode.col);
            }

            // 同一樓層
            // 直接規劃最短路徑
            if (startFloor.getFloorId().equals(endFloor.getFloorId())) {

                List<MapPoint> points = segmentPoints(new RouteLeg(startEndpoint, endEndpoint));

                if (points.size() > 0) {
                    RouteLeg routeLeg = new RouteLeg(startEndpoint, endEndpoint);
                    routeLeg.setPoints(points);

                    bestLegs.add(routeLeg);
                }
            }

            // 不同樓層的尋路
            // 同一區域
            if (bestLegs.size() == 0
                    && startEndpoint.getFloor().getBuildingId().equals(endEndpoint.getFloor().getBuildingId())) {
                List<RouteLeg> legs = searchTypedRoutes(startEndpoint, endEndpoint, request.getPriority());
                if (legs.size() > 0) {
                    bestLegs = legs;
                }
            }

            // 不同區域
            if (bestLegs.size() == 0) {
                // The cross-building search is the last resort, also tried when the
                // single-building search found nothing.
                List<RouteLeg> legs = searchRoutes(startEndpoint, endEndpoint, request.getPriority());
                if (legs.size() > 0) {
                    bestLegs = legs;
                }
            }
        }

        // 建立回應
        RouteResponse response = buildResponse(request, bestLegs);

        // 重設為未取消
        setCancelled(false);

        return response;
    }

    // 在這裡決定是否要清除快取
    @Override
    public void onTrimMemory(int level) {
        // The three caches are guarded by the buildingRouters monitor, which buildingRouter and
        // segmentPoints also take, not by the instance lock that planRoute holds.
        if (level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // 除了介面隱藏之外，都把所有快取刪掉
            synchronized (buildingRouters) {
                buildingRouters.clear();
                failedKeys.clear();
                segmentCache.clear();
            }
        }
    }

    // 取得線段節點的快取key
    private String segmentKey(RouteLeg leg) {
        // Only floor ids and positions go into the key, so legs with the same ends but a different
        // kind or label share one entry; e.g. floor A at (3,4) to floor B at (7,8) gives
        // A_3_4_B_7_8.
        return String.format(Locale.getDefault(), "%s_%d_%d_%s_%d_%d",
                leg.getFrom().getFloor().getFloorId(), leg.getFrom().getPosX(), leg.getFrom().getPosY(),
                leg.getTo().getFloor().getFloorId(), leg.getTo().getPosX(), leg.getTo().getPosY());
    }

    // 設定是否取消
    public void setCancelled(boolean cancelled) {
        // Not synchronized, so it can be called while planRoute runs on another thread; the
        // searches then stop at their next check of the flag.
        this.cancelled = cancelled;

        typedSearcher.setCancelled(cancelled);
        searcher.setCancelled(this.cancelled);
    }

    // 簡化路徑
    // 只保留轉折點與跨樓層的端點，再移除可直接連通的中間點
    // 移除的原則是，路徑和路網不可有衝突
    private List<MapPoint> simplifyPath(List<MapPoint> path) {
        // The first pass keeps every corner, both ends, and each point next to a floor change. The
        // i == 0 and last-index tests come first, so the neighbour lookups stay in range.
        List<MapPoint> alternative = new ArrayList<>();

        for (int i = 0; i < path.size(); i++) {
            MapPoint p = path.get(i);
            if (isCorner(i, path)) {
                alternative.add(p);
            } else {
                if (i == 0
                        || i == path.size() - 1
                        || !p.getFloorId().equals(path.get(i + 1).getFloorId())
                        || !p.getFloorId().equals(path.get(i - 1).getFloorId())) {
                    alternative.add(p);
                }
            }
        }

        // The second pass works back from the last kept point, finds the earliest point that
        // reaches it unblocked, and drops everything between. E.g. with A B C D E, if A to E is
        // clear then B, C and D go, leaving A E. Setting to to from + 1 makes the loop's decrement
        // resume at from.
        for (int to = alternative.size() - 1; to >= 0; to--) {
            for (int from = 0; from <= to - 2; from++) {
                RoadNode toNode = RoadNode.findBoothAt(PerfectMap.getInstance().getContext(),
                        alternative.get(to).getFloor().getBuildingId(),
                        alternative.get(to).getFloorId(),
                        alternative.get(to).getX(), alternative.get(to).getY()),
                        fromNode = RoadNode.findBoothAt(PerfectMap.getInstance().getContext(),
                                alternative.get(from).getFloor().getBuildingId(),
                                alternative.get(from).getFloorId(),
                                alternative.get(from).getX(), alternative.get(from).getY());

                // 只有在未被阻礙的狀態，才可將中間的線段刪除
                if (!buildingRouter(alternative.get(to).getFloor().getBuildingId()).isBlocked(toNode, fromNode)) {
                    // Removes to - from - 1 points, each time at index from + 1, since every
                    // removal shifts the rest left.
                    for (int rem = to - 1; rem > from; rem--) {
                        alternative.remove(from + 1);
                    }

                    to = from + 1;
                    break;
                }
            }
        }

        return alternative;
    }

    // 將p和將a ---> b連線視作直線，並將p投影到直線上
    private MapPoint projectPoint(MapPoint p, MapPoint a, MapPoint b) {
        // Equal ends define no line and would divide by zero below, so a is returned as it is.
        if (a.equals(b)) {
            return a;
        }

        float apx = p.getX() - a.getX();
        float apy = p.getY() - a.getY();
        float abx = b.getX() - a.getX();
        float aby = b.getY() - a.getY();

        // t is not clamped to 0..1, so the result can lie beyond a or b; e.g. p (2,3), a (0,0), b
        // (4,0) give t 0.5 and the point (2,0). The result keeps p's floor id.
        float t = (apx * abx + apy * aby) / (abx * abx + aby * aby);

        return new MapPoint(p.getFloorId(),
                a.getX() + (b.getX() - a.getX()) * t,
                a.getY() + (b.getY() - a.getY()) * t);
    }

    // 建立回應
    private RouteResponse buildResponse(RouteRequest request, List<RouteLeg> legs) {
        RouteResponse result = null;

        // With no legs the result stays null, which RouteTask reports as a failed route.
        if (legs.size() > 0) {
            List<RouteStep> steps = new ArrayList<>();

            MapPoint startingPoint = null,
                    finalPoint = null;

            for (int i = 0; i < legs.size(); i++) {
                RouteLeg leg = legs.get(i);

                // Each leg is simplified before its steps are made. The first point of the first
                // leg and the last point of the last leg become the response's start and end.
                List<MapPoint> points = simplifyPath(leg.getPoints());
                if (i == 0) {
                    startingPoint = points.get(0);
                }

                if (i == legs.size() - 1) {
                    finalPoint = points.get(points.size() - 1);
                }

                // One step per consecutive pair of points, ending at currentPoint, whose action
                // says what to do there.
                for (int j = 1; j < points.size(); j++) {
                    MapPoint beforePoint = points.get(j - 1);
                    MapPoint currentPoint = points.get(j);
                    MapPoint afterPoint = j + 1 < points.size() ? points.get(j + 1) : null;

                    // A leg's first and last points take the kinds of its endpoints, which drive
                    // the action choice below; inner points keep their own type.
                    if (j == 1) {
                        beforePoint.setType(leg.getFrom().getKind());
                    }

                    if (j == points.size() - 1) {
                        currentPoint.setType(leg.getTo().getKind());
                    }

                    // Points of other types, such as an exhibitor inside the route, leave the
                    // action null.
                    RouteStep.Action action = null;
                    if (i == legs.size() - 1 && j == points.size() - 1) {
                        // 最後一個節點
                        action = new RouteStep.Action(RouteStep.Action.DESTINATION);
                    } else {
                        if (currentPoint.getType() == MapPoint.TYPE_NONE) {
                            action = turnAction(beforePoint, currentPoint, afterPoint);
                        } else if (currentPoint.getType() == MapPoint.TYPE_ESCALATOR
                                || currentPoint.getType() == MapPoint.TYPE_ELEVATOR) {
                            // For escalators and elevators the action depends on how this leg's floor
                            // compares with the next leg's. A compare result of 0 leaves the
                            // action null.
                            RouteLeg nextLeg = legs.get(i + 1);

                            // A result of 1 gives the UP action and -1 the DOWN one, for elevators
                            // and escalators alike.
                            int sign = Floor.compareFloor(leg.getFloor(), nextLeg.getFloor());

                            if (currentPoint.getType() == MapPoint.TYPE_ELEVATOR) {
                                if (sign == 1) {
                                    action = new RouteStep.Action(RouteStep.Action.FACILITY_ELEVATOR_UP);
                                } else if (sign == -1) {
                                    action = new RouteStep.Action(RouteStep.Action.FACILITY_ELEVATOR_DOWN);
                                }
                            } else if (currentPoint.getType() == MapPoint.TYPE_ESCALATOR) {
                                if (sign == 1) {
                                    action = new RouteStep.Action(RouteStep.Action.FACILITY_ESCALATOR_UP);
                                } else if (sign == -1) {
                                    action = new RouteStep.Action(RouteStep.Action.FACILITY_ESCALATOR_DOWN);
                                }
                            }
                        } else if (currentPoint.getType() == MapPoint.TYPE_ENTRANCE
                                || currentPoint.getType() == MapPoint.TYPE_ENTRANCE_IN
                                || currentPoint.getType() == MapPoint.TYPE_ENTRANCE_OUT) {
                            action = new RouteStep.Action(RouteStep.Action.FACILITY_ENTRANCE);
                        }
                    }

                    RouteStep step = new RouteStep(Arrays.asList(beforePoint, currentPoint), action);
                    steps.add(step);
                }
            }

            // 優化路線
            if (request.isOptimizeRouteStep()) {
                // After each merge, i is stepped back so the same step is checked again against
                // its new next step. The last step only ever serves as next.
                for (int i = 0; i < steps.size() - 1; i++) {
                    RouteStep before = i != 0 ? steps.get(i - 1) : null, current = steps.get(i), next = steps.get(i + 1);

                    // 如果這一段步驟走的很短，應該和下一個步驟走一起
                    if (current.getDistance() < 3 && current.getNextAction().getAction() == RouteStep.Action.ACTION_DIRECTION) {
                        // A direction step shorter than 3 is folded into the next step. When the
                        // step before is also a direction step, the turn is recomputed from
                        // before's last segment to next's first point. The merge then happens only
                        // if current's action is compatible with that turn, which replaces
                        // before's action.
                        if (before != null && before.getNextAction().getAction() == RouteStep.Action.ACTION_DIRECTION) {
                            List<MapPoint> beforePolyline = before.getPolyline();
                            List<MapPoint> nextPolyline = next.getPolyline();

                            MapPoint p = beforePolyline.get(beforePolyline.size() - 2),
                                    q = beforePolyline.get(beforePolyline.size() - 1),
                                    r = nextPolyline.get(1);

                            // 評估前一個動作和下一個動作
                            RouteStep.Action beforeAction = turnAction(p, q, r);
                            if (current.getNextAction().isCompatibleWith(beforeAction)) {
                                if (current.tryAppend(next)) {
                                    before.setNextAction(beforeAction);
                                    steps.remove(i + 1);
                                    i--;
                                }
                            }
                        } else {
                            if (current.tryAppend(next)) {
                                steps.remove(i + 1);
                                i--;
                            }
                        }
                    } else if (next.getDistance() < 5) {
                        // 如果下一個步驟很短，合併這兩段
                        if (next.getNextAction().getAction() != RouteStep.Action.ACTION_DIRECTION
                                && current.getNextAction().getAction() == RouteStep.Action.ACTION_DIRECTION) {
                            // This runs only when next carries a non-direction action and current
                            // a direction one; e.g. a step 4 long that ends at an entrance joins
                            // the direction step before it.
                            if (current.tryAppend(next)) {
                                steps.remove(i + 1);
                                i--;
                            }
                        }
                    }
                }
            }

            result = new RouteResponse(startingPoint, finalPoint);
            result.setRoute(new Route(steps));
        }

        return result;
    }

    private RouteStep.Action turnAction(MapPoint p, MapPoint q, MapPoint r) {
        float qx = q.getX(), px = p.getX(), rx = r.getX(), qy = q.getY(), py = p.getY(), ry = r.getY();

        float l1 = qx - px, l2 = rx - qx, m1 = qy - py, m2 = ry - qy;

        // s is r projected onto the line through p and q, so the angle below is r's offset from
        // that line over its distance along it, from 0 to 90 degrees.
        MapPoint s = projectPoint(r, p, q);
        double a = Math.toDegrees(Math.atan2(Math.hypot(r.getX() - s.getX(), r.getY() - s.getY()),
                Math.hypot(s.getX() - q.getX(), s.getY() - q.getY())));

        // A projection that falls behind q, towards p or beyond it, means the turn is past a right
        // angle.
        if (l1 * l2 + m1 * m2 < 0) {
            // 投影落在q點之前
            a = 180 - a;
        }

        RouteStep.Action action;
        // E.g. p (0,0), q (10,0), r (10,10): s equals q and a is 90, the dot product is 0 so a
        // stays, and z is 100, which gives DIRECTION_RIGHT.
        if (a <= RECOGNIZE_ANGLE) {
            // 直走
            action = new RouteStep.Action(RouteStep.Action.DIRECTION_STRAIGHT);
        } else if (a > RECOGNIZE_ANGLE && a < 180 - RECOGNIZE_ANGLE) {
            // z is the cross product of the incoming and outgoing vectors: a positive value picks
            // the right-hand actions, zero or negative the left-hand ones. Within the turn band,
            // under 70 is front, 70 to 110 is side and above 110 is back.
            float z = (l1 * m2) - (m1 * l2);
            if (z > 0) {
                if (a < 70) {
                    action = new RouteStep.Action(RouteStep.Action.DIRECTION_FRONT_RIGHT);
                } else if (a >= 70 && a <= 110) {
                    action = new RouteStep.Action(RouteStep.Action.DIRECTION_RIGHT);
                } else {
                    action = new RouteStep.Action(RouteStep.Action.DIRECTION_BACK_RIGHT);
                }
            } else {
                if (a < 70) {
                    action = new RouteStep.Action(RouteStep.Action.DIRECTION_FRONT_LEFT);
                } else if (a >= 70 && a <= 110) {
                    action = new RouteStep.Action(RouteStep.Action.DIRECTION_LEFT);
                } else {
                    action = new RouteStep.Action(RouteStep.Action.DIRECTION_BACK_LEFT);
                }
            }
        } else {
            // 180度轉向
            action = new RouteStep.Action(RouteStep.Action.DIRECTION_BACK);
        }

        return action;
    }

    /**
     * Builds one PathFinder per building id on first use and keeps it until a trim. It takes the
     * same lock as onTrimMemory.
     */
    private PathFinder buildingRouter(String buildingId) {
        synchronized (buildingRouters) {
            PathFinder result = buildingRouters.get(buildingId);
            if (result == null) {

                result = new PathFinder(PerfectMap.getInstance().getContext(), buildingId);
                buildingRouters.put(buildingId, result);
            }

            return result;
        }
    }

    // 回傳線段的中間點
    private List<MapPoint> segmentPoints(RouteLeg leg) {
        // Gets a leg's points from the cache, the miss set or a fresh PathFinder search, all under
        // the buildingRouters lock. A cancelled call returns an empty list that is not recorded as
        // a miss.
        List<MapPoint> result;

        synchronized (buildingRouters) {
            if (cancelled) {
                result = new ArrayList<>();
            } else {
                String key = segmentKey(leg);

                // 檢查是否沒有找到這一段
                if (failedKeys.contains(key)) {
                    // 如果前面沒找到
                    result = new ArrayList<>();
                } else {
                    // 如果前面沒有失敗過
                    // 取出之前建立好的路徑
                    result = segmentCache.get(key);

                    // 如果沒有快取
                    if (result == null) {
                        // 產生路徑
                        RouteEndpoint from = leg.getFrom(),
                                to = leg.getTo();

                        // Java monitors are reentrant, so buildingRouter can take the same lock
                        // again here. Only the from floor's building is searched, and a label is
                        // passed only for exhibitor endpoints.
                        result = buildingRouter(from.getFloor().getBuildingId())
                                .buildRoute(new RoadNode[]{
                                        new RoadNode(from.getFloor().getFloorId(), from.getPosX(), from.getPosY(), from.getKind() == MapPoint.TYPE_EXHIBITOR ? from.getLabel() : null),
                                        new RoadNode(to.getFloor().getFloorId(), to.getPosX(), to.getPosY(), to.getKind() == MapPoint.TYPE_EXHIBITOR ? to.getLabel() : null)
                                }, false);

                        // 檢查是否有找到路徑
                        if (result.size() == 0) {
                            // A miss is remembered, so the same ends are not searched again until
                            // onTrimMemory clears the set; after a hit, later calls return the
                            // cached list itself.
                            failedKeys.add(key);
                        } else {
                            // 路徑已正確被建構
                            // 儲存路徑到快取中
                            segmentCache.put(key, result);
                        }
                    }
                }
            }
        }

        return result;
    }

    // 不限定在同樓層
    private List<RouteLeg> searchRoutes(RouteEndpoint start, RouteEndpoint end, int priority) {
        // Candidates come from the cross-building searcher. Each one is rebuilt into its hop chain
        // and costed by the total number of path points, and the cheapest complete candidate wins.
        List<RouteLeg> bestResult = new ArrayList<>();

        if (!cancelled) {
            List<RouteNode> results = searcher.findRoutes(start, end, null);

            if (results.size() > 0) {
                // The comparator's order matters: the walk below stops at the first node cost
                // above the winner's, so candidates after that point are never tried.
                Collections.sort(results, costComparator);

                int bestScore = -1,
                        bestCost = -1;
                for (RouteNode routeNode : results) {
                    if (cancelled) {
                        break;
                    }

                    // Until a winner exists, every candidate is tried. E.g. node costs 5, 5, 7: if
                    // the first 5 gives 40 points and the second gives 35, the second wins and the
                    // 7 ends the walk.
                    if (bestScore == -1
                            || routeNode.getCost() <= bestScore) {
                        // 把有機會的結果拿來用
                        // 從剛搜尋完的結果節點取得還原整段資訊
                        List<RouteLeg> legs = new ArrayList<>(),
                                chain = new ArrayList<>();

                        // The parent chain is prepended so that chain runs from start to end.
                        RouteNode rn = routeNode;
                        while (rn != null) {
                            chain.add(0, rn);
                            rn = rn.getParent();
                        }

                        int cost = 0;
                        for (int i = 0; i < chain.size(); i++) {
                            RouteLeg hop = chain.get(i);
                            List<RouteLeg> hopLegs = new ArrayList<>();

                            // A hop on one floor is tried as a direct path first. If that fails,
                            // or the hop changes floor, the single-building search fills it with
                            // one or more legs.
                            if (hop.getFrom().getFloor().equals(hop.getTo().getFloor())) {
                                // 平面部分
                                List<MapPoint> points = segmentPoints(hop);

                                if (points.size() > 0) {
                                    RouteLeg leg = new RouteLeg(hop.getFrom(), hop.getTo());
                                    leg.setPoints(points);
                                    hopLegs.add(leg);
                                }
                            }

                            if (hopLegs.size() == 0) {
                                hopLegs = searchTypedRoutes(hop.getFrom(), hop.getTo(), priority);
                            }

                            if (hopLegs.size() > 0) {
                                for (RouteLeg hopLeg : hopLegs) {
                                    cost += hopLeg.getPoints().size();
                                }

                                // A hop that pushes the running total past the best cost abandons
                                // the candidate; cost 0 marks an abandoned or failed candidate.
                                if (bestCost == -1 || cost <= bestCost) {
                                    legs.addAll(hopLegs);
                                } else {
                                    // cost太大，這一段沒機會赢
                                    // 換這一段
                                    cost = 0;
                                    break;
                                }
                            } else {
                                // 表示這一段根本過不了
                                cost = 0;
                                break;
                            }
                        }

                        // The cost must be strictly less than the best, so on a tie the earlier
                        // winner stays.
                        if (cost != 0 && (bestCost == -1 || cost < bestCost)) {
                            // 贏了
                            bestScore = routeNode.getCost();
                            bestCost = cost;
                            bestResult = legs;
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        return bestResult;
    }

    /**
     * A point is a corner when it has neighbours on both sides, those neighbours share a floor,
     * and they differ in both x and y; e.g. (0,0),(0,5),(5,5) has a corner at (0,5), while
     * (0,0),(0,5),(0,10) does not.
     */
    private boolean isCorner(int index, List<MapPoint> points) {
        boolean result = false;
        if (index - 1 >= 0
                && index + 1 < points.size()) {
            MapPoint before = points.get(index - 1),
                    current = points.get(index),
                    after = points.get(index + 1);

            if (before.getFloorId().equals(after.getFloorId())
                    && before.getX() != after.getX()
                    && before.getY() != after.getY()) {
                result = true;
            }
        }

        return result;
    }

    // 計算成本比較器
    private Comparator costComparator = new RouteComparator(this);

    /**
     * Search within one building. Priority 1 allows only elevators, priority 2 only escalators,
     * and any other both. The end legs are resolved first, and a candidate missing either one is skipped.
     */
    private List<RouteLeg> searchTypedRoutes(RouteEndpoint from, RouteEndpoint to, int priority) {

        List<RouteLeg> best = new ArrayList<>();
        if (!cancelled) {
            final Integer[] types = priority == 1 ?
                    new Integer[]{MapPoint.TYPE_ELEVATOR} : priority == 2 ?
                    new Integer[]{MapPoint.TYPE_ESCALATOR} : null;

            // 依優先條件尋找路線
            List<RouteNode> results = typedSearcher.findRoute(from, to, types);
            if (results.size() > 0) {
                // 找到路線
                // 根據成本排序
                Collections.sort(results, costComparator);

                int bestScore = -1,
                        bestCost = -1;
                for (RouteNode routeNode : results) {
                    if (cancelled) {
                        break;
                    }

                    // The same early stop as in searchRoutes applies: before a winner exists all
                    // candidates are tried, afterwards only those whose node cost does not exceed
                    // the winner's.
                    if (bestScore == -1
                            || routeNode.getCost() <= bestScore) {
                        // 把有機會的結果拿來用
                        // cost需要比bestCost小
                        List<RouteLeg> chain = new ArrayList<>();

                        RouteNode rn = routeNode;
                        while (rn != null) {
                            chain.add(0, rn);
                            rn = rn.getParent();
                        }

                        // 取得頭尾兩段的路徑
                        RouteLeg first = chain.get(0),
                                last = chain.get(chain.size() - 1);

                        List<MapPoint> firstPoints = segmentPoints(first),
                                lastPoints = segmentPoints(last);

                        // Both ends must resolve. Their points are stored on the chain's RouteNode
                        // objects, so a winning chain comes back with points on every leg.
                        if (firstPoints.size() > 0 && lastPoints.size() > 0) {
                            // 頭尾正常產生路徑
                            first.setPoints(firstPoints);
                            last.setPoints(lastPoints);

                            // With a single-leg chain, first and last are the same node, so its points
                            // count twice.
                            int cost = firstPoints.size() + lastPoints.size();

                            // Middle legs, which may change floor, also go through segmentPoints;
                            // an empty one, or a running cost above the best, abandons the
                            // candidate.
                            for (int i = 1; i < chain.size() - 1; i++) {
                                RouteLeg middleLeg = chain.get(i);

                                List<MapPoint> middlePoints = segmentPoints(middleLeg);

                                cost += middlePoints.size();
                                if (middlePoints.size() != 0 && (bestCost == -1 || cost <= bestCost)) {
                                    middleLeg.setPoints(middlePoints);
                                } else {
                                    // 這一段無法到達
                                    cost = 0;
                                    break;
                                }
                            }

                            // Strictly less, so a tie keeps the earlier winner.
                            if (cost != 0 && (bestCost == -1 || cost < bestCost)) {
                                // 贏了
                                bestScore = routeNode.getCost();
                                bestCost = cost;
                                best = chain;
                            }
                        } else {
                            // 頭尾有一端找不到路徑
                            continue;
                        }
                    } else {
                        // 成本已超過目前最佳結果
                        break;
                    }
                }
            }
        }

        return best;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
