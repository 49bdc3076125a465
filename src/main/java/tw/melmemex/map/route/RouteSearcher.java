/*
 * Searches for routes that change floors by elevator or escalator. The first findRoute call loads
 * transit positions from the root database: each elevator row becomes an EntranceNode grouped by
 * label in floorLinks, and each pair of escalator rows becomes a LinkedNode pointing at its
 * partner. findRoute seeds a queue with every allowed transit node on the start floor.
 * expandRoutes then works through that queue breadth-first, riding each transit to other floors
 * and branching to unused transits there. Chains that reach the destination floor end at the
 * target and are collected in routes, which findRoute returns as a new list.
 */
package tw.melmemex.map.route;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tw.melmemex.map.MapDatabase;
import tw.melmemex.map.MapPoint;
import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.data.Floor;

class RouteSearcher {
    /**
     * One entry per elevator row, that is, per elevator and floor.
     */
    private List<EntranceNode> elevatorNodes = new ArrayList<EntranceNode>();
    /**
     * Maps each elevator label to the floor ids it stops at, in row order; a floor repeats if the
     * table repeats it.
     */
    private Map<String, List<String>> floorLinks = new HashMap<String, List<String>>();
    /**
     * One entry per escalator row pair, whose next node is built from the partner row.
     */
    private List<LinkedNode> escalatorNodes = new ArrayList<LinkedNode>();
    /**
     * Queue of partial routes; expandRoutes always takes index 0 and appends new routes at the
     * end.
     */
    private List<RouteNode> openRoutes = new ArrayList<RouteNode>();

    /**
     * Completed routes; expandRoutes stops once this holds 1000 or more.
     */
    private List<RouteNode> routes = new ArrayList<RouteNode>();
    /**
     * Checked on each expandRoutes pass, so another thread can stop a search; findRoute does not
     * reset it, so it stays set until setCancelled(false).
     */
    private volatile boolean cancelled = false;

    /**
     * A row that fails to parse is skipped on its own; the database is closed in finally even when
     * the query throws.
     */
    private void loadElevators() {
        elevatorNodes.clear();
        floorLinks.clear();
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                List<Map<String, String>> records = MapDatabase.queryRows(db, N_String.getElevators());
                for (Map<String, String> data : records) {
                    try {
                        EntranceNode epo = new EntranceNode(
                                data.get("vchElevatorID"),
                                Floor.getFloorById(data.get("intFloorID")),
                                Integer.parseInt(data.get("intRow")),
                                Integer.parseInt(data.get("intCol"))
                        );

                        elevatorNodes.add(epo);

                        // Groups floors by elevator label, so expandRoutes can find every floor an
                        // elevator reaches.
                        if (floorLinks.get(epo.getLabel()) == null) {
                            List<String> floorIds = new ArrayList<String>();
                            floorIds.add(epo.getFloor().getFloorId());
                            floorLinks.put(epo.getLabel(), floorIds);
                        } else
                            floorLinks.get(epo.getLabel()).add(epo.getFloor().getFloorId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                records.clear();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
    }

    /**
     * Rows come in pairs sharing vchEscalatorID: the first is held in processed, and the second
     * builds one LinkedNode from the pair, so only one direction is added per pair.
     */
    private void loadEscalators() {
        escalatorNodes.clear();
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                List<Map<String, String>> records = MapDatabase.queryRows(db, N_String.getEscalators());

                HashMap<String, Map<String, String>> processed = new HashMap<String, Map<String, String>>();
                for (Map<String, String> data : records) {
                    try {
                        Map<String, String> partner;
                        String vchEscalatorID = data.get("vchEscalatorID");
                        if (processed.get(vchEscalatorID) == null) {
                            processed.put(vchEscalatorID, data);
                            continue;
                        } else {
                            // switch data
                            partner = processed.get(vchEscalatorID);
                            // When the held row's intFloorID equals its intFloorID1, the held row
                            // becomes the entry and the current row its next node; otherwise the
                            // current row is the entry.
                            if (partner.get("intFloorID1").equals(partner.get("intFloorID"))) {
                                Map<String, String> temp = partner;
                                partner = data;
                                data = temp;
                            }
                        }

                        // The partner's own next is null, so a chain stops after one ride.
                        LinkedNode entry = new LinkedNode(
                                data.get("vchEscalatorID"),
                                Floor.getFloorById(data.get("intFloorID")),
                                Integer.parseInt(data.get("intRow")),
                                Integer.parseInt(data.get("intCol")),
                                Integer.parseInt(data.get("intDirection")),
                                new LinkedNode(
                                        partner.get("vchEscalatorID"),
                                        Floor.getFloorById(partner.get("intFloorID")),
                                        Integer.parseInt(partner.get("intRow")),
                                        Integer.parseInt(partner.get("intCol")),
                                        Integer.parseInt(partner.get("intDirection")),
                                        null
                                )
                        );

                        escalatorNodes.add(entry);
                    } catch (Exception e) {
                        // A bad pair is skipped and the remaining rows still load.
                        e.printStackTrace();
                    }
                }
                records.clear();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
    }

    /**
     * Only a null types array allows every kind; calling with no types passes an empty array,
     * which allows none, so no route is found.
     */
    public List<RouteNode> findRoute(RouteEndpoint from, RouteEndpoint to, Integer... types) {
        openRoutes.clear();
        routes.clear();

        // Loading is lazy; an empty table means the query runs again on the next call.
        if (elevatorNodes.size() == 0)
            loadElevators();

        if (escalatorNodes.size() == 0)
            loadEscalators();

        // Each seed runs from the origin to one transit node on its floor and is tagged with that
        // node's label.
        List<RouteEndpoint> startNodes = filterNodes(from.getFloor(), null, types);
        for (RouteEndpoint epo : startNodes) {
            RouteNode node = new RouteNode(null, from, epo);
            node.addTag(epo.getLabel());
            openRoutes.add(node);
        }

        // The building's floor count caps the route depth.
        expandRoutes(to, from.getFloor().getBuilding().getFloors().size(), types);

        List<RouteNode> result = new ArrayList<RouteNode>();
        // A copy, so the next call's clear does not empty the caller's list.
        result.addAll(routes);

        return result;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    private SQLiteDatabase openDatabase() {
        return MapDatabase.openRootDatabase(PerfectMap.getInstance().getContext());
    }

    /**
     * A null floor allows every floor; excludeTags drops labels the route has already used, so one
     * elevator or escalator is not taken twice.
     */
    private List<RouteEndpoint> filterNodes(Floor floor, Set<String> excludeTags, Integer... types) {
        List<Integer> allowedTypes = null;
        if (types != null) {
            allowedTypes = Arrays.asList(types);
        }

        List<RouteEndpoint> nodes = new ArrayList<RouteEndpoint>();
        // type 8: elevators
        if (allowedTypes == null || allowedTypes.contains(MapPoint.TYPE_ELEVATOR)) {
            for (EntranceNode n : elevatorNodes) {
                if (floor != null && !n.getFloor().equals(floor))
                    continue;
                if (excludeTags != null && excludeTags.contains(n.getLabel()))
                    continue;

                nodes.add(n);
            }
        }

        // type 5: escalators
        if (allowedTypes == null || allowedTypes.contains(MapPoint.TYPE_ESCALATOR)) {
            for (LinkedNode n : escalatorNodes) {
                if (floor != null && !n.getFloor().equals(floor))
                    continue;
                if (excludeTags != null && excludeTags.contains(n.getLabel()))
                    continue;

                nodes.add(n);
            }
        }

        return nodes;
    }

    /**
     * Elevators are searched before escalators; the first node on that floor with that label wins,
     * or null if none matches.
     */
    private RouteEndpoint findNode(String floorId, String vchElevatorId) {
        for (EntranceNode nn : elevatorNodes) {
            if (nn.getFloor().getFloorId().equals(floorId)
                    && nn.getLabel().equals(vchElevatorId))
                return nn;
        }

        for (LinkedNode nn : escalatorNodes) {
            if (nn.getFloor().getFloorId().equals(floorId)
                    && nn.getLabel().equals(vchElevatorId))
                return nn;
        }

        return null;
    }

    private List<String> getLinkedFloorsExcept(String label, RouteEndpoint from) {
        // Copies the label's floor list and removes every entry equal to from's floor, stepping i
        // back after each removal so the next entry is not skipped.
        List<String> resultList = new ArrayList<String>(floorLinks.get(label));

        for (int i = 0; i < resultList.size(); i++) {
            if (resultList.get(i).equals(from.getFloor().getFloorId())) {
                resultList.remove(i);
                i--;
            }
        }

        return resultList;
    }

    private void expandRoutes(RouteEndpoint to, int maxDepth, Integer... types) {
        // Stops when the queue is empty, the search is cancelled or 1000 routes are found; one
        // pass may add several routes and go past the cap.
        while (openRoutes.size() > 0 && !cancelled && routes.size() < 1000) {
            RouteNode route = openRoutes.get(0);

            List<RouteEndpoint> nn = new ArrayList<RouteEndpoint>();
            // An elevator ride goes to each other floor it stops at; reaching the target floor
            // completes a route ending at to.
            if (route.getTo() instanceof EntranceNode) {
                EntranceNode epo = (EntranceNode) route.getTo();
                List<String> linkedFloors = getLinkedFloorsExcept(epo.getLabel(), epo);

                if (linkedFloors.size() > 0) {
                    for (String floorId : linkedFloors) {
                        EntranceNode nextNode = (EntranceNode) findNode(floorId, epo.getLabel());
                        if (nextNode != null) {
                            if (floorId.equals(to.getFloor().getFloorId()))
                                routes.add(new RouteNode(route, nextNode, to));
                            else
                                nn.add(nextNode);
                        }
                    }
                }
            } else if (route.getTo() instanceof LinkedNode) {
                // An escalator ride reaches only its paired node.
                LinkedNode epo = (LinkedNode) route.getTo();
                if (epo.getNext().getFloor().equals(to.getFloor())) {
                    if (epo.getNext() != null)
                        routes.add(new RouteNode(route, epo.getNext(), to));
                } else
                    nn.add(epo.getNext());
            }

            if (nn.size() > 0) {
                // From each arrival node, the route branches to every allowed transit on that
                // floor whose label it has not used; tags are copied to the new route before the
                // new label is added.
                for (RouteEndpoint a : nn) {
                    List<RouteEndpoint> newNodes = filterNodes(a.getFloor(), route.getTags(), types);
                    for (RouteEndpoint b : newNodes) {
                        RouteNode newRoute = new RouteNode(route, a, b);
                        newRoute.setTags(route.getTags());
                        newRoute.addTag(b.getLabel());
                        // A route over maxDepth is not queued; routes still queued go on.
                        if (newRoute.getDepth() > maxDepth)
                            continue;
                        openRoutes.add(newRoute);
                    }
                }
            }

            // The head is removed only after expansion, so index 0 stays the route being
            // processed.
            openRoutes.remove(0);
        }
    }
}
